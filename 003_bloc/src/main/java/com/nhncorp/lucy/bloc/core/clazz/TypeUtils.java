package com.nhncorp.lucy.bloc.core.clazz;

import com.google.common.base.Defaults;
import com.google.common.primitives.Primitives;

/**
 * Helpers for primitive types and their wrappers.
 */
public final class TypeUtils {

    private TypeUtils() {
    }

    /**
     * int.class gives Integer.class; any other class is returned as is.
     */
    public static Class<?> toWrapperIfPrimitive(Class<?> type) {
        return Primitives.wrap(type);
    }

    /**
     * Integer.class gives int.class; any other class is returned as is.
     */
    public static Class<?> toPrimitiveIfWrapper(Class<?> type) {
        return Primitives.unwrap(type);
    }

    /**
     * The unboxing method of a primitive or its wrapper, e.g. "intValue" for int or Integer.
     */
    public static String unboxMethodName(Class<?> type) {
        Class<?> primitive = toPrimitiveIfWrapper(type);
        if (!primitive.isPrimitive() || primitive == void.class) {
            throw new IllegalArgumentException("Not a primitive nor a wrapper: " + type);
        }
        return primitive.getName() + "Value";
    }

    /**
     * True for numeric primitives and for every subclass of Number.
     */
    public static boolean isNumber(Class<?> type) {
        return Number.class.isAssignableFrom(toWrapperIfPrimitive(type));
    }

    /**
     * Class.isInstance that treats a primitive type as its wrapper, so an Integer is an instance
     * of int.class.
     */
    public static boolean isInstanceIgnoringPrimitive(Class<?> type, Object value) {
        return toWrapperIfPrimitive(type).isInstance(value);
    }

    /**
     * The boxed default of a primitive type (0, false, '\0'); null for any other type.
     */
    public static Object getPrimitivesDefaultValue(Class<?> type) {
        return Defaults.defaultValue(type);
    }
}
