/*
 * Turns procedures into Thrift process functions. For each added procedure it first defines struct
 * classes for every record type reachable from the parameters, result and exceptions. It then
 * builds parameter and result struct descriptions, defines their classes, and generates a
 * ProcessFunction class, instantiating it with the procedure's ExactRequestProcessor. All classes
 * are defined in one DefiningClassLoader layered on the module loader. Each struct class is
 * recorded in a registry keyed by schema, which is used to skip regeneration and is passed to
 * StructInfo.
 */
package com.nhncorp.lucy.bloc.thrift.factory;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.clazz.DefiningClassLoader;
import com.nhncorp.lucy.bloc.core.module.ProcedureInfo;
import com.nhncorp.lucy.bloc.core.module.ServicePath;
import com.nhncorp.lucy.bloc.core.processor.ContainerRequestProcessor;
import com.nhncorp.lucy.bloc.core.processor.ExactRequestProcessor;
import com.nhncorp.lucy.bloc.core.schema.CollectionSchema;
import com.nhncorp.lucy.bloc.core.schema.Field;
import com.nhncorp.lucy.bloc.core.schema.MapRecordSchema;
import com.nhncorp.lucy.bloc.core.schema.MapSchema;
import com.nhncorp.lucy.bloc.core.schema.RecordSchema;
import com.nhncorp.lucy.bloc.core.schema.RecordSchemaBuilder;
import com.nhncorp.lucy.bloc.core.schema.Schema;
import com.nhncorp.lucy.bloc.thrift.RequestMetadata;
import com.nhncorp.lucy.bloc.thrift.cg.ProcessFunctionGenerator;
import com.nhncorp.lucy.bloc.thrift.cg.StructClassGenerator;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.ProcessFunction;
import org.apache.thrift.TBase;

public class ProcessFunctionFactory {

    /**
     * Maps each record schema to its defined class; defineStructClass fills it for user types and
     * for parameter and result structs.
     */
    private final StructClassRegistry structClassRegistry = new StructClassRegistry();
    /**
     * Holds only user-type structs, not parameter or result structs, in the order they were
     * defined; getStructMap exposes this map.
     */
    private final Map<Class<? extends TBase>, StructInfo> structInfoMap = new LinkedHashMap<>();

    /**
     * Keyed by function name, so a later procedure whose path maps to the same text replaces the
     * earlier entry.
     */
    private final Map<String, ProcessFunction<RequestMetadata, ? extends TBase>> processFunctionMap = new HashMap<>();

    private final List<FunctionInfo> functionInfos = new ArrayList<>();

    private final ContainerRequestProcessor requestProcessor;
    private final DefiningClassLoader classLoader;
    private final ClassNaming naming;

    public ProcessFunctionFactory(String modulePath, ClassLoader moduleClassLoader,
            ContainerRequestProcessor requestProcessor) {
        // One ClassNaming per factory, so its struct counter numbers names across all procedures
        // added here.
        naming = new ClassNaming(modulePath);
        classLoader = new DefiningClassLoader(moduleClassLoader);
        this.requestProcessor = requestProcessor;
    }

    public void addProcedure(ProcedureInfo procedure) throws BlocException {
        ClassNaming.FunctionNaming functionNaming = naming.new FunctionNaming(procedure);

        // User types are defined first so their classes are already in the registry when the
        // parameter and result StructInfo are built from it.
        generateUserTypeStructClasses(procedure);

        RecordSchema parameterSchema = procedure.getParamsSchema();
        // The result struct is synthesized from a success field for non-void results plus one
        // field per exception schema.
        RecordSchema resultSchema = generateResultSchema(procedure.getResultSchema(), procedure.getExceptionSchemas());

        StructInfo parameterStruct;
        StructInfo resultStruct;

        try {
            parameterStruct = StructInfo.of(functionNaming.parameterStruct(), parameterSchema, structClassRegistry);
            resultStruct = StructInfo.ofResult(functionNaming.resultStruct(), resultSchema, structClassRegistry);
        } catch (Exception e) {
            ServicePath path = procedure.getPath();
            throw new BlocException(new StringBuilder().append("Fail to create StructInfo for procedure ").append(
                    "[ModuleName: ").append(path.getModuleName()).append(", ResourceName: ").append(
                    path.getResourceName()).append(", ProcedureName: ").append(path.getProcedureName()).append("]")
                    .toString(), e);
        }

        // Both calls also register parameterSchema and resultSchema in the registry.
        Class<? extends TBase> parameterStructClass = defineStructClass(parameterStruct, parameterSchema);
        Class<? extends TBase> resultStructClass = defineStructClass(resultStruct, resultSchema);

        FunctionInfo functionInfo = new FunctionInfo(functionNaming.functionName(), parameterStruct, resultStruct,
                parameterStructClass, resultStructClass);

        functionInfos.add(functionInfo);

        Class<ProcessFunction<RequestMetadata, ? extends TBase>> functionClass =
                new ProcessFunctionGenerator(functionInfo, functionNaming, classLoader).generate();

        ExactRequestProcessor processor = requestProcessor.getExactProcessor(procedure.getPath());

        ProcessFunction<RequestMetadata, ? extends TBase> function;

        try {
            // getConstructor requires the generated class to have a public constructor taking an
            // ExactRequestProcessor; the processor for this procedure's path is bound here.
            function = functionClass.getConstructor(ExactRequestProcessor.class).newInstance(processor);
        } catch (IllegalAccessException | InstantiationException | IllegalArgumentException
                | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            throw new BlocException(new StringBuilder().append("Fail to instaniiate ProcessFunction for procedure [")
                    .append(functionNaming.functionName()).append("]").toString(), e);
        }

        processFunctionMap.put(functionNaming.functionName(), function);
    }

