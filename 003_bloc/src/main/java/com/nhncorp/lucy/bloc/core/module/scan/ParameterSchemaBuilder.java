/*
 * Turns a method's parameters into a record schema of Map type, with one field per named parameter
 * in declaration order. Each field's schema comes from the SchemaFactory for the generic parameter
 * type. The method's @Params annotation then shapes that schema through ElementAnnotations before
 * the field is closed.
 */
package com.nhncorp.lucy.bloc.core.module.scan;

import com.nhncorp.lucy.bloc.annotation.Params;
import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.schema.RecordSchema;
import com.nhncorp.lucy.bloc.core.schema.RecordSchemaBuilder;
import com.nhncorp.lucy.bloc.core.schema.Schema;
import com.nhncorp.lucy.bloc.core.schema.SchemaFactory;
import com.nhncorp.lucy.bloc.core.util.AnnotationUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Map;

public class ParameterSchemaBuilder {

    private final Method method;

    private final String[] parameterNames;

    private final SchemaFactory schemaFactory;

    public ParameterSchemaBuilder(Method method, String[] parameterNames, SchemaFactory schemaFactory) {
        this.method = method;
        this.parameterNames = parameterNames;
        this.schemaFactory = schemaFactory;
    }

    public RecordSchema build() throws BlocException {
        ElementAnnotations annotationProcessor = makeElementAnnotationProcessor();

        RecordSchemaBuilder recordSchemaBuilder = new RecordSchemaBuilder(Map.class);

        // The loop bound is the name count, not the method's arity, so an empty names array yields
        // a record with no fields.
        int count = parameterNames.length;
        for (int i = 0; i < count; i++) {
            String name = parameterNames[i];
            // Names and generic types are matched by position, so names must be in declaration
            // order.
            Type parameterGenericType = method.getGenericParameterTypes()[i];

            Schema schema = schemaFactory.getSchema(parameterGenericType);

            RecordSchemaBuilder.FieldBuilder fieldBuilder = recordSchemaBuilder.newField(name).order(i);
            annotationProcessor.buildElement(name, schema, fieldBuilder);
            fieldBuilder.done();
        }

        return recordSchemaBuilder.build();
    }

    protected ElementAnnotations makeElementAnnotationProcessor() {
        // Only a method with exactly one parameter and a known name passes that name as root;
        // every other case passes null.
        boolean hasRoot = method.getParameterTypes().length == 1 && parameterNames.length > 0;

        String rootName = hasRoot ? parameterNames[0] : null;

        Params paramsAnno = AnnotationUtils.findAnnotation(method, Params.class);
        return ElementAnnotations.of(paramsAnno, schemaFactory, rootName);
    }

}
