/*
 * Turns named parameters into a positional argument array, placing each schema field's value at
 * the index given by its order.
 */
package com.nhncorp.lucy.bloc.core.params;

import com.nhncorp.lucy.bloc.core.schema.Field;
import com.nhncorp.lucy.bloc.core.schema.RecordSchema;

import java.util.List;
import java.util.Map;

public class ParamMapToArray {
    private final Map<?, ?> paramMap;
    private final RecordSchema paramsSchema;

    public ParamMapToArray(Map<?, ?> paramMap, RecordSchema paramsSchema) {
        this.paramMap = paramMap;
        this.paramsSchema = paramsSchema;
    }

    /**
     * The array length is the field count, so orders must run from 0 to n-1. A name missing from
     * the map leaves null, and extra keys are ignored: fields a (order 1) and b (order 0) with
     * {a:1, b:2} give [2, 1].
     */
    public Object[] convert() {
        List<Field> fields = paramsSchema.getFields();
        Object[] array = new Object[fields.size()];
        for (Field field : fields) {
            array[field.getOrder()] = paramMap.get(field.getName());
        }
        return array;
    }
    
}
