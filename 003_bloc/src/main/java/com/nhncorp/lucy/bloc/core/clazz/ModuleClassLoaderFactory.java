/*
 * Creates SandBoxClassLoader instances over given URLs, with the system class loader as the
 * managed loader. They take classes under the prefixes in a set that starts with two defaults and
 * only grows. Each loader gets its own copy of the set, so prefixes added later do not reach
 * loaders already made.
 */
package com.nhncorp.lucy.bloc.core.clazz;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ModuleClassLoaderFactory {

    private static final String[] DEFAULT_MANAGED_PACKAGES = new String[] { "com.nhncorp.lucy.bloc", "javax.servlet" };

    private final Set<String> managedPackages = new HashSet<String>();

    public ModuleClassLoaderFactory() {
        Collections.addAll(managedPackages, DEFAULT_MANAGED_PACKAGES);
    }

    public void addManagedPackages(Collection<String> managedPackages) {
        this.managedPackages.addAll(managedPackages);
    }

    public void addManagedPackage(String packagePrefix) {
        this.managedPackages.add(packagePrefix);
    }

    public ClassLoader createClassLoader(URL[] urls) {
        return new SandBoxClassLoader(urls, ClassLoader.getSystemClassLoader(), new ArrayList<String>(managedPackages));
    }
}
