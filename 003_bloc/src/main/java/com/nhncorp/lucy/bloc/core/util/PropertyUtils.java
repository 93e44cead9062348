/*
 * Reads, writes and iterates values that are either Maps keyed by field name or instances of a
 * RecordSchema's type. For iteration it also accepts arrays and Iterables.
 */
package com.nhncorp.lucy.bloc.core.util;

import com.nhncorp.lucy.bloc.core.schema.Field;
import com.nhncorp.lucy.bloc.core.schema.RecordSchema;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.Map;

public final class PropertyUtils {

    private PropertyUtils() {
    }

    public static Iterator<?> iterator(Object object) {
        if (object.getClass().isArray()) {
            // Arrays of any component type, primitives included, are read through reflection, so
            // an int[] yields boxed Integers.
            return new ArrayIterator(object);
        } else {
            if (object instanceof Iterable) {
                return ((Iterable<?>) object).iterator();
            } else {
                throw new IllegalArgumentException("Given object is not an array nor Collection: " + object);
            }
        }
    }

    private static class ArrayIterator implements Iterator<Object> {
        private final Object array;
        private final int length;
        /**
         * Position of the next element. hasNext turns false once it equals the array length
         * captured at construction.
         */
        private int index;

        public ArrayIterator(Object array) {
            this.array = array;
            this.length = Array.getLength(array);
            this.index = 0;
        }

        @Override
        public boolean hasNext() {
            return index < length;
        }

        @Override
        public Object next() {
            return Array.get(array, index++);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
    
    public static Object get(Object object, RecordSchema recordSchema, Field field) {
        if (object instanceof Map) {
            return ((Map<?, ?>) object).get(field.getName());
        } else {
            // The type must match exactly. An instance of a subclass of the schema type is not
            // read and yields null, the same as a missing Map key.
            if (object.getClass().equals(recordSchema.getType())) {
                return field.getValue(object);
            } else {
                return null;
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    public static void set(Object object, RecordSchema recordSchema, Field field, Object value) {
        if (object instanceof Map) {
            ((Map<Object, Object>) object).put(field.getName(), value);
        } else {
            // Objects that are neither Maps nor exactly the schema type are left untouched, and no
            // error is raised.
            if (object.getClass().equals(recordSchema.getType())) {
                field.setValue(object, value);
            }
        }
    }

}
