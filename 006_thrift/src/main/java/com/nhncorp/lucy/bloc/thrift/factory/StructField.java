/*
 * Wraps a schema Field together with its assigned Thrift field id and type metadata, precomputing
 * the two name forms needed for code generation, and otherwise delegating name, schema, required
 * flag, accessors and default value to the wrapped Field.
 */
package com.nhncorp.lucy.bloc.thrift.factory;

import com.nhncorp.lucy.bloc.core.schema.Field;
import com.nhncorp.lucy.bloc.core.schema.Getter;
import com.nhncorp.lucy.bloc.core.schema.Schema;
import com.nhncorp.lucy.bloc.core.schema.Setter;
import com.nhncorp.lucy.bloc.core.util.NameUtils;
import com.nhncorp.lucy.bloc.thrift.ThriftMetaData;

public class StructField {
    private final Field field;
    /**
     * Id used in the Thrift struct; StructInfo's generators make it negative for ordinary fields
     * and 0 for a result field named success.
     */
    private final int fieldId;
    private final String upperCaseName;
    private final String nameForMethodNameGeneration;
    private final ThriftMetaData thriftType;

    public StructField(Field field, int fieldId, ThriftMetaData thriftType) {
        this.field = field;
        this.fieldId = fieldId;
        // Constant-style and first-letter-capitalized names are computed once from the field name
        // and cached.
        upperCaseName = NameUtils.toConstantName(field.getName());
        nameForMethodNameGeneration = NameUtils.convertFirstCharacterToUpperCase(field.getName());
        this.thriftType = thriftType;
    }

    public int getFieldId() {
        return fieldId;
    }

    public String getName() {
        return field.getName();
    }

    public String getUpperCaseName() {
        return upperCaseName;
    }

    public String getNameForMethodNameGeneration() {
        return nameForMethodNameGeneration;
    }

    public ThriftMetaData getMetadata() {
        return thriftType;
    }

    public Schema getSchema() {
        return field.getSchema();
    }

    public boolean isRequired() {
        return field.isRequired();
    }

    public boolean hasGetter() {
        return field.hasGetter();
    }

    public boolean hasSetter() {
        return field.hasSetter();
    }

    public Getter getGetter() {
        return field.getGetter();
    }

    public Setter getSetter() {
        return field.getSetter();
    }

    public String getTypeSignature() {
        return null;
    }

    /**
     * A null default counts as absent, so a field whose default is explicitly null reports no
     * default.
     */
    public boolean hasDefaultValue() {
        return (field.getDefaultValue() != null) ? true : false;
    }

    public Object getDefaultValue() {
        return field.getDefaultValue();
    }
}
