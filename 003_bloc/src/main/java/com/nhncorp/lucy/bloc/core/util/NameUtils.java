/*
 * Rewrites Java member names. It capitalises, converts camel case to constant style, trims
 * selected whitespace, and derives field names from accessor names by a fixed prefix length.
 */
package com.nhncorp.lucy.bloc.core.util;

public final class NameUtils {

    private NameUtils() {
    }

    public static String convertFirstCharacterToUpperCase(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("value is empty");
        }

        if (value.length() == 1) {
            return value.toUpperCase();
        } else {
            return Character.toUpperCase(value.charAt(0)) + value.substring(1, value.length());
        }
    }

    /**
     * An underscore goes before an uppercase letter only when the previous character was neither
     * uppercase nor an underscore. So "fooBar" and "foo_Bar" both become "FOO_BAR", and
     * "HTTPServer" becomes "HTTPSERVER".
     */
    public static String toConstantName(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("value is empty");
        }

        StringBuilder builder = new StringBuilder(value.length());
        boolean insertable = false;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (Character.isUpperCase(ch)) {
                if (insertable) {
                    builder.append('_');
                }
                insertable = false;
            } else if (ch == '_') {
                insertable = false;
            } else {
                insertable = true;
            }
            builder.append(Character.toUpperCase(ch));
        }
        return builder.toString();
    }

    private static boolean contains(char[] array, char value) {
        for (char element : array) {
            if (value == element) {
                return true;
            }
        }

        return false;
    }

    /**
     * A character is trimmed from either end only if it is at most a space and is also listed in
     * remove. With no remove characters, nothing is trimmed and the same String instance is
     * returned.
     */
    public static String trimWhitespaceAnd(String str, char... remove) {
        char[] value = str.toCharArray();
        int from = 0;
        int to = value.length;

        while (from < to && value[from] <= ' ' && contains(remove, str.charAt(from))) {
            from++;
        }

        while (from < to && value[to - 1] <= ' ' && contains(remove, str.charAt(to - 1))) {
            to--;
        }

        return from > 0 || to < value.length ? new String(value, from, to - from) : str;
    }

    /**
     * Drops the first three characters without checking what they are, so "getName" gives "name"
     * and "getX" gives "x". Names shorter than four characters are rejected.
     */
    public static String extractFieldNameFromGetter(String getterName) {
        int length = getterName.length();
        if (length < 4) {
            throw new IllegalArgumentException(getterName);
        }

        if (length == 4) {
            return "" + Character.toLowerCase(getterName.charAt(3));
        } else {
            return Character.toLowerCase(getterName.charAt(3)) + getterName.substring(4);
        }
    }

    /**
     * Drops a two-character prefix, so "isActive" gives "active".
     */
    public static String extractFieldNameFromBooleanGetter(String getterName) {
        int length = getterName.length();
        if (length < 3) {
            throw new IllegalArgumentException(getterName);
        }

        if (length == 3) {
            return "" + Character.toLowerCase(getterName.charAt(2));
        } else {
            return Character.toLowerCase(getterName.charAt(2)) + getterName.substring(3);
        }
    }

    /**
     * Setters share the getter's three-character prefix, so "setName" gives "name".
     */
    public static String extractFieldNameFromSetter(String setterName) {
        return extractFieldNameFromGetter(setterName);
    }
}
