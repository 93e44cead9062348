package com.nhncorp.lucy.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Loads class-path resources through the context class loader of the current thread, or through
 * the loader of this class when the thread has none. A leading '/' is dropped, so "/data.xml" and
 * "data.xml" name the same resource.
 */
public class ResourceLoader {

    public ClassLoader getClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader == null ? ResourceLoader.class.getClassLoader() : loader;
    }

    /**
     * @return the resource as a stream, or null when it is not found.
     */
    public InputStream getResourceAsStream(String name) {
        return getClassLoader().getResourceAsStream(toResourceName(name));
    }

    /**
     * Every resource of the name on the class path. A path naming an existing file on the file
     * system gives that file alone, the way a file takes precedence over a class-path resource when
     * files are loaded for reloading.
     */
    public Enumeration<URL> getUrls(String name) throws IOException {
        File file = new File(name);
        if (file.isFile()) {
            return Collections.enumeration(Collections.singletonList(file.toURI().toURL()));
        }
        return getClassLoader().getResources(toResourceName(name));
    }

    private String toResourceName(String name) {
        return name.startsWith("/") ? name.substring(1) : name;
    }
}
