/*
 * Two static checks that throw IllegalArgumentException with a fixed message naming neither
 * argument; the private constructor keeps the class from being instantiated.
 */
package com.nhncorp.lucy.net.util;

/**
 * Argument checks that throw IllegalArgumentException.
 */
public final class AssertUtils {

    private AssertUtils() {
    }

    public static void notNull(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("argument is null.");
        }
    }

    public static void isTrue(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException("argument is not valid.");
        }
    }
}
