package com.nhncorp.lucy.bloc.core.util;

import com.nhncorp.lucy.bloc.core.clazz.TypeUtils;
import com.nhncorp.lucy.bloc.core.validation.Converter;
import com.nhncorp.lucy.bloc.core.validation.DefaultConverters;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Converts configuration text to the given type through DefaultConverters; a primitive type is
     * converted to its wrapper. A type with no String converter throws IllegalArgumentException.
     */
    public static Object convertTo(String value, Class<?> type) {
        Class<?> target = TypeUtils.toWrapperIfPrimitive(type);
        if (target.isInstance(value)) {
            return value;
        }
        Converter<String, ?> converter = DefaultConverters.getConverter(String.class, target);
        if (converter == null) {
            throw new IllegalArgumentException("Cannot convert '" + value + "' to " + type);
        }
        return converter.convert(value);
    }
}