    private void generateUserTypeStructClasses(ProcedureInfo procedure) throws BlocException {
        for (Field field : procedure.getParamsSchema().getFields()) {
            Schema schema = field.getSchema();
            generateUserTypeStructClass(schema);
        }

        generateUserTypeStructClass(procedure.getResultSchema());

        for (Schema schema : procedure.getExceptionSchemas()) {
            generateUserTypeStructClass(schema);
        }
    }

    /**
     * Recurses through record fields, collection elements, and map keys and values, so inner
     * record types are defined before the record that contains them. A schema already in the
     * registry is skipped, so a type shared by several procedures is defined once. Other schema
     * kinds produce nothing.
     */
    private void generateUserTypeStructClass(Schema schema) throws BlocException {
        if (schema instanceof RecordSchema) {
            RecordSchema recordSchema = (RecordSchema) schema;
            if (structClassRegistry.get(recordSchema) != null) {
                return;
            }

            for (Field field : recordSchema.getFields()) {
                generateUserTypeStructClass(field.getSchema());
            }

            String structName = makeStructName(recordSchema);
            StructInfo structInfo = StructInfo.of(structName, recordSchema, structClassRegistry);
            Class<? extends TBase> structClass = defineStructClass(structInfo, recordSchema);
            structInfoMap.put(structClass, structInfo);
        } else if (schema instanceof CollectionSchema) {
            generateUserTypeStructClass(((CollectionSchema) schema).getElement().getSchema());
        } else if (schema instanceof MapSchema) {
            generateUserTypeStructClass(((MapSchema) schema).getKey().getSchema());
            generateUserTypeStructClass(((MapSchema) schema).getValue().getSchema());
        }
    }

    private Class<? extends TBase> defineStructClass(StructInfo structInfo, RecordSchema schema) throws BlocException {
        Class<? extends TBase> generated = new StructClassGenerator(structInfo, schema, naming, classLoader).generate();
        structClassRegistry.put(schema, generated);
        return generated;
    }

    /**
     * Field names follow the convention IdlGenerator relies on: a non-void result with two
     * exception schemas yields fields success, e0, e1, and a void result yields just e0, e1.
     */
    private RecordSchema generateResultSchema(Schema resultTypeSchema, List<Schema> exceptionSchemas) {
        RecordSchemaBuilder builder = new RecordSchemaBuilder();
        // Compared by identity, so only the Schema.VOID instance itself counts as void.
        if (resultTypeSchema != Schema.VOID) {
            builder.newField("success").schema(resultTypeSchema).done();
        }

        int i = 0;
        for (Schema schema : exceptionSchemas) {
            builder.newField(new StringBuilder().append('e').append(i++).toString()).schema(schema).done();
        }

        return builder.build();
    }

    private String makeStructName(RecordSchema schema) {
        // Map-backed records get the counter-only map name, and other records are named after
        // their Java type.
        if (schema instanceof MapRecordSchema) {
            return naming.mapRecordStruct();
        } else {
            return naming.modelRecordStruct(schema.getType());
        }
    }

    /**
     * Read-only view over the live map, so later addProcedure calls show through it.
     */
    public Map<String, ProcessFunction<RequestMetadata, ? extends TBase>> getProcessFunctionMap() {
        return Collections.unmodifiableMap(processFunctionMap);
    }

    /**
     * Unlike the process function map, this and getFunctions return the live mutable collections.
     */
    public Map<Class<? extends TBase>, StructInfo> getStructMap() {
        return structInfoMap;
    }

    public List<FunctionInfo> getFunctions() {
        return functionInfos;
    }

}
