/*
 * Converts the incoming argument array into the types declared by the record schema's fields, then
 * runs each element's validators on the converted values. process first rearranges a lone Map
 * argument into field order through paramMapToArray, then calls handle once per field. handle
 * picks a path by schema kind: convert for plain values, the collection, array and map handlers,
 * and the map-record or model-record handlers, each of which calls handle again for nested
 * elements. As a failure travels back up, each level adds a path segment to it (field name, "[i]",
 * "{key}" or "{value}"), and process wraps it with a readable message.
 */
package com.nhncorp.lucy.bloc.core.params;

import com.nhncorp.lucy.bloc.Validator;
import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.clazz.TypeUtils;
import com.nhncorp.lucy.bloc.core.processor.InvalidParameterException;
import com.nhncorp.lucy.bloc.core.processor.ParameterException;
import com.nhncorp.lucy.bloc.core.processor.ParameterValidationFailException;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolSpec;
import com.nhncorp.lucy.bloc.core.schema.ArraySchema;
import com.nhncorp.lucy.bloc.core.schema.CollectionSchema;
import com.nhncorp.lucy.bloc.core.schema.Element;
import com.nhncorp.lucy.bloc.core.schema.Field;
import com.nhncorp.lucy.bloc.core.schema.MapRecordSchema;
import com.nhncorp.lucy.bloc.core.schema.MapSchema;
import com.nhncorp.lucy.bloc.core.schema.ModelRecordSchema;
import com.nhncorp.lucy.bloc.core.schema.RecordSchema;
import com.nhncorp.lucy.bloc.core.schema.Schema;
import com.nhncorp.lucy.bloc.core.schema.ValueSchema;
import com.nhncorp.lucy.bloc.core.util.PropertyUtils;
import com.nhncorp.lucy.bloc.core.validation.Converter;
import com.nhncorp.lucy.bloc.core.validation.DefaultConverters;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 인자들에 대해서 타입컨버전을 수행하고 인자 자체의 검사 및 내부 Field객체들에 대한 검사를 수행한다.
 * 매개값이 Map 객체인 경우, Field객체의 이름을 키로 하여 매개값으로 치환한다. 
 *
 */
public class TypeConvertParameterHandler implements ParameterHandler {
    /**
     * Record schema whose fields set the length, order and target types of the array that process
     * returns; every method only reads it.
     */
    private final RecordSchema schema;

    public TypeConvertParameterHandler(RecordSchema schema) {
        this.schema = schema;
    }

    @Override
    public Object[] process(ProtocolSpec spec, Object[] params)
            throws ParameterException, ParameterValidationFailException {
        // With no fields, an empty array is returned whatever was passed, so no conversion or
        // validation happens at all.
        if (schema.getFieldCount() == 0) {
            return new Object[] {};
        }
        
        Object[] effectiveParams = params;
        // Only a single Map argument is treated as named parameters. If paramMapToArray returns
        // null (a non-String key, or no key matching a field), the map itself is used as the first
        // positional argument.
        if (params.length == 1 && params[0] instanceof Map) {
            Object[] converted = paramMapToArray((Map<?, ?>) params[0]);
            if (converted != null) {
                effectiveParams = converted;
            }
        }
        
        Object[] result = new Object[schema.getFieldCount()];

        List<Field> fields = schema.getFields();
        
        // Index of the last supplied argument. With 2 params and 3 fields this is 1, so field 2
        // gets null. Params beyond the field count are ignored.
        final int paramsLength = effectiveParams.length - 1;
        
        Object arg = null;
        for (int i = 0; i < fields.size(); ) {
            Field field = fields.get(i);
            
            // 넘어온 인자가 Field 수보다 적으면 나머지는 null로 처리한다.
            if (paramsLength < i) {
                arg = null;
            }
            else {
                arg = effectiveParams[i];
            }
            
            try {
                // The index advances only after handle returns; on failure the loop exits through
                // the throw below.
                result[i++] = handle(arg, field, spec);
            } catch (InvalidParameterException e) {
                // The field name is added to the nested exception's path first, so
                // getParameterName covers the whole route, and the new exception keeps the
                // original as its cause.
                e.addName(field.getName());
                String message = "Invalid parameter [" + e.getParameterName() + "]. " + e.getMessage();
                throw new InvalidParameterException(message, e);
            } catch (ParameterValidationFailException e) {
                e.addName(field.getName());
                String message = "Parameter validation fail [" + e.getParameterName() + "]. " + e.getMessage();
                throw new ParameterValidationFailException(message, e);
            }
        }

        return result;
    }

