package com.nhncorp.lucy.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Attributes held per thread, such as the locale of the user the thread serves.
 */
public class ContextHolder {

    private static final ThreadLocal<Map<String, Object>> ATTRIBUTES = new ThreadLocal<Map<String, Object>>() {
        @Override
        protected Map<String, Object> initialValue() {
            return new HashMap<String, Object>();
        }
    };

    public static Object getAttribute(String name) {
        return ATTRIBUTES.get().get(name);
    }

    /**
     * A null value removes the attribute.
     */
    public static void setAttribute(String name, Object value) {
        if (value == null) {
            ATTRIBUTES.get().remove(name);
        } else {
            ATTRIBUTES.get().put(name, value);
        }
    }
}
