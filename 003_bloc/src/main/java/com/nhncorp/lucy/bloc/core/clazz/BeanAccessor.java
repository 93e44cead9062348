/*
 * Static shortcuts for reading and writing JavaBean properties. Each one looks up the cached
 * BeanMetadata for the relevant class and delegates to it. setProperties also converts string
 * values to each setter's parameter type before setting them.
 */
package com.nhncorp.lucy.bloc.core.clazz;

import com.nhncorp.lucy.bloc.core.util.StringUtils;

import java.util.Map;

/**
 * 자바 빈 object에 간편하게 접근할 수 있도록 도와주는 클래스
 */
public class BeanAccessor {

    public static Map<String, Object> toMap(Object bean) {
        BeanMetadata metadata = BeanMetadata.of(bean.getClass());

        return metadata.toMap(bean);
    }

    /**
     * The type must be instantiable through newInstance; if it is not, this returns null, as
     * BeanMetadata.fromMap does.
     */
    public static Object fromMap(Class<?> type, Map<String, Object> map) {

        BeanMetadata metadata = BeanMetadata.of(type);

        return metadata.fromMap(map);
    }

    public static Object get(Object bean, String propertyName) {
        BeanMetadata metadata = BeanMetadata.of(bean.getClass());
        return metadata.get(bean, propertyName);
    }

    public static void set(Object bean, String propertyName, Object value) {
        BeanMetadata metadata = BeanMetadata.of(bean.getClass());
        metadata.set(bean, propertyName, value);
    }

    /**
     * Entries are applied in map iteration order; an unknown name throws, but entries handled
     * before it are already set on the model.
     */
    public static void setProperties(Object model, Map<String, String> propertyMap) {
        BeanMetadata metadata = BeanMetadata.of(model.getClass());

        for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
            BeanMetadata.WritableProperty property = metadata.getWritableProperty(entry.getKey());
            if (property == null) {
                throw new IllegalArgumentException("There's no settable property '" + entry.getKey() + "' in "
                        + model.getClass());
            }

            // The setter's single parameter type drives the conversion, e.g. "42" for setPort(int)
            // goes through StringUtils.convertTo with int.class.
            Class<?> type = property.getSetter().getParameterTypes()[0];
            Object value = StringUtils.convertTo(entry.getValue(), type);
            property.set(model, value);
        }
    }

}
