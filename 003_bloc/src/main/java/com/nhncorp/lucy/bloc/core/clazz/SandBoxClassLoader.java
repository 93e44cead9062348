/*
 * URL class loader that isolates module code. Names starting with a managed prefix come from the
 * managed loader, all other names come only from the JDK's platform loader, and its own URLs are
 * searched only when that delegate fails. Application classes outside the managed prefixes thus
 * stay invisible. Resources are looked up in its own URLs first, then in the managed loader.
 */
package com.nhncorp.lucy.bloc.core.clazz;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class SandBoxClassLoader extends URLClassLoader {

    private final Collection<String> managedPackages;

    private final ClassLoader managed;
    private final ClassLoader onlyJDK;

    /**
     * With no URLs and no prefixes, parent is consulted only by getResource.
     */
    public SandBoxClassLoader(ClassLoader parent) {
        this(new URL[0], parent, Collections.<String> emptyList());
    }

    public SandBoxClassLoader(URL[] urls, ClassLoader managed, Collection<String> managedPackages) {
        super(urls);
        this.managed = managed;
        // The system loader's parent sees JDK classes but not the application classpath.
        onlyJDK = getSystemClassLoader().getParent();
        this.managedPackages = new ArrayList<String>(managedPackages);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // managed packages come from the managed loader, the rest from the JDK only; own URLs are the fallback
        synchronized (getClassLoadingLock(name)) {
            Class<?> result = findLoadedClass(name);

            if (result == null) {
                try {
                    if (isManagedPackage(name)) {
                        result = managed.loadClass(name);
                    } else {
                        result = onlyJDK.loadClass(name);
                    }
                } catch (ClassNotFoundException ex) {
                    result = findClass(name);
                }
            }

            if (resolve) {
                resolveClass(result);
            }

            return result;
        }
    }

    @Override
    public URL getResource(String name) {
        URL result = findResource(name);
        if (result == null) {
            return managed.getResource(name);
        }
        return result;
    }

    /**
     * Plain prefix match on the binary name: com.nhncorp.lucy.bloc.core.X matches
     * com.nhncorp.lucy.bloc.
     */
    private boolean isManagedPackage(String resourceName) {
        for (String each : managedPackages) {
            if (resourceName.startsWith(each)) { return true; }
        }
        return false;
    }
}
