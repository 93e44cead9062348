/*
 * Converts an arbitrary object graph into plain values, maps, lists and Object arrays that a
 * protocol can carry. Each call to normalize uses a fresh instance, so the bean cache lives for
 * one conversion only. doNormalization recurses through map keys and values, list items, array
 * elements and bean properties. After each node is built, the ProtocolSpec converts it further if
 * it does not accept its type.
 */
package com.nhncorp.lucy.bloc.core.params;

import com.nhncorp.lucy.bloc.core.BlocSpec;
import com.nhncorp.lucy.bloc.core.clazz.BeanAccessor;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolSpec;

import java.io.File;
import java.lang.reflect.Array;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Normalizer {
    
    public static Object normalize(ProtocolSpec spec, Object value) {
        return new Normalizer(spec).doNormalization(value);
    }
    
    private final ProtocolSpec spec;
    
    // 이미 정규화한 빈 객체와 그 결과 (순환 참조 처리용)
    private final Map<Object, Map<String, Object>> normalizedBeanMap = new HashMap<Object, Map<String, Object>>();
    
    private Normalizer(ProtocolSpec spec) {
        this.spec = spec;
    }

    private Object doNormalization(Object value) {
        if (value == null) {
            return null;
        }
        Object normalized;
        // Order matters: value types pass through unchanged, and only something that is not a map,
        // list or array is walked as a bean.
        if (BlocSpec.isValueType(value.getClass())) {
            normalized = value;
        } else if (value instanceof Map<?, ?>) {
            normalized = normalizeMap((Map<?, ?>)value);
        } else if (value instanceof List<?>) {
            normalized = handleList((List<?>)value);
        } else if (value.getClass().isArray()) {
            // Any array, including a primitive one, becomes an Object[] through reflection, so
            // int[]{1,2} becomes Object[]{1,2} with Integer elements.
            normalized = normalizeArray(value);
        } else {
            normalized = normalizeBean(value);
        }
        // Checked on the normalized result, so a bean reaches the spec as a HashMap.
        if (!spec.isAcceptable(normalized.getClass())) {
            normalized = spec.toAcceptableType(normalized);
        }
        return normalized;
    }

    private Object handleList(List<?> list) {
        List<Object> normalized = new ArrayList<Object>(list.size());
        for (Object item : list) {
            normalized.add(doNormalization(item));
        }
        return normalized;
    }
    
    private Object normalizeArray(Object array) {
        int len = Array.getLength(array);
        Object[] normalized = new Object[len];
        for (int i = 0; i < len; i++) {
            normalized[i] = doNormalization(Array.get(array, i));
        }
        return normalized;
    }
    
    private Object normalizeMap(Map<?, ?> map) {
        // If two keys normalize to equal values, the later entry wins.
        Map<Object, Object> normalized = new HashMap<Object, Object>(map.size());
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            normalized.put(doNormalization(entry.getKey()), doNormalization(entry.getValue()));
        }
        return normalized;
    }

    private Object normalizeBean(Object bean) {
        // Enums, class loaders, sockets, files and their subclasses become their string form
        // instead of being walked.
        if (isNotNormalizableType(bean.getClass())) {
            return String.valueOf(bean);
        }
        // The cache is keyed by the bean's equals and hashCode. Returning the cached map lets a
        // bean that is reachable twice, or from itself, map to one result instead of recursing
        // forever.
        Map<String, Object> cached = normalizedBeanMap.get(bean);
        if (cached != null) {
            return cached;
        }
        Map<String, Object> map = BeanAccessor.toMap(bean);
        Map<String, Object> normalized = new HashMap<String, Object>(map.size());
        // Stored before the properties are walked, so a property pointing back to this bean finds
        // the partly filled map.
        normalizedBeanMap.put(bean, normalized);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // A property already cached is used as is, skipping the spec conversion that
            // doNormalization would apply.
            Object normalizedValue = normalizedBeanMap.get(entry.getValue());
            if (normalizedValue == null) {
                normalized.put(entry.getKey(), doNormalization(entry.getValue()));
            } else {
                normalized.put(entry.getKey(), normalizedValue);
            }
        }
        return normalized;
    }
    
    /**
     * isAssignableFrom covers subclasses, so every enum constant matches Enum.class.
     */
    private static final Class<?>[] NOT_NORMALIZABLE_TYPES = {Enum.class, ClassLoader.class, Socket.class, File.class};
    
    private static boolean isNotNormalizableType(Class<?> type) {
        for (Class<?> notNormalizable : NOT_NORMALIZABLE_TYPES) {
            if (notNormalizable.isAssignableFrom(type)) {
                return true;
            }
        }
        return false;
    }
}
