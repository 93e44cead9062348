/*
 * Leaf schemas for values with no child schemas, split into primitive, boxed, date, binary and
 * plain kinds so that callers can tell them apart by class.
 */
package com.nhncorp.lucy.bloc.core.schema;

/**
 * Package-private constructors limit creation to this package, where Schema keeps one shared
 * instance per type.
 */
public class ValueSchema extends Schema {
    ValueSchema(Class<?> type) {
        super(type);
    }

    public static class PrimitiveValueSchema extends ValueSchema {
        PrimitiveValueSchema(Class<?> type) {
            super(type);
        }
    }

    public static class WrapperValueSchema extends ValueSchema {
        WrapperValueSchema(Class<?> type) {
            super(type);
        }
    }

    public static class DateSchema extends ValueSchema {
        DateSchema(Class<?> type) {
            super(type);
        }
    }

    public static class BinarySchema extends ValueSchema {
        BinarySchema(Class<?> type) {
            super(type);
        }
    }
}
