package com.nhncorp.lucy.bloc.core.clazz;

import org.objectweb.asm.ClassWriter;

/**
 * A ClassWriter that loads classes through the given loader when it computes frames, so common
 * super classes of module classes and of classes generated into that loader can be found.
 */
public class BlocClassWriter extends ClassWriter {

    private final ClassLoader classLoader;

    public BlocClassWriter(int flags, ClassLoader classLoader) {
        super(flags);
        this.classLoader = classLoader;
    }

    /**
     * ClassWriter.getCommonSuperClass resolves both types through this loader.
     */
    @Override
    protected ClassLoader getClassLoader() {
        return classLoader;
    }
}
