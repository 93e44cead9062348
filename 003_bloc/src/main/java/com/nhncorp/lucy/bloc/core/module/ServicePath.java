/*
 * Names a target at one of three levels (module, resource or procedure), with null in the unused
 * lower parts. Instances are built only through the static factories. They compare equal by all
 * three names and hash consistently with that comparison, so they work as map keys.
 */
package com.nhncorp.lucy.bloc.core.module;

/**
 * Immutable address of a module, a resource or a procedure. toString() gives "m", "m/r" or
 * "m/r/p" without a leading slash; it is the key under which invokers are registered.
 */
public final class ServicePath {

    private final String moduleName;

    private final String resourceName;

    private final String procedureName;

    public static ServicePath ofModule(String moduleName) {
        return new ServicePath(moduleName, null, null);
    }

    public static ServicePath ofResource(String moduleName, String resourceName) {
        return new ServicePath(moduleName, resourceName, null);
    }

    public static ServicePath ofProcedure(ServicePath resourcePath, String procedureName) {
        // Copies the module and resource names from an existing path, so the path "m/r" plus "p"
        // gives "m/r/p".
        return new ServicePath(resourcePath.moduleName, resourcePath.resourceName, procedureName);
    }

    public static ServicePath ofProcedure(String moduleName, String resourceName, String procedureName) {
        return new ServicePath(moduleName, resourceName, procedureName);
    }

    private ServicePath(String moduleName, String resourceName, String procedureName) {
        this.moduleName = moduleName;
        this.resourceName = resourceName;
        this.procedureName = procedureName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getProcedureName() {
        return procedureName;
    }

    @Override
    public String toString() {
        // new StringBuilder(String) throws NullPointerException on null, so a path with a null
        // module name cannot be printed.
        StringBuilder builder = new StringBuilder(moduleName);
        // Each null part is skipped. A procedure path built with a null resource therefore prints
        // "m/p", the same text as the resource path "m/p", although equals tells the two apart.
        if (resourceName != null) {
            builder.append('/').append(resourceName);
        }
        if (procedureName != null) {
            builder.append('/').append(procedureName);
        }
        return builder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServicePath)) {
            return false;
        }
        ServicePath other = (ServicePath) obj;
        return equals(moduleName, other.moduleName) && equals(resourceName, other.resourceName)
                && equals(procedureName, other.procedureName);
    }

    private static boolean equals(String a, String b) {
        // Null-safe comparison: two nulls are equal, but null and a name are not.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Combines the three names with the usual multiplier of 31, using 0 for a null name. It
        // reads the same fields as equals, so equal paths hash alike.
        int result = moduleName == null ? 0 : moduleName.hashCode();
        result = 31 * result + (resourceName == null ? 0 : resourceName.hashCode());
        result = 31 * result + (procedureName == null ? 0 : procedureName.hashCode());
        return result;
    }
}
