package com.nhncorp.lucy.bloc.core.clazz;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for primitive types and their wrappers.
 */
public final class TypeUtils {

    private static final Map<Class<?>, Class<?>> PRIMITIVE_TO_WRAPPER = new HashMap<Class<?>, Class<?>>();
    private static final Map<Class<?>, Class<?>> WRAPPER_TO_PRIMITIVE = new HashMap<Class<?>, Class<?>>();
    private static final Map<Class<?>, Object> PRIMITIVE_DEFAULTS = new HashMap<Class<?>, Object>();

    static {
        register(boolean.class, Boolean.class, Boolean.FALSE);
        register(byte.class, Byte.class, Byte.valueOf((byte) 0));
        register(char.class, Character.class, Character.valueOf((char) 0));
        register(short.class, Short.class, Short.valueOf((short) 0));
        register(int.class, Integer.class, Integer.valueOf(0));
        register(long.class, Long.class, Long.valueOf(0L));
        register(float.class, Float.class, Float.valueOf(0F));
        register(double.class, Double.class, Double.valueOf(0D));
        register(void.class, Void.class, null);
    }

    private static void register(Class<?> primitive, Class<?> wrapper, Object defaultValue) {
        PRIMITIVE_TO_WRAPPER.put(primitive, wrapper);
        WRAPPER_TO_PRIMITIVE.put(wrapper, primitive);
        PRIMITIVE_DEFAULTS.put(primitive, defaultValue);
    }

    private TypeUtils() {
    }

    /**
     * int.class gives Integer.class; any other class is returned as is.
     */
    public static Class<?> toWrapperIfPrimitive(Class<?> type) {
        Class<?> wrapper = PRIMITIVE_TO_WRAPPER.get(type);
        return wrapper == null ? type : wrapper;
    }

    /**
     * Integer.class gives int.class; any other class is returned as is.
     */
    public static Class<?> toPrimitiveIfWrapper(Class<?> type) {
        Class<?> primitive = WRAPPER_TO_PRIMITIVE.get(type);
        return primitive == null ? type : primitive;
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
        return PRIMITIVE_DEFAULTS.get(type);
    }
}
