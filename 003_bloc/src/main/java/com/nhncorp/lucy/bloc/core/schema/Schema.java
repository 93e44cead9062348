/*
 * Defines the base of a type system that maps Java classes to schema objects, with one shared
 * instance per built-in value type so that callers can compare schemas by identity. Each schema
 * holds the Java class it describes and a flag for child validation, set once at construction. The
 * static helpers isVoid and isNumber rely on that identity, so a schema is recognized only if it
 * is one of these constants, not a new instance of the same type.
 */
package com.nhncorp.lucy.bloc.core.schema;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;

/**
 * type system의 기초 클래스
 */
public abstract class Schema {
    /**
     * Fallback for types with no known structure, such as Object, wildcards and type variables; it
     * is an anonymous subclass because Schema is abstract, and its type is Object.
     */
    public static final Schema UNKNOWN = new Schema(Object.class) {
    };

    /**
     * Shared value schemas for common value classes; SchemaFactory returns these same instances
     * instead of building new ones, which is what makes the identity checks below work.
     */
    public static final Schema STRING = new ValueSchema(String.class);
    public static final Schema DATE = new ValueSchema.DateSchema(Date.class);
    public static final Schema CALENDAR = new ValueSchema.DateSchema(Calendar.class);
    public static final Schema BIG_DECIMAL = new ValueSchema(BigDecimal.class);
    public static final Schema BIG_INTEGER = new ValueSchema(BigInteger.class);

    /**
     * Boxed types get schemas separate from their primitives, so Integer and int map to different
     * instances, although isNumber counts both.
     */
    public static final Schema DOUBLE_WRAPPER = new ValueSchema.WrapperValueSchema(Double.class);
    public static final Schema FLOAT_WRAPPER = new ValueSchema.WrapperValueSchema(Float.class);
    public static final Schema LONG_WRAPPER = new ValueSchema.WrapperValueSchema(Long.class);
    public static final Schema INTEGER_WRAPPER = new ValueSchema.WrapperValueSchema(Integer.class);
    public static final Schema SHORT_WRAPPER = new ValueSchema.WrapperValueSchema(Short.class);
    public static final Schema CHARACTER_WRAPPER = new ValueSchema.WrapperValueSchema(Character.class);
    public static final Schema BYTE_WRAPPER = new ValueSchema.WrapperValueSchema(Byte.class);
    public static final Schema BOOLEAN_WRAPPER = new ValueSchema.WrapperValueSchema(Boolean.class);
    public static final Schema VOID_WRAPPER = new ValueSchema.WrapperValueSchema(Void.class);

    /**
     * Primitive types, including void, each get their own shared instance.
     */
    public static final Schema DOUBLE = new ValueSchema.PrimitiveValueSchema(double.class);
    public static final Schema FLOAT = new ValueSchema.PrimitiveValueSchema(float.class);
    public static final Schema LONG = new ValueSchema.PrimitiveValueSchema(long.class);
    public static final Schema INTEGER = new ValueSchema.PrimitiveValueSchema(int.class);
    public static final Schema SHORT = new ValueSchema.PrimitiveValueSchema(short.class);
    public static final Schema CHARACTER = new ValueSchema.PrimitiveValueSchema(char.class);
    public static final Schema BYTE = new ValueSchema.PrimitiveValueSchema(byte.class);
    public static final Schema BOOLEAN = new ValueSchema.PrimitiveValueSchema(boolean.class);
    public static final Schema VOID = new ValueSchema.PrimitiveValueSchema(void.class);

    /**
     * byte arrays and streams are binary values, unlike other arrays, which SchemaFactory turns
     * into collection schemas.
     */
    public static final Schema BYTE_ARRAY = new ValueSchema.BinarySchema(byte[].class);
    public static final Schema INPUT_STREAM = new ValueSchema.BinarySchema(InputStream.class);

    private final Class<?> type;
    /**
     * Set only through the constructor; the one-argument constructor leaves it false.
     */
    private final boolean needChildValidation;

    protected Schema(Class<?> type) {
        this(type, false);
    }

    protected Schema(Class<?> type, boolean needChildValidation) {
        this.type = type;
        this.needChildValidation = needChildValidation;
    }

    public Class<?> getType() {
        return type;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Schema [");
        builder.append(type);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Defaults for a schema that describes neither a record nor a user type.
     */
    public boolean hasRecord() {
        return false;
    }

    public boolean hasUserType() {
        return false;
    }

    public boolean needChildValidation() {
        return needChildValidation;
    }

    /* package */void replace(Schema from, Schema to) {

    }

    /**
     * Identity check: true for the primitive void schema or the boxed Void schema, and false for
     * any other instance, even one whose type is void.
     */
    public static boolean isVoid(Schema schema) {
        return schema == VOID || schema == VOID_WRAPPER;
    }

    /**
     * A null schema fails the instanceof test and gives false. Only the byte, short, int, long,
     * float and double schemas and their boxed forms count; Character, Boolean and the big-number,
     * date and binary schemas give false, so BIG_DECIMAL gives false although it is a ValueSchema.
     */
    public static boolean isNumber(Schema schema) {
        if (schema instanceof ValueSchema == false) {
            return false;
        }

        return schema == BYTE || schema == BYTE_WRAPPER || schema == DOUBLE || schema == DOUBLE_WRAPPER
                || schema == FLOAT || schema == FLOAT_WRAPPER || schema == INTEGER || schema == INTEGER_WRAPPER
                || schema == LONG || schema == LONG_WRAPPER || schema == SHORT || schema == SHORT_WRAPPER;
    }
}
