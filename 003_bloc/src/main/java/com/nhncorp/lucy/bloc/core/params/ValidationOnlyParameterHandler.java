/*
 * Checks arguments against the record schema's validators without converting anything, and returns
 * the same array it was given. process pairs each field with the argument at the same position and
 * skips fields whose needValidation is false. validate runs an element's own validators and then,
 * if the schema asks for child validation, walks into record fields, collection elements or map
 * keys and values recursively. Failures collect path segments as they travel back up, and process
 * wraps them with the field name in the message.
 */
package com.nhncorp.lucy.bloc.core.params;

import com.nhncorp.lucy.bloc.Validator;
import com.nhncorp.lucy.bloc.core.processor.ParameterException;
import com.nhncorp.lucy.bloc.core.processor.ParameterValidationFailException;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolSpec;
import com.nhncorp.lucy.bloc.core.schema.CollectionSchema;
import com.nhncorp.lucy.bloc.core.schema.Element;
import com.nhncorp.lucy.bloc.core.schema.Field;
import com.nhncorp.lucy.bloc.core.schema.MapSchema;
import com.nhncorp.lucy.bloc.core.schema.RecordSchema;
import com.nhncorp.lucy.bloc.core.schema.Schema;
import com.nhncorp.lucy.bloc.core.util.PropertyUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 입력값에 대해 검사를 수행한다.
 */
public class ValidationOnlyParameterHandler implements ParameterHandler {
    /**
     * Record schema whose field list sets which argument position belongs to which field.
     */
    private final RecordSchema schema;
    
    public ValidationOnlyParameterHandler(RecordSchema schema) {
        this.schema = schema;
    }
    
    @Override
    public Object[] process(ProtocolSpec spec, Object[] params) throws ParameterValidationFailException {
        
        List<Field> fields = schema.getFields();
        
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            
            if (!field.needValidation()) {
                continue;
            }
            
            // Arguments are matched to fields by position: field i checks params[i].
            final Object arg = params[i];
            
            try {
                validate(arg, field);
            } catch (ParameterValidationFailException e) {
                e.addName(field.getName());
                String message = "Parameter validation fail [" + e.getParameterName() + "]. " + e.getMessage();
                throw new ParameterValidationFailException(message, e);
            }
        }
        
        return params;
    }
    
    /**
     * 하나의 Element에 대해 (Field 또는 Collection, Map의 요소) 매개값에 대해 검사를 수행한다.
     */
    private void validate(Object arg, Element metadata) throws ParameterValidationFailException {
        
        // Validators see the raw value, including null. A false result and any thrown exception
        // both become a ParameterValidationFailException that names the value and the validator.
        if (metadata.hasValidator()) {
            for (Validator validator : metadata.getValidations()) {
                try {
                    if (!validator.validate(arg)) {
                        throw new ParameterValidationFailException("Validator returned false");
                    }
                } catch (Throwable e) {
                    throw new ParameterValidationFailException("Validation fail. value: "
                            + arg + ", validator: " + validator, e);
                }
            }
        }
        
        Schema schema = metadata.getSchema();
        
        // Recursion happens only when the schema requests it and a value exists; a null value has
        // no children to inspect.
        if (!schema.needChildValidation()) {
            return;
        }
        
        if (arg == null) {
            return;
        }
        
        if (schema instanceof RecordSchema) {
            RecordSchema recordSchema = (RecordSchema) schema;
            for (Field field : recordSchema.getFields()) {
                if (field.needValidation()) {
                    try {
                        // field.getValue pulls the nested value out of arg, and the result is
                        // checked against that field's own metadata.
                        validate(field.getValue(arg), field);
                    } catch (ParameterException e) {
                        e.addName(field.getName());
                        throw e;
                    }
                }
            }
        } else if (schema instanceof CollectionSchema) {
            CollectionSchema collectionSchema = (CollectionSchema) schema;
            Element elementMetadata = collectionSchema.getElement();

            Iterator<?> iterator = PropertyUtils.iterator(arg);
            
            // i is incremented only after an element passes, so a failure on the third element is
            // reported as "[2]".
            int i = 0;
            while (iterator.hasNext()) {
                try {
                    validate(iterator.next(), elementMetadata);
                    i++;
                } catch (ParameterException e) {
                    e.addName("[" + i + "]");
                    throw e;
                } 
            }
        } else if (schema instanceof MapSchema) {
            MapSchema mapSchema = (MapSchema) schema;
            Element keyMetadata = mapSchema.getKey();
            Element valueMetadata = mapSchema.getValue();
            // arg is used as a Map here. Keys and values are each checked only when their own
            // metadata needs validation.
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) arg).entrySet()) {
                if (keyMetadata.needValidation()) {
                    try {
                        validate(entry.getKey(), keyMetadata);
                    } catch (ParameterException e) {
                        e.addName("{key}");
                        throw e;
                    }
                }
                
                if (valueMetadata.needValidation()) {
                    try {
                        validate(entry.getValue(), valueMetadata);
                    } catch (ParameterException e) {
                        e.addName("{value}");
                        throw e;
                    }
                }
            }
        }
    }
}
