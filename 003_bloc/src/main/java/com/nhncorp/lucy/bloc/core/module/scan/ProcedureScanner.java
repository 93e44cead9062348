/*
 * Finds the @Procedure methods of one class and turns each one into a ProcedureInfo. scan() first
 * has the ParameterNameExtractor read the class file, then walks every public method. Each
 * eligible method gets its parameter names looked up by name and ASM descriptor and a parameter
 * schema from ParameterSchemaBuilder. It is then registered with a ProcedureInfoBuilder, whose map
 * scan() returns.
 */
package com.nhncorp.lucy.bloc.core.module.scan;

import com.nhncorp.lucy.bloc.annotation.Procedure;
import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.module.ProcedureInfo;
import com.nhncorp.lucy.bloc.core.module.ServicePath;
import com.nhncorp.lucy.bloc.core.schema.RecordSchema;
import com.nhncorp.lucy.bloc.core.schema.SchemaFactory;
import com.nhncorp.lucy.bloc.core.util.AnnotationUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProcedureScanner {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final Class<?> clazz;

    private final SchemaFactory schemaFactory;

    private final ProcedureInfoBuilder procedureInfoBuilder;

    private final ParameterNameExtractor paramNameExtractor;

    /**
     * The extractor is created here but not run; scan() runs it.
     */
    public static ProcedureScanner of(ServicePath resourcePath, Class<?> clazz, SchemaFactory schemaFactory)
            throws IOException {
        ParameterNameExtractor paramNameExtractor = new ParameterNameExtractor(clazz);
        return new ProcedureScanner(resourcePath, paramNameExtractor, clazz, schemaFactory);
    }

    private ProcedureScanner(ServicePath resourcePath, ParameterNameExtractor paramNameExtractor, Class<?> clazz,
            SchemaFactory schemaFactory) {
        this.clazz = clazz;
        this.schemaFactory = schemaFactory;
        this.paramNameExtractor = paramNameExtractor;
        this.procedureInfoBuilder = new ProcedureInfoBuilder(resourcePath, schemaFactory);
    }

    public Map<String, ProcedureInfo> scan() throws BlocException {
        // Must come before handleMethod, since name lookups read only what extract() collected.
        paramNameExtractor.extract();

        // getMethods includes inherited public methods, whose names live in another class file.
        // Their name lookup returns an empty array, so their parameter schemas have no fields.
        for (Method method : clazz.getMethods()) {
            handleMethod(method);
        }

        return procedureInfoBuilder.getProcedureInfos();
    }

    public void handleMethod(Method method) throws BlocException {
        // Eligibility is checked only for annotated methods, so unannotated ones are never logged.
        if (!AnnotationUtils.hasAnnotation(method, Procedure.class)) {
            return;
        }
        if (!checkProcedureRequirements(method)) {
            return;
        }

        // The ASM descriptor, for example (Ljava/lang/String;I)V, has the same format that the
        // extractor's visitMethod receives.
        String[] paramNames = paramNameExtractor.getParameterNames(method.getName(),
            Type.getMethodDescriptor(method));
        ParameterSchemaBuilder parameterSchemaBuilder = new ParameterSchemaBuilder(method, paramNames, schemaFactory);

        RecordSchema paramsSchema = parameterSchemaBuilder.build();

        procedureInfoBuilder.addProcedure(method, paramsSchema);
    }

    private boolean checkProcedureRequirements(Method method) {
        int mod = method.getModifiers();
        // Rejects abstract, static, bridge, synthetic or non-public methods; the chain below
        // reports the first reason that applies.
        if (!Modifier.isPublic(mod) || Modifier.isAbstract(mod) || Modifier.isStatic(mod) || method.isBridge()
                || method.isSynthetic()) {
            String cause = null;
            if (!Modifier.isPublic(mod)) {
                cause = "not public";
            } else if (Modifier.isAbstract(mod)) {
                cause = "abstract";
            } else if (Modifier.isStatic(mod)) {
                cause = "static";
            } else if (method.isBridge()) {
                cause = "bridge";
            } else if (method.isSynthetic()) {
                cause = "synthetic";
            }
            logger.debug("Skip method {} because it is {}", method.getName(), cause);
            return false;
        }

        return true;
    }

}
