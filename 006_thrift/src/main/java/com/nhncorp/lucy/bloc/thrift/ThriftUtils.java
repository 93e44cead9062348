package com.nhncorp.lucy.bloc.thrift;

import com.nhncorp.lucy.bloc.core.schema.ArraySchema;
import com.nhncorp.lucy.bloc.core.schema.CollectionSchema;
import com.nhncorp.lucy.bloc.core.schema.MapSchema;
import com.nhncorp.lucy.bloc.core.schema.RecordSchema;
import com.nhncorp.lucy.bloc.core.schema.Schema;

/**
 * Helpers shared by the Thrift code generators.
 */
public class ThriftUtils {

    /**
     * True when the Java value of the schema is not the value a Thrift struct holds, so generated
     * code must convert it. Records become struct classes; arrays, and lists or maps holding such
     * a value, are rebuilt; char, float, BigInteger, BigDecimal, Date, Calendar, byte[] and
     * InputStream are carried as another Thrift type. Booleans, integers, longs, doubles, strings
     * and lists and maps of them are kept as they are.
     */
    public static boolean containsUnsupportedType(Schema schema) {
        if (schema instanceof RecordSchema) {
            return true;
        } else if (schema instanceof CollectionSchema) {
            return schema instanceof ArraySchema
                    || containsUnsupportedType(((CollectionSchema) schema).getElement().getSchema());
        } else if (schema instanceof MapSchema) {
            return containsUnsupportedType(((MapSchema) schema).getKey().getSchema())
                    || containsUnsupportedType(((MapSchema) schema).getValue().getSchema());
        }
        return schema == Schema.CHARACTER || schema == Schema.CHARACTER_WRAPPER || schema == Schema.FLOAT
                || schema == Schema.FLOAT_WRAPPER || schema == Schema.BIG_INTEGER || schema == Schema.BIG_DECIMAL
                || schema == Schema.DATE || schema == Schema.CALENDAR || schema == Schema.BYTE_ARRAY
                || schema == Schema.INPUT_STREAM;
    }
}
