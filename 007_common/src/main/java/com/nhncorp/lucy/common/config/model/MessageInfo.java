/*
 * Holds an ordered list of message resource file paths with no duplicates; new paths are appended
 * after the ones already registered.
 */
package com.nhncorp.lucy.common.config.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 다국어 메시지를 위한 resource 파일들을 정의한다.
 */
public class MessageInfo {

    List<String> resourceFiles;

    public MessageInfo() {
        resourceFiles = new ArrayList<String>();
    }

    /**
     * Returns the live internal list rather than a copy, so changes made by callers show up here.
     */
    public List<String> getResourceFiles() {
        return resourceFiles;
    }

    /**
     * Each path is trimmed before the duplicate check, so " a.properties" and "a.properties" count
     * once; a null or empty argument array is ignored.
     */
    public void addResourceFile(String... path) {
        if (path == null || path.length == 0) {
            return;
        }
        
        for (String aPath : path) {
            String trimmedPath = aPath.trim();
            if (!resourceFiles.contains(trimmedPath)) {
                resourceFiles.add(trimmedPath);
            }
        }
    }
    
    public int size() {
        return resourceFiles.size();
    }

    /**
     * 등록된 resource file 명들을 지운다.
     */
    public void clear() {
        resourceFiles.clear();
    }
}
