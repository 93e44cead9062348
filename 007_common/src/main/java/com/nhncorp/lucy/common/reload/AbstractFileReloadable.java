/*
 * Tracks the files a subclass has loaded, keyed by full path, and reports a change when any file
 * read from disk has a newer modification time than the one recorded when it was loaded. loadFile
 * is the entry point: it opens a filesystem path if one exists, otherwise asks the ResourceLoader,
 * and records whichever source it opened. Classpath resources are recorded with time 0 and are
 * never counted as changed. The constructor can put the instance into the shared WatchedObject
 * list, which only accepts it while active; the periodic watcher checks isChanged there and calls
 * load.
 */
package com.nhncorp.lucy.common.reload;

import com.nhncorp.lucy.common.util.ResourceLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * 변경 여부를 감시할 ReloadableFile 객체를 저장하는 추상 클래스
 * 
 */
public abstract class AbstractFileReloadable implements Reloadable {

    /** 감시할 파일 리스트 */
    private Map<String, ReloadableFile> fileLists = new HashMap<String, ReloadableFile>();

    /**
     * Construct a new AbstractFileReloadable instance.
     * 
     * @param addObjectWatcher true : add this class in reloadable list, automatically
     *        false : do not addition
     */
    public AbstractFileReloadable(boolean addObjectWatcher) {
        if (addObjectWatcher) {
            // Registration happens before any subclass constructor body runs, so the watcher may
            // see the object before its own fields are set.
            addObjectWatcher(this);
        }
    }

    public boolean isChanged() {
        for (Map.Entry<String, ReloadableFile> entry : fileLists.entrySet()) {
            ReloadableFile fileInfo = entry.getValue();
            
            if (fileInfo.isClassPath()) {
                continue;
            } else {
                File currentFile = new File(entry.getKey());
                // The time compared is the one captured by loadFile when the file was opened, so
                // an edit after opening returns true here.
                if (FileUtils.isFileNewer(currentFile, fileInfo.getLastModifed())) {
                    return true;
                }
            }
        }

        return false;
    }

    protected List<String> getReloadFiles() {
        List<String> reloadFiles = new ArrayList<String>(fileLists.size());

        for (ReloadableFile fileInfo : fileLists.values()) {
            reloadFiles.add(fileInfo.getName());
        }

        return reloadFiles;
    }

    /**
     * ReloadableFile 을 fileLists에 추가하는 메소드
     * 
     * @param reloadableFile 추가할 파일의 정보를 담은 객체
     */
    protected void addReloadableFile(ReloadableFile reloadableFile) {
        // A second load of the same full path replaces the earlier record, which refreshes its
        // timestamp instead of adding a duplicate entry.
        fileLists.put(reloadableFile.getFullPath(), reloadableFile);
    }

    protected final Map<String, ReloadableFile> getReloadableFiles() {
        // The live map is returned, so changes made through it affect isChanged and
        // getReloadFiles.
        return fileLists;
    }

    protected void clearReloadableFiles() {
        fileLists.clear();
    }

    protected void addObjectWatcher(Reloadable reloadable) {
        WatchedObject.getInstance().add(reloadable);
    }

    protected InputStream loadFile(String filename, ResourceLoader resourceLoader) throws IOException {
        InputStream inputStream;
        File nonClassPathFile = new File(filename);

        if (nonClassPathFile.exists()) {
            inputStream = new FileInputStream(nonClassPathFile);
            // last modified 시간은 파일 리로드 여부 판단을 위해 필요하다.
            addReloadableFile(getReloadableFile(filename, nonClassPathFile.lastModified(), false));
        } else {
            inputStream = resourceLoader.getResourceAsStream(filename);
            // A missing resource records nothing and the null stream goes back to the caller.
            if (inputStream != null) {
                addReloadableFile(getReloadableFile(filename, 0L, true));
            }
        }

        return inputStream;
    }

    protected ReloadableFile getReloadableFile(String filename, long lastModified, boolean classPath) {

        return new ReloadableFile(filename, lastModified, classPath);
    }
}
