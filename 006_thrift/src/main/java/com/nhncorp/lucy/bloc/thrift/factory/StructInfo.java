/*
 * Converts a record schema into a StructInfo describing a Thrift struct: the converter sorts the
 * schema fields by declared order, gives each a field id from a generator, derives Thrift type
 * metadata per field, then sorts by id. The resulting StructInfo keeps the id-sorted fields and
 * also splits out those whose Java class is primitive and those not marked required. Nested record
 * types are resolved through the StructClassRegistry, so their classes must be registered first.
 */
package com.nhncorp.lucy.bloc.thrift.factory;

import com.nhncorp.lucy.bloc.core.schema.CollectionSchema;
import com.nhncorp.lucy.bloc.core.schema.Field;
import com.nhncorp.lucy.bloc.core.schema.MapSchema;
import com.nhncorp.lucy.bloc.core.schema.RecordSchema;
import com.nhncorp.lucy.bloc.core.schema.Schema;
import com.nhncorp.lucy.bloc.thrift.ThriftMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.thrift.TBase;

public class StructInfo {
    private final String name;
    private final List<StructField> fields;
    private final List<StructField> primitiveFields;
    private final List<StructField> optionalFields;

    /**
     * Copies the already-sorted list, so later changes to the argument do not leak in; a field can
     * land in both derived lists, and both keep id order.
     */
    private StructInfo(String name, List<StructField> fields) {
        this.name = name;
        this.fields = Collections.unmodifiableList(new ArrayList<StructField>(fields));

        List<StructField> primitiveFields = new ArrayList<StructField>();
        List<StructField> optionalFields = new ArrayList<StructField>();
        for (StructField field : fields) {
            if (field.getMetadata().getJavaClass().isPrimitive()) {
                primitiveFields.add(field);
            }

            if (!field.isRequired()) {
                optionalFields.add(field);
            }
        }

        this.primitiveFields = Collections.unmodifiableList(primitiveFields);
        this.optionalFields = Collections.unmodifiableList(optionalFields);
    }

    public String getName() {
        return name;
    }

    public List<StructField> getFields() {
        return fields;
    }

    public List<StructField> getPrimitiveFields() {
        return primitiveFields;
    }

    public List<StructField> getOptionalFields() {
        return optionalFields;
    }

    public int getFieldCount() {
        return fields.size();
    }

    public boolean hasFields() {
        return !fields.isEmpty();
    }

    public int getPrimitiveFieldCount() {
        return primitiveFields.size();
    }

    public int getOptionalFieldCount() {
        return optionalFields.size();
    }

    /**
     * Filled back to front, but index i still holds the id of fields.get(i), so the array follows
     * field order.
     */
    public int[] getFieldIds() {
        int[] ids = new int[fields.size()];
        for (int i = ids.length - 1; i >= 0; i--) {
            ids[i] = fields.get(i).getFieldId();
        }
        return ids;
    }

    public static StructInfo of(String structName, RecordSchema schema,
                                StructClassRegistry structClassRegistry) {
        return new SchemaToStructInfoConverter(structName, schema.getFields(), structClassRegistry,
                                               new NormalFieldIdGenerator()).convert();
    }

    /**
     * For result structs: a field named success gets id 0 and sorts after every other field, whose
     * ids are negative.
     */
    public static StructInfo ofResult(String structName, RecordSchema schema,
                                      StructClassRegistry structClassRegistry) {
        return new SchemaToStructInfoConverter(structName, schema.getFields(), structClassRegistry,
                                               new ResultFieldIdGenerator()).convert();
    }

    interface FieldIdGenerator {
        int next(String name);
    }

    /**
     * Hands 0 to success and -1, -2, ... to other names in call order; success uses up no number.
     * Example: fields error and success in that order get -1 and 0, so after sorting error comes
     * first and success last.
     */
    private static class ResultFieldIdGenerator implements FieldIdGenerator {
        private int id = -1;

        public int next(String name) {
            return "success".equals(name) ? 0 : id--;
        }
    }

    /**
     * Hands out -1, -2, -3 in call order, so after the ascending id sort the struct lists fields
     * in reverse of their declared order. Example: a, b, c get -1, -2, -3 and end up as c, b, a.
     */
    private static class NormalFieldIdGenerator implements FieldIdGenerator {
        private int id = -1;

        public int next(String name) {
            return id--;
        }
    }

