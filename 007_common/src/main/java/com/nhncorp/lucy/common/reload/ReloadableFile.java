package com.nhncorp.lucy.common.reload;

/**
 * A file watched for changes: its path, the modification time seen when it was loaded and whether
 * it came from the class path. The name starts as the path; subclasses may set another name, the
 * one under which the file is loaded again.
 */
public class ReloadableFile {

    /** Name to load the file again with. */
    protected String name;

    private final String fullPath;

    private final long lastModified;

    private final boolean classPath;

    public ReloadableFile(String fullPath, long lastModified, boolean classPath) {
        this.fullPath = fullPath;
        this.name = fullPath;
        this.lastModified = lastModified;
        this.classPath = classPath;
    }

    public String getName() {
        return name;
    }

    public String getFullPath() {
        return fullPath;
    }

    public long getLastModifed() {
        return lastModified;
    }

    public boolean isClassPath() {
        return classPath;
    }

    @Override
    public String toString() {
        return name + "(" + fullPath + ", " + lastModified + (classPath ? ", class path)" : ")");
    }
}
