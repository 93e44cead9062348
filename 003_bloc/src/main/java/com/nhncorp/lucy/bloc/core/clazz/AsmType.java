/*
 * Converts between ASM Type values, Java Class objects and class names, including the mapping
 * between each primitive and its wrapper. The wrapper constants are shared instances and every
 * comparison here uses ==, so wrapperOf, primitiveOf and of(Class) hand out and recognize these
 * same objects. For example, primitiveOf(wrapperOf(Type.INT_TYPE)) gives back Type.INT_TYPE.
 * classOf turns a Type back into a Class, loading any type that is not a primitive or wrapper
 * through a class loader.
 */
package com.nhncorp.lucy.bloc.core.clazz;

import org.objectweb.asm.Type;

public final class AsmType {
    private AsmType() {}

    /**
     * Object types of the wrapper classes, created once so that they can be compared by reference.
     */
    public static final Type BOOLEAN = Type.getType(Boolean.class);
    public static final Type BYTE = Type.getType(Byte.class);
    public static final Type CHARACTER = Type.getType(Character.class);
    public static final Type SHORT = Type.getType(Short.class);
    public static final Type INTEGER = Type.getType(Integer.class);
    public static final Type LONG = Type.getType(Long.class);
    public static final Type FLOAT = Type.getType(Float.class);
    public static final Type DOUBLE = Type.getType(Double.class);
    /**
     * Void is included so that void and Void map both ways like the other pairs.
     */
    public static final Type VOID = Type.getType(Void.class);

    /**
     * Example: Type.INT_TYPE gives INTEGER; an object or array type throws
     * IllegalArgumentException.
     */
    public static Type wrapperOf(Type primitive) {
        if (primitive == Type.BOOLEAN_TYPE) {
            return BOOLEAN;
        } else if (primitive == Type.BYTE_TYPE) {
            return BYTE;
        } else if (primitive == Type.CHAR_TYPE) {
            return CHARACTER;
        } else if (primitive == Type.SHORT_TYPE) {
            return SHORT;
        } else if (primitive == Type.INT_TYPE) {
            return INTEGER;
        } else if (primitive == Type.LONG_TYPE) {
            return LONG;
        } else if (primitive == Type.FLOAT_TYPE) {
            return FLOAT;
        } else if (primitive == Type.DOUBLE_TYPE) {
            return DOUBLE;
        } else if (primitive == Type.VOID_TYPE) {
            return VOID;
        } else {
            throw new IllegalArgumentException("given type is not primitive: " + primitive);
        }
    }

    /**
     * Matches by reference, so only this class's constants are recognized; a Type for Integer made
     * by a separate Type.getType call falls through to the exception.
     */
    public static Type primitiveOf(Type wrapper) {
        if (wrapper == BOOLEAN) {
            return Type.BOOLEAN_TYPE;
        } else if (wrapper == BYTE) {
            return Type.BYTE_TYPE;
        } else if (wrapper == CHARACTER) {
            return Type.CHAR_TYPE;
        } else if (wrapper == SHORT) {
            return Type.SHORT_TYPE;
        } else if (wrapper == INTEGER) {
            return Type.INT_TYPE;
        } else if (wrapper == LONG) {
            return Type.LONG_TYPE;
        } else if (wrapper == FLOAT) {
            return Type.FLOAT_TYPE;
        } else if (wrapper == DOUBLE) {
            return Type.DOUBLE_TYPE;
        } else if (wrapper == VOID) {
            return Type.VOID_TYPE;
        } else {
            throw new IllegalArgumentException("given type is not a wrapper: " + wrapper);
        }
    }

    /**
     * Loads through the calling thread's context class loader, so the result can depend on which
     * thread calls it.
     */
    public static Class<?> classOf(Type type) {
        return classOf(type, Thread.currentThread().getContextClassLoader());
    }

