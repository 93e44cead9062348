package com.nhncorp.lucy.bloc.core.clazz;

/**
 * Defines generated classes on top of a parent loader. Classes defined here are found by later
 * loads through this loader, so generated classes can refer to each other.
 */
public class DefiningClassLoader extends ClassLoader {

    public DefiningClassLoader(ClassLoader parent) {
        super(parent);
    }

    /**
     * The raw Class return type lets callers assign the result to the class type they generated.
     */
    @SuppressWarnings("rawtypes")
    public Class defineClass(String name, byte[] bytes) {
        return defineClass(name, bytes, 0, bytes.length);
    }
}