    /**
     * 파라미터로 넘어온 한개의 Map 객체를 정해진 순서로 만들어 반환한다. 
     * 대체 가능할때에만 수행되고, 대체가 불가능하면 null을 반환한다.
     */
    private Object[] paramMapToArray(Map<?, ?> map) {
        boolean convertToArray = false;
        // Slots are indexed by field.getOrder(), which must lie within 0..fieldCount-1. Fields
        // missing from the map stay null and later get their default or null treatment in handle.
        Object[] array = new Object[schema.getFieldCount()];
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // A single non-String key abandons the conversion, even when earlier keys already
            // matched fields.
            if (!(entry.getKey() instanceof String)) {
                return null;
            }

            String name = (String) entry.getKey();
            
            Field field = schema.getField(name);
            if (field != null) {
                array[field.getOrder()] = entry.getValue();
                convertToArray = true;
            }
        }

        // True once at least one key matched a field; keys that match no field are silently
        // dropped.
        if (convertToArray) {
            return array;
        }

        return null;
    }
    
    /**
     * 하나의 Element에 대해 (Field 또는 Collection, Map의 요소) 매개값에 대해 
     * 타입컨버전과 검사를 수행하고 처리된 값을 반환한다. 
     * @param param 매개값
     * @param metadata 해당하는 Field 객체
     * @param spec 서비스 스펙 객체
     */
    private Object handle(Object param, Element metadata, ProtocolSpec spec)
            throws ParameterValidationFailException, ParameterException {

        // A required element fails on null. A non-required Field with a default returns that
        // default directly, skipping conversion and validators. Collection elements and map keys
        // or values get no default.
        if (param == null) {
            if (metadata.isRequired()) {
                throw new ParameterValidationFailException("Validation fail. Required parameter is null.");
            } else if (metadata instanceof Field) {
                if (((Field) metadata).getDefaultValue() != null) {
                    return ((Field) metadata).getDefaultValue();
                }
            }
        }

        // 처리후의 값을 저장할 변수
        Object processed = null;
        
        Schema schema = metadata.getSchema();
        
        // A null that reaches this point has no conversion applied. A primitive type receives the
        // default that TypeUtils supplies for it, so primitive array slots and validators see a
        // value rather than null.
        if (param == null) { 
        	if (metadata.getSchema().getType().isPrimitive()) {
        		processed = TypeUtils.getPrimitivesDefaultValue(metadata.getSchema().getType());
        	}
        	else {
        		processed = null;
        	}
        }
        else if (schema instanceof ValueSchema) {
            processed = convert(param, metadata, spec);
        } else if (schema instanceof CollectionSchema) {
            processed = handleCollectionSchema(param, schema, spec);
        } else if (schema instanceof MapSchema) {
            processed = handleMapSchema(param, schema, spec);
        } else if (schema instanceof RecordSchema) {
            processed = handleRecordSchema(param, schema, spec);
        } else if (schema == Schema.UNKNOWN) {
            processed = param;
        }
        
        // 등록된 Validator까지 처리한다.
        if (!metadata.getValidations().isEmpty()) {
            for (Validator validator : metadata.getValidations()) {
                try {
                    // Validators see the converted value, and also the null or primitive default
                    // produced above. Returning false fails like throwing.
                    if (!validator.validate(processed)) {
                        throw new ParameterValidationFailException("Validator returned false");
                    }
                } catch (Throwable e) {
                    throw new ParameterValidationFailException("Validation fail. value: " + param 
                    		+ ", processed: " + processed + ", validator: " + validator, e);
                }
            }
        }
        
        return processed;
    }

    /**
     * 파라미터로 넘어온 객체를 목적타입으로 변환하여 반환한다.
     * 
     * @param fromValue
     *            원본 값
     * @param metadata
     *            값에 대한 메타정보
     * @param spec
     *            서비스 스펙정보
     * @return 변환된 값을 반환하며 변환된 값은 기존 타입과 다를 수 있다.
     * @throws ParameterException
     *             인자를 변환하는 도중 예외 발령시
     */
    private Object convert(Object fromValue, Element metadata, ProtocolSpec spec)
            throws ParameterException {

        // Primitive targets are widened to their wrapper class so that isInstance accepts boxed
        // values, e.g. an Integer passed for an int field is returned unchanged.
        Class<?> toType = TypeUtils.toWrapperIfPrimitive(metadata.getSchema().getType());
        
        if (toType.isInstance(fromValue)) {
            return fromValue;
        } else {
            Class<?> fromType = fromValue.getClass();

            // Converter lookup order is the element's own converter (keyed by source type only),
            // then the ProtocolSpec's, then the system defaults. The first non-null one wins.
            Converter converter = metadata.getConverter(fromType);

            if (converter == null) {
                // Element에 등록된 Converter가 없다면 ProtocolSpec에서 조회
                converter = spec.getConverter(fromType, toType);
                if(converter == null) {
                    // 그래도 없다면 System Default Converter 중에서 조회
                    converter = DefaultConverters.getConverter(fromType, toType);
                }
            }

            // process rewraps this with an "Invalid parameter [name]" message.
            if (converter == null) {
                throw new InvalidParameterException("Cannot convert parameter value " + fromValue
                        + "(" + fromType + ") to " + toType);
            } else {
                return converter.convert(fromValue);
            }
        }
    }

    /**
     * 하나의 RecordSchema에 해당하는 매개값을 검사한다. 
     */
    private Object handleRecordSchema(Object param, Schema schema, ProtocolSpec spec) 
        throws ParameterException, ParameterValidationFailException {
        
        // Only ModelRecordSchema builds a model object; every other record schema is handled as a
        // map.
        if (schema instanceof ModelRecordSchema) {
            return handleModelRecordSchema(param, schema, spec);
        } else {
            return handleMapRecordSchema(param, schema, spec);
        }
    }

    /**
     * RecordSchema이면서 MapRecordSchema에 해당하는 매개값을 검사한다.
     */
    private Object handleMapRecordSchema(Object param, Schema schema, ProtocolSpec spec)
        throws ParameterException, ParameterValidationFailException {
        
        if (!(param instanceof Map)) {
            throw new InvalidParameterException("Cannot convert " + param.getClass() + " to " + schema);
        }
        
        Map<?, ?> mapParam = (Map<?, ?>) param;
        // A new map is built and the input map is not changed. Schema fields come first, each run
        // through handle, so a missing key goes down handle's null path.
        Map<Object, Object> processed = new HashMap<Object, Object>();
        
        MapRecordSchema mapSchema = (MapRecordSchema) schema;
        for (Field field : mapSchema.getFields()) {
            Object value = null;
            try {
                 value = handle(mapParam.get(field.getName()), field, spec);
            } catch (ParameterException e) {
                e.addName(field.getName());
                throw e;
            }
            processed.put(field.getName(), value);
        }
        
        // 스키마에 정의되지 않은 값들을 포함시킨다.
        for (Map.Entry<?, ?> entry : mapParam.entrySet()) {
            // The check uses the keys already in processed, so a schema field's converted value is
            // never overwritten by its raw input, even when that converted value is null.
            if (processed.containsKey(entry.getKey())) {
                continue;
            }
            
            processed.put(entry.getKey(), entry.getValue());
        }

        return processed;
    }

    /**
     * RecordSchema이면서 ModelRecordSchema에 해당하는 매개값을 검사한다.
     */
    private Object handleModelRecordSchema(Object param, Schema schema, ProtocolSpec spec)
        throws ParameterException, ParameterValidationFailException {
        
        ModelRecordSchema modelSchema = (ModelRecordSchema) schema;
        // The input must be either a Map or already an instance of the model type; its field
        // values are read through PropertyUtils.get.
        if (!(param instanceof Map) && !modelSchema.getType().isInstance(param)) {
            throw new InvalidParameterException("Cannot convert " + param.getClass() + " to " + schema);
        }
        
        Object processed;
        try {
            // This needs an accessible no-argument constructor. If none exists and the input is
            // already of the model type, it is returned as is, without converting or validating
            // its fields. A Map input then ends in a BlocException.
            processed = modelSchema.getType().newInstance();
        } catch (InstantiationException e) {
        	// 인스턴스를 만들 수 없으면 이미 해당 타입인 매개값을 그대로 반환한다.
        	if (modelSchema.getType().isInstance(param)) {
        		return param;
        	}
            throw new BlocException("Cannot create model instance. type: "
                    + modelSchema.getType(), e);
        } catch (IllegalAccessException e) {
            if (modelSchema.getType().isInstance(param)) {
                return param;
            }
            throw new BlocException("Cannot create model instance. type: "
                    + modelSchema.getType(), e);
        }
        
        
        for (Field field : modelSchema.getFields()) {
            Object value = null;
            try {
                value = handle(PropertyUtils.get(param, modelSchema, field), field, spec);
            } catch (ParameterException e) {
                e.addName(field.getName());
                throw e;
            }
            // Null results are not set, so those properties keep whatever value the freshly
            // constructed instance holds.
            if (value != null) {
                PropertyUtils.set(processed, modelSchema, field, value);
            }
        }
        
        return processed;
    }

    /**
     * MapSchema에 해당하는 값을 검사한다.
     */
    private Object handleMapSchema(Object param, Schema schema, ProtocolSpec spec) 
        throws ParameterException, ParameterValidationFailException {
        
        // Equivalent to an instanceof Map check, because param is non-null here.
        if (!(Map.class.isAssignableFrom(param.getClass()))) {
            throw new InvalidParameterException("Cannot convert " + param.getClass() + " to " + schema);
        }
        
        Map<Object, Object> processed = new HashMap<Object, Object>(((Map<?, ?>) param).size());
        
        MapSchema mapSchema = (MapSchema) schema;
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) param).entrySet()) {
            Object key = null;
            try {
                // Keys go through handle as well, so two different raw keys can convert to the
                // same key, and the later entry then replaces the earlier one in the HashMap.
                key = handle(entry.getKey(), mapSchema.getKey(), spec);
            } catch (ParameterException e) {
                e.addName("{key}");
                throw e;
            }
            
            Object value = null;
            try {
                value = handle(entry.getValue(), mapSchema.getValue(), spec);
            } catch (ParameterException e) {
                e.addName("{value}");
                throw e;
            }
            
            processed.put(key, value);
        }
        
        return processed;
    }

    /**
     * CollectionSchema 또는 ArraySchema에 해당하는 매개값들을 검사한다.
     */
    private Object handleCollectionSchema(Object param, Schema schema, ProtocolSpec spec)
        throws ParameterException, ParameterValidationFailException {
        
        // Accepts any array (primitive or object) or any Collection; everything else is rejected
        // before iterating.
        if (!param.getClass().isArray() && !(param instanceof Collection)) {
            throw new InvalidParameterException("Cannot convert " + param.getClass() + " to " + schema);
        }
        
        Iterator<?> iter = PropertyUtils.iterator(param);
        Element element = ((CollectionSchema) schema).getElement();
        
        if (schema instanceof ArraySchema) {
            return handleArraySchema(param, iter, element, spec);
        } else {
            return handleListSchema(iter, element, spec);
        }
    }

    /**
     * List에 해당하는 매개값들을 검사한다.
     */
    private Object handleListSchema(Iterator<?> iter, Element element, ProtocolSpec spec)
        throws ParameterException, ParameterValidationFailException {
        
        List<Object> processed  = new ArrayList<Object>();
        
        // i exists only to build the "[i]" segment of the error path.
        for (int i = 0; iter.hasNext(); i++) {
            Object processedElement = null;
            
            try {
                processedElement = handle(iter.next(), element, spec);
            } catch (ParameterException e) {
                e.addName("[" + i + "]");
                throw e;
            }
            
            processed.add(processedElement);
        }
        
        return processed;
    }

    /**
     * ArraySchema에 해당하는 매개값들을 검사한다.
     */
    private Object handleArraySchema(Object param, Iterator<?> iter, Element element, ProtocolSpec spec) 
        throws ParameterException, ArrayIndexOutOfBoundsException, IllegalArgumentException, ParameterValidationFailException {
        
        Class<?> elementType = element.getSchema().getType();
        
        // The length is fixed from the input's size before iterating, and each loop below calls
        // iter.next() exactly that many times.
        int length = param.getClass().isArray() ? Array.getLength(param) : ((Collection<?>) param).size();
        
        // The array component type comes from the element schema, so an int element yields an
        // int[] rather than an Integer[].
        Object processed = Array.newInstance(elementType, length);
        
        // A primitive array cannot be cast to Object[], so each primitive kind has its own loop
        // using the matching typed Array setter. handle's result is unboxed through a cast, e.g.
        // for int it must return an Integer.
        if (elementType.isPrimitive()) {
            if (elementType.equals(boolean.class)) {
                for (int i = 0; i < length; i++) {
                    try {
                        Array.setBoolean(processed, i, (Boolean) handle(iter.next(), element, spec));
                    } catch (ParameterException e) {
                        e.addName("[" + i + "]");
                        throw e;
                    }
                }
            } else if (elementType.equals(byte.class)) {
                for (int i = 0; i < length; i++) {
                    try {
                        Array.setByte(processed, i, (Byte) handle(iter.next(), element, spec));
                    } catch (ParameterException e) {
                        e.addName("[" + i + "]");
                        throw e;
                    }
                }
            } else if (elementType.equals(char.class)) {
                for (int i = 0; i < length; i++) {
                    try {
                        Array.setChar(processed, i, (Character) handle(iter.next(), element, spec));
                    } catch (ParameterException e) {
                        e.addName("[" + i + "]");
                        throw e;
                    }
                }
            } else if (elementType.equals(double.class)) {
                for (int i = 0; i < length; i++) {
                    try {
                        Array.setDouble(processed, i, (Double) handle(iter.next(), element, spec));
                    } catch (ParameterException e) {
                        e.addName("[" + i + "]");
                        throw e;
                    }
                }
            } else if (elementType.equals(float.class)) {
                for (int i = 0; i < length; i++) {
                    try {
                        Array.setFloat(processed, i, (Float) handle(iter.next(), element, spec));
                    } catch (ParameterException e) {
                        e.addName("[" + i + "]");
                        throw e;
                    }
                }
            } else if (elementType.equals(int.class)) {
                for (int i = 0; i < length; i++) {
                    try {
                        Array.setInt(processed, i, (Integer) handle(iter.next(), element, spec));
                    } catch (ParameterException e) {
                        e.addName("[" + i + "]");
                        throw e;
                    }
                }
            } else if (elementType.equals(long.class)) {
                for (int i = 0; i < length; i++) {
                    try {
                        Array.setLong(processed, i, (Long) handle(iter.next(), element, spec));
                    } catch (ParameterException e) {
                        e.addName("[" + i + "]");
                        throw e;
                    }
                }
            } else if (elementType.equals(short.class)) {
                for (int i = 0; i < length; i++) {
                    try {
                        Array.setShort(processed, i, (Short) handle(iter.next(), element, spec));
                    } catch (ParameterException e) {
                        e.addName("[" + i + "]");
                        throw e;
                    }
                }
            }
        } else {
            // Arrays of reference types created by Array.newInstance (e.g. String[]) can be cast
            // to Object[], so their slots are filled directly.
            Object[] resultArray = (Object[]) processed;
            
            for (int i = 0; i < resultArray.length; i++) {
                try {
                    resultArray[i] = handle(iter.next(), element, spec);
                } catch (ParameterException e) {
                    e.addName("[" + i + "]");
                    throw e;
                }
            }
            processed = resultArray;
        }

        return processed;
    }
}