    /**
     * Primitive types and this class's wrapper constants are answered directly; the loader is
     * consulted only for other types.
     */
    public static Class<?> classOf(Type type, ClassLoader classLoader) {
        if (type == Type.BOOLEAN_TYPE) {
            return boolean.class;
        } else if (type == Type.BYTE_TYPE) {
            return byte.class;
        } else if (type == Type.CHAR_TYPE) {
            return char.class;
        } else if (type == Type.SHORT_TYPE) {
            return short.class;
        } else if (type == Type.INT_TYPE) {
            return int.class;
        } else if (type == Type.LONG_TYPE) {
            return long.class;
        } else if (type == Type.FLOAT_TYPE) {
            return float.class;
        } else if (type == Type.DOUBLE_TYPE) {
            return double.class;
        } else if (type == Type.VOID_TYPE) {
            return void.class;
        } else if (type == AsmType.BOOLEAN) {
            return Boolean.class;
        } else if (type == AsmType.BYTE) {
            return Byte.class;
        } else if (type == AsmType.CHARACTER) {
            return Character.class;
        } else if (type == AsmType.SHORT) {
            return Short.class;
        } else if (type == AsmType.INTEGER) {
            return Integer.class;
        } else if (type == AsmType.LONG) {
            return Long.class;
        } else if (type == AsmType.FLOAT) {
            return Float.class;
        } else if (type == AsmType.DOUBLE) {
            return Double.class;
        } else if (type == AsmType.VOID) {
            return Void.class;
        } else {
            try {
                // Every other type is loaded by its dotted name, e.g. "java.util.Map", and arrays by
                // their dotted descriptor. A missing class is rethrown as IllegalArgumentException.
                if (type.getSort() == Type.ARRAY) {
                    return Class.forName(type.getDescriptor().replace('/', '.'), false, classLoader);
                }
                // getClassName gives the binary name that loadClass expects, e.g.
                // java.util.Map$Entry for a nested class.
                return classLoader.loadClass(type.getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("Cannot load class: " + type.getClassName(), e);
            }
        }
    }

    /**
     * Returns this class's own wrapper constants rather than new Types, so the result passes the
     * reference checks in primitiveOf and classOf; any other class, arrays included, goes to
     * Type.getType.
     */
    public static Type of(Class<?> clazz) {
        if (clazz == boolean.class) {
            return Type.BOOLEAN_TYPE;
        } else if (clazz == byte.class) {
            return Type.BYTE_TYPE;
        } else if (clazz == char.class) {
            return Type.CHAR_TYPE;
        } else if (clazz == short.class) {
            return Type.SHORT_TYPE;
        } else if (clazz == int.class) {
            return Type.INT_TYPE;
        } else if (clazz == long.class) {
            return Type.LONG_TYPE;
        } else if (clazz == float.class) {
            return Type.FLOAT_TYPE;
        } else if (clazz == double.class) {
            return Type.DOUBLE_TYPE;
        } else if (clazz == void.class) {
            return Type.VOID_TYPE;
        } else if (clazz == Boolean.class) {
            return AsmType.BOOLEAN;
        } else if (clazz == Byte.class) {
            return AsmType.BYTE;
        } else if (clazz == Character.class) {
            return AsmType.CHARACTER;
        } else if (clazz == Short.class) {
            return AsmType.SHORT;
        } else if (clazz == Integer.class) {
            return AsmType.INTEGER;
        } else if (clazz == Long.class) {
            return AsmType.LONG;
        } else if (clazz == Float.class) {
            return AsmType.FLOAT;
        } else if (clazz == Double.class) {
            return AsmType.DOUBLE;
        } else if (clazz == Void.class) {
            return AsmType.VOID;
        }

        return Type.getType(clazz);
    }
    
    /**
     * Takes a dotted class name: "java.util.Map" becomes the object type whose internal name is
     * java/util/Map.
     */
    public static Type of(String className) {
        return Type.getObjectType(className.replace('.', '/'));
    }
}
