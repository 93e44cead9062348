/*
 * Decides which Java types count as value types, and names List and Map as the collection types. A
 * value type is either a non-void primitive or a class assignable to one of a fixed list.
 */
package com.nhncorp.lucy.bloc.core;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Simple facts of BLOC specification
 */
public final class BlocSpec {

    private BlocSpec() {
        // uninstantiable
    }

    /**
     * These are matched with isAssignableFrom, so subclasses count too, e.g. java.sql.Timestamp
     * through Date or FileInputStream through InputStream.
     */
    private static final Class<?>[] VALUE_TYPES = { String.class, Integer.class, Long.class, Double.class, Date.class,
            Boolean.class, InputStream.class, byte[].class, Character.class, Byte.class, Short.class, Float.class,
            Calendar.class, BigInteger.class, BigDecimal.class };

    public static final Class<?>[] COLLECTION_TYPES = { List.class, Map.class };

    public static boolean isValueType(Class<?> type) {
        // Reflection reports void.class as primitive, so it has to be excluded explicitly.
        if (type.isPrimitive() && type != void.class) {
            return true;
        }

        for (Class<?> defaultType : VALUE_TYPES) {
            if (defaultType.isAssignableFrom(type)) {
                return true;
            }
        }

        return false;
    }
}