    static class SchemaToStructInfoConverter {
        private final String structName;
        private final List<Field> fields;
        private final StructClassRegistry structClassRegistry;
        private final FieldIdGenerator fieldIdGenerator;

        public SchemaToStructInfoConverter(String structName, Collection<Field> structFields,
                                           StructClassRegistry structClassRegistry,
                                           FieldIdGenerator fieldIdGenerator) {
            this.structName = structName;
            this.fields = new ArrayList<Field>(structFields);
            // Sorting by order here fixes which field receives which id, since the generator is
            // stateful and numbers fields by call sequence.
            Collections.sort(fields, new FieldOrderComparator(this));
            this.structClassRegistry = structClassRegistry;
            this.fieldIdGenerator = fieldIdGenerator;
        }

        public StructInfo convert() {
            List<StructField> converted = new ArrayList<StructField>();
            for (Field field : fields) {
                converted.add(convertField(field, fieldIdGenerator.next(field.getName())));
            }

            // Re-sorts by id; Collections.sort is stable, so fields with the same id, such as two
            // named success, keep their declared order.
            Collections.sort(converted, new FieldIdComparator(this));
            return new StructInfo(structName, Collections.unmodifiableList(converted));
        }

        private StructField convertField(Field field, int fieldId) {
            ThriftMetaData metadata = toMetaData(field.getName(), field.getSchema());
            return new StructField(field, fieldId, metadata);
        }

        /**
         * Recursively maps a field schema to Thrift metadata; name only grows a path such as
         * tags.Element or attrs.Value for the error message on an unsupported nested type.
         */
        private ThriftMetaData toMetaData(String name, Schema schema) {
            if (schema instanceof RecordSchema) {
                Class<? extends TBase> fieldStructClass =
                        structClassRegistry.get((RecordSchema) schema);
                return new ThriftMetaData.ThriftStructMetaData(fieldStructClass);
            } else if (schema instanceof CollectionSchema) {
                String elementName = name + ".Element";
                ThriftMetaData element =
                        toMetaData(elementName, ((CollectionSchema) schema).getElement()
                                .getSchema());
                return new ThriftMetaData.ThriftListMetaData(element);
            } else if (schema instanceof MapSchema) {
                String keyName = name + ".Key";
                String valueName = name + ".Value";
                ThriftMetaData key =
                        toMetaData(keyName, ((MapSchema) schema).getKey().getSchema());
                ThriftMetaData value =
                        toMetaData(valueName, ((MapSchema) schema).getValue().getSchema());
                return new ThriftMetaData.ThriftMapMetaData(key, value);
            } else if (schema == Schema.BOOLEAN || schema == Schema.BOOLEAN_WRAPPER) {
                return ThriftMetaData.BOOLEAN;
            } else if (schema == Schema.BYTE || schema == Schema.BYTE_WRAPPER) {
                return ThriftMetaData.BYTE;
            } else if (schema == Schema.SHORT || schema == Schema.SHORT_WRAPPER) {
                return ThriftMetaData.SHORT;
            } else if (schema == Schema.CHARACTER || schema == Schema.CHARACTER_WRAPPER) {
                return ThriftMetaData.INT;
            } else if (schema == Schema.INTEGER || schema == Schema.INTEGER_WRAPPER) {
                return ThriftMetaData.INT;
            } else if (schema == Schema.LONG || schema == Schema.LONG_WRAPPER) {
                return ThriftMetaData.LONG;
            } else if (schema == Schema.DOUBLE || schema == Schema.DOUBLE_WRAPPER) {
                return ThriftMetaData.DOUBLE;
            } else if (schema == Schema.FLOAT || schema == Schema.FLOAT_WRAPPER) {
                return ThriftMetaData.DOUBLE;
            } else if (schema == Schema.STRING) {
                return ThriftMetaData.STRING;
            } else if (schema == Schema.BIG_INTEGER || schema == Schema.BIG_DECIMAL) {
                return ThriftMetaData.STRING;
            } else if (schema == Schema.DATE || schema == Schema.CALENDAR) {
                return ThriftMetaData.LONG;
            } else if (schema == Schema.BYTE_ARRAY || schema == Schema.INPUT_STREAM) {
                return ThriftMetaData.BINARY;
            }

            // Anything else, including a schema instance that is not one of the constants, is
            // rejected.
            throw new IllegalArgumentException(name + " has unsupported schema: " + schema);
        }
    }
}
