/*
 * Collects ProcedureInfo objects for one resource, keyed by procedure name. Each addProcedure call
 * reads the method's @Procedure annotation and builds the result schema from the generic return
 * type and @Result. It also instantiates the listed filter classes as interceptors and derives the
 * procedure path under the resource path. getProcedureInfos returns the accumulated map itself.
 */
package com.nhncorp.lucy.bloc.core.module.scan;

import com.nhncorp.lucy.bloc.Interceptor;
import com.nhncorp.lucy.bloc.annotation.Filter;
import com.nhncorp.lucy.bloc.annotation.Procedure;
import com.nhncorp.lucy.bloc.annotation.Result;
import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.module.ProcedureInfo;
import com.nhncorp.lucy.bloc.core.module.ServicePath;
import com.nhncorp.lucy.bloc.core.schema.RecordSchema;
import com.nhncorp.lucy.bloc.core.schema.Schema;
import com.nhncorp.lucy.bloc.core.schema.SchemaFactory;
import com.nhncorp.lucy.bloc.core.util.AnnotationUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcedureInfoBuilder {
    
    private final ServicePath resourcePath;
    
    private final SchemaFactory schemaFactory;
    
    public ProcedureInfoBuilder(ServicePath resourcePath, SchemaFactory schemaFactory) {
        this.resourcePath = resourcePath;
        this.schemaFactory = schemaFactory;
    }
    /**
     * Keyed by the resolved procedure name and rejects repeats, so overloads that resolve to the
     * same name fail.
     */
    private final Map<String, ProcedureInfo> procedureMap = new HashMap<>();
    
    public void addProcedure(Method method, RecordSchema paramsSchema) throws BlocException {
        Procedure anno = AnnotationUtils.findAnnotation(method, Procedure.class);

        // A name of "${METHOD_NAME}" on a method named ping yields "ping"; any other text is kept
        // as it is.
        String procedureName = anno.name().replace("${METHOD_NAME}", method.getName());
        boolean healthCheckProcedure = anno.checkState();

        Schema resultSchema = makeResultSchema(method);
        List<Schema> exceptionSchemas = makeExceptionSchemas(method);

        ServicePath procedurePath = ServicePath.ofProcedure(resourcePath, procedureName);
        List<Interceptor> interceptors = createInterceptors(anno.filters());
        String description = anno.description();
        
        ProcedureInfo info = new ProcedureInfo(method, procedurePath, paramsSchema, resultSchema, exceptionSchemas,
            interceptors, healthCheckProcedure, description);
        // The check runs after every part is built, so interceptors are instantiated even for a
        // rejected duplicate, while the map stays unchanged.
        if (procedureMap.containsKey(procedureName)) {
            throw new BlocException("Duplicate procedure name: " + procedurePath);
        }
        procedureMap.put(procedureName, info);
    }

    private Schema makeResultSchema(Method method) throws BlocException {
        Type returnGenericType = method.getGenericReturnType();

        Schema schema = schemaFactory.getSchema(returnGenericType);

        Result resultAnno = AnnotationUtils.findAnnotation(method, Result.class);
        // "result" serves as both the root name and the element name when @Result is applied.
        ElementAnnotations annotationProcessor = ElementAnnotations.of(resultAnno, schemaFactory, "result");
        return annotationProcessor.updateSchema("result", schema);
    }
    
    private List<Schema> makeExceptionSchemas(Method method) {
        // TODO throws X 스키마 지원
        return Collections.emptyList();
    }
    
    private List<Interceptor> createInterceptors(Filter[] filters) {
        List<Interceptor> interceptors = new ArrayList<>();
        // Creates a fresh interceptor for each filter, in annotation order; each type needs an
        // accessible no-argument constructor.
        for (Filter filter : filters) {
            if (filter.type() == null) {
                throw new BlocException("Interceptor type is null");
            }
            Interceptor interceptor;
            try {
                // The cast throws ClassCastException if the type does not implement Interceptor.
                interceptor = (Interceptor) filter.type().newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new BlocException("Fail to instantiate interceptor: " + filter.type());
            }

            interceptors.add(interceptor);
        }

        return interceptors;
    }
    
    /**
     * The live map, so procedures added later show through it.
     */
    public Map<String, ProcedureInfo> getProcedureInfos() {
        return procedureMap;
    }
}
