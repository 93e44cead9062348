package com.nhncorp.lucy.bloc.core.clazz;

import com.nhncorp.lucy.bloc.core.BlocException;

import java.util.Map;

/**
 * Utilities for {@link Class}
 */
public final class ClassUtils {

    /**
     * Throws so that even reflective construction of this holder class fails.
     */
    private ClassUtils() {
        throw new UnsupportedOperationException("");
    }

    /**
     * Creates new instance of given class name, apply given parameters, and
     * return it.
     * 
     * @param className
     *            Name of class.
     * @param params
     *            Initialization parameters.
     * @param classLoader
     *            {@link ClassLoader}
     * @return Created Object
     */
    public static Object newInstance(String className, Map<String, String> params, ClassLoader classLoader) {
        // The context loader is switched for loading, construction and property setting, so code
        // in constructors or setters that reads it sees the target loader. finally restores it
        // even when creation fails.
        Thread thread = Thread.currentThread();
        ClassLoader prevContextClassLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoader);
        try {
            Class<?> clazz = getClass(className, classLoader);
            Object result = newInstanceInternally(clazz);
            BeanAccessor.setProperties(result, params);
            return result;
        } finally {
            thread.setContextClassLoader(prevContextClassLoader);
        }
    }

    /**
     * Creates new instance of given {@link Class} and return it.
     * 
     * @param clazz
     *            {@link Class}
     * @param classLoader
     *            {@link ClassLoader}
     * @return Created Object
     */
    public static Object newInstance(Class<?> clazz, ClassLoader classLoader) {
        Thread currentThread = Thread.currentThread();
        ClassLoader prevContextClassLoader = currentThread.getContextClassLoader();
        currentThread.setContextClassLoader(classLoader);
        try {
            return newInstanceInternally(clazz);
        } finally {
            currentThread.setContextClassLoader(prevContextClassLoader);
        }
    }

    /**
     * Creates new instance of given class name and return it.
     * 
     * @param className
     *            name of {@link Class}
     * @param classLoader
     *            {@link ClassLoader}
     * @return Created Object
     */
    public static Object newInstance(String className, ClassLoader classLoader) {
        Thread thread = Thread.currentThread();
        ClassLoader prevContextClassLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoader);
        try {
            Class<?> clazz = getClass(className, classLoader);
            return newInstanceInternally(clazz);
        } finally {
            thread.setContextClassLoader(prevContextClassLoader);
        }
    }

    private static Object newInstanceInternally(Class<?> clazz) {
        try {
            // Needs an accessible no-argument constructor. Checked exceptions thrown by that
            // constructor propagate unwrapped.
            return clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new BlocException("Fail to create instance of " + clazz, e);
        }
    }

    public static Class<?> getClass(String className, ClassLoader classLoader) {
        try {
            // initialize=false defers static initializers until the first instance is created,
            // which then happens inside the context-loader switch.
            return Class.forName(className, false, classLoader);
        } catch (Throwable ex) {
            throw new BlocException("Fail to get class " + className, ex);
        }
    }

}
