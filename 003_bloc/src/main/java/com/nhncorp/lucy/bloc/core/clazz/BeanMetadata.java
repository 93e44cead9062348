/*
 * Discovers a class's JavaBean properties from its public methods and uses reflection to read and
 * write them, or copy them to and from maps. Metadata is built once per class and kept in a shared
 * cache, so BeanAccessor and other callers reuse it. Getters become ReadableProperty entries and
 * setters WritableProperty entries, each keyed by the property name NameUtils derives from the
 * method name. Reflective failures inside a property are logged and yield null or a skipped write
 * instead of an exception.
 */
package com.nhncorp.lucy.bloc.core.clazz;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.nhncorp.lucy.bloc.annotation.Ignored;
import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.util.NameUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeanMetadata {
    private final static Logger logger = LoggerFactory.getLogger(BeanAccessor.class);
    private static final Cache<Class<?>, BeanMetadata> cache;

    static {
        // weakKeys compares classes by identity; softValues lets the metadata, which references
        // its class, be collected so the class can unload. Past 1024 classes, or when values are
        // collected, entries are rebuilt on the next request.
        cache = CacheBuilder.newBuilder().maximumSize(1024).weakKeys().softValues().build();
    }

    /**
     * Metadata is built only on a cache miss; a failure Guava reports as ExecutionException is
     * rethrown as BlocException carrying the cause.
     */
    public static BeanMetadata of(final Class<?> type) {
        try {
            return cache.get(type, new Callable<BeanMetadata>() {
                @Override
                public BeanMetadata call() throws Exception {
                    return createBeanMetadata(type);
                }
            });
        } catch (ExecutionException e) {
            throw new BlocException(e.getCause());
        }
    }

    private static BeanMetadata createBeanMetadata(Class<?> type) {
        Map<String, ReadableProperty> readableProperties = new HashMap<String, ReadableProperty>();
        Map<String, WritableProperty> writableProperties = new HashMap<String, WritableProperty>();

        // getMethods returns only public methods, inherited ones included, so non-public accessors
        // are never found.
        Method[] methods = type.getMethods();

        for (Method method : methods) {

            String name = method.getName();
            // getClass is skipped so that no bean gains a property for its Class; methods marked
            // @Ignored are left out entirely.
            if (name.equals("getClass") || method.isAnnotationPresent(Ignored.class)) {
                continue;
            }

            // The character after the prefix must be upper case: getName qualifies, while get and
            // getter do not.
            if (name.startsWith("get") && name.length() > 3 && Character.isUpperCase(name.charAt(3))) {
                if (method.getParameterTypes().length == 0 && void.class.equals(method.getReturnType()) == false) {
                    String propertyName = NameUtils.extractFieldNameFromGetter(name);
                    // If a get and an is method map to the same property name, whichever
                    // getMethods returns last is kept, and that order is not specified.
                    readableProperties.put(propertyName, new ReadableProperty(propertyName, method));
                }
            } else if (name.startsWith("is") && name.length() > 2 && (Character.isUpperCase(name.charAt(2)))) {
                // An is-method counts only when it returns boolean or Boolean.
                if (method.getParameterTypes().length == 0
                        && (boolean.class.equals(method.getReturnType()) || Boolean.class.equals(method.getReturnType()))) {
                    String propertyName = NameUtils.extractFieldNameFromBooleanGetter(name);
                    readableProperties.put(propertyName, new ReadableProperty(propertyName, method));
                }
            } else if (name.startsWith("set") && name.length() > 3 && (Character.isUpperCase(name.charAt(3)))) {
                // Only a one-argument method returning void counts as a setter, so setters
                // returning the bean are ignored. Among overloads with one name, the last one
                // returned by getMethods is kept.
                if (method.getParameterTypes().length == 1 && void.class.equals(method.getReturnType())) {
                    String propertyName = NameUtils.extractFieldNameFromSetter(name);
                    writableProperties.put(propertyName, new WritableProperty(propertyName, method));
                }
            }

        }

        return new BeanMetadata(type, readableProperties, writableProperties);
    }

    private final Class<?> type;
    private final Map<String, ReadableProperty> readableProperties;
    private final Map<String, WritableProperty> writableProperties;

    /**
     * Stores the maps as given; the accessors below return these same maps.
     */
    public BeanMetadata(Class<?> type, Map<String, ReadableProperty> readableProperties,
            Map<String, WritableProperty> writableProperties) {
        this.type = type;
        this.readableProperties = readableProperties;
        this.writableProperties = writableProperties;
    }

    /**
     * One entry per readable property; a getter that fails contributes null.
     */
    public Map<String, Object> toMap(Object model) {
        Map<String, Object> map = new HashMap<String, Object>();

        for (ReadableProperty property : readableProperties.values()) {
            map.put(property.name, property.get(model));
        }

        return map;
    }

    /**
     * Requires an accessible no-arg constructor; without one it logs and returns null. Every
     * writable property is set, and one missing from the map receives null, which for a primitive
     * parameter fails inside WritableProperty.set and is only logged. Extra map keys are ignored.
     */
    public Object fromMap(Map<String, Object> map) {
        Object model;

        try {
            model = type.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            logger.warn("Fail to instanciate: " + type, e);
            return null;
        }

        for (WritableProperty property : writableProperties.values()) {
            property.set(model, map.get(property.name));
        }

        return model;
    }

    /**
     * An unknown name throws IllegalArgumentException, while a failing getter only returns null.
     */
    public Object get(Object model, String propertyName) {
        ReadableProperty property = readableProperties.get(propertyName);
        if (property == null || property.getter == null) {
            throw new IllegalArgumentException(type + " has no gettable property: " + propertyName);
        }

        return property.get(model);
    }

    /**
     * An unknown name throws IllegalArgumentException, while a failing setter is only logged.
     */
    public void set(Object model, String propertyName, Object value) {
        WritableProperty property = writableProperties.get(propertyName);
        if (property == null || property.setter == null) {
            throw new IllegalArgumentException(type + " has no settable property: " + propertyName);
        }

        property.set(model, value);
    }

    public Class<?> getType() {
        return type;
    }

    public Map<String, ReadableProperty> getReadableProperties() {
        return readableProperties;
    }

    public ReadableProperty getReadableProperty(String name) {
        return readableProperties.get(name);
    }

    public Map<String, WritableProperty> getWritableProperties() {
        return writableProperties;
    }

    public WritableProperty getWritableProperty(String name) {
        return writableProperties.get(name);
    }

    public static final class ReadableProperty {
        private final String name;
        private final Method getter;

        public ReadableProperty(String name, Method getter) {
            this.name = name;
            this.getter = getter;
        }

        /**
         * A null result means either a null value or a logged reflective failure; callers cannot
         * tell which.
         */
        public Object get(Object model) {
            try {
                return getter.invoke(model);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                logger.warn("Fail to get feild: " + name, e);
            }
            return null;
        }

        public String getName() {
            return name;
        }

        public Method getGetter() {
            return getter;
        }
    }

    public static final class WritableProperty {
        private final String name;
        private final Method setter;

        public WritableProperty(String name, Method setter) {
            this.name = name;
            this.setter = setter;
        }

        /**
         * Failures, including a value of the wrong type, are logged and swallowed instead of
         * thrown.
         */
        public void set(Object model, Object value) {
            try {
                setter.invoke(model, value);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                logger.warn("Fail to set feild: " + name + ", value: " + value, e);
            }
        }

        public String getName() {
            return name;
        }

        public Method getSetter() {
            return setter;
        }
    }

}
