/*
 * Holds everything built for one module: its resources and their procedures, the class loader, the
 * component factory, the interceptor registry, the warm-up handler and the servlet listener
 * notifier. The static factory scans all procedures once to keep the health-check ones. initialize
 * and close run listener callbacks with the module's class loader set as the thread context
 * loader, and restore the previous loader afterwards. The remaining methods look up resources and
 * procedures, and render the module as text, JSON, XML or an interceptor summary.
 */
package com.nhncorp.lucy.bloc.core.module;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.interceptor.InterceptorStackRegistry;
import com.nhncorp.lucy.bloc.core.module.config.InterceptorStackConfig;
import com.nhncorp.lucy.bloc.core.module.config.ModuleConfiguration;
import com.nhncorp.lucy.bloc.core.processor.ContainerRequestProcessor;
import com.nhncorp.lucy.bloc.core.schema.Field;
import com.nhncorp.lucy.bloc.core.schema.ModelRecordSchema;
import com.nhncorp.lucy.bloc.core.schema.Schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents a configured Module
 * 
 */
public final class ModuleInfo {

    private final ServicePath path;

    private final String version;
    
    private final ModuleConfiguration config;

    private final Map<String, ResourceInfo> resourceInfoMap;

    private final List<ProcedureInfo> healthCheckProcedures;

    private final ClassLoader classLoader;

    private final ComponentFactory componentFactory;
    
    private final ServletContextListenerNotifier servletContextListenerNotifier;

    private final InterceptorStackRegistry intercpetorStackRegistry;

    private final WarmUpHandler warmUp;

    public static ModuleInfo of(String name, String version, ModuleConfiguration config,
            Map<String, ResourceInfo> resourceInfoMap, ClassLoader classLoader,
            ComponentFactory componentFactory, InterceptorStackRegistry interceptorStackRegistry,
            WarmUpHandler warmUp, ServletContextListenerNotifier servletContextListenerNotifier) {
        // Health-check procedures are collected once here, in the map's iteration order, so
        // getHealthCheckProcedures needs no later scan.
        List<ProcedureInfo> healthCheck = new ArrayList<ProcedureInfo>();
        for (ResourceInfo resource : resourceInfoMap.values()) {
            for (ProcedureInfo procedure : resource.getProcedureInfos()) {
                if (procedure.isHealthCheckProcedure()) {
                    healthCheck.add(procedure);
                }
            }
        }
        // The module's own path is built from its name alone; resource and procedure names are
        // resolved later, by getProcedureInfo.
        return new ModuleInfo(ServicePath.ofModule(name), version, config, resourceInfoMap,
                classLoader, componentFactory, interceptorStackRegistry, warmUp,
                servletContextListenerNotifier, healthCheck);
    }

    private ModuleInfo(ServicePath path, String version, ModuleConfiguration config,
            Map<String, ResourceInfo> resourceInfoMap, ClassLoader classLoader,
            ComponentFactory componentFactory, InterceptorStackRegistry interceptorStackRegistry,
            WarmUpHandler warmUp, ServletContextListenerNotifier servletContextListenerNotifier,
            List<ProcedureInfo> healthCheckProcedures) {
        this.path = path;
        this.version = version;
        this.config = config;
        this.resourceInfoMap = resourceInfoMap;
        this.classLoader = classLoader;
        this.componentFactory = componentFactory;
        this.intercpetorStackRegistry = interceptorStackRegistry;
        this.warmUp = warmUp;
        this.servletContextListenerNotifier = servletContextListenerNotifier;
        this.healthCheckProcedures = healthCheckProcedures;
    }

    public String getModuleName() {
        return path.getModuleName();
    }

    public String getVersion() {
        return this.version;
    }

    public Collection<ResourceInfo> getResourceInfos() {
        return resourceInfoMap.values();
    }

    public ResourceInfo getResourceInfo(String resourceName) {
        return resourceInfoMap.get(resourceName);
    }

    public ProcedureInfo getProcedureInfo(ServicePath path) {
        // A path that belongs to another module is rejected with IllegalArgumentException. An
        // unknown resource gives null, and an unknown procedure gives whatever the resource's own
        // lookup returns.
        if (!path.getModuleName().equals(this.path.getModuleName())) {
            throw new IllegalArgumentException(
                    "Given path " + path + " is not belong to this module: "
                            + this.path.getModuleName());
        }

        ResourceInfo resourceInfo = resourceInfoMap.get(path.getResourceName());
        if (resourceInfo == null) {
            return null;
        }

        return resourceInfo.getProcedureInfo(path.getProcedureName());
    }

    public ClassLoader getClassLoader() {
        return this.classLoader;
    }

    public ModuleConfiguration getConfig() {
        return this.config;
    }

    public List<ProcedureInfo> getHealthCheckProcedures() {
        return healthCheckProcedures;
    }

    public ComponentFactory getComponentFactory() {
        return componentFactory;
    }

    public InterceptorStackRegistry getInterceptorStackRegistry() {
        return intercpetorStackRegistry;
    }

    public void initialize() {
        // The context class loader is swapped so that listener and factory code loads classes from
        // this module. The finally block restores it even when either step throws.
        ClassLoader backup = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);
        try {
            // Listeners are notified before the component factory is initialized. A factory
            // failure is wrapped in BlocException.
            servletContextListenerNotifier.notifyInitialized();
            try {
                componentFactory.initialize(classLoader);
            } catch (Exception e) {
                throw new BlocException("Fail to initialize ComponentFactory", e);
            }
        } finally {
            Thread.currentThread().setContextClassLoader(backup);
        }
    }

    public void warmUp(ContainerRequestProcessor processor) {
        warmUp.warmUp(processor);
    }

    public void close() {
        ClassLoader backup = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);
        try {
            // Only the listeners are notified on close; the component factory gets no shutdown
            // call here.
            servletContextListenerNotifier.notifyDestroyed();
        } finally {
            Thread.currentThread().setContextClassLoader(backup);
        }
    }

    public boolean containsResource(String resourceName) {
        return resourceInfoMap.containsKey(resourceName);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Module [");
        builder.append(this.path.getModuleName());
        builder.append("]");
        builder.append("\nResources:\n");
        for (ResourceInfo resource : resourceInfoMap.values()) {
            builder.append(resource);
            builder.append('\n');
        }
        // Removes the newline after the last resource, or the one after "Resources:" when there
        // are none, so the text never ends with a newline.
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    public StringBuilder toJSON(StringBuilder builder) throws Exception {
        builder.append("{");
        builder.append("\"mdlName\"").append(":").append('\"').append(this.getModuleName()).append(
                '\"').append(",");
        builder.append("\"rscList\"").append(":").append("[");
        if (getResourceInfos().isEmpty() == false) {
            // The separator is empty before the first resource and a comma afterwards, so items
            // are joined with no trailing comma.
            String separator = "";
            for (ResourceInfo resourceInfo : getResourceInfos()) {
                builder.append(separator);
                resourceInfo.toJSON(builder);
                separator = ",";
            }
        }
        builder.append("]").append(",");
        // The description is always written as an empty string.
        builder.append("\"descr\"").append(":").append('\"').append("").append('\"');
        builder.append("}");
        return builder;
    }

    public StringBuilder toXML(StringBuilder builder, int initialDepth) throws Exception {
        for (int i = 0; i < initialDepth; i++) {
            builder.append('\t');
        }
        builder.append("<module name=\"").append(this.getModuleName()).append('\"');
        // A module with no resources becomes a self-closing tag with no newline and no reference
        // section.
        if (this.getResourceInfos().isEmpty() == true) {
            return builder.append("/>");
        }

        builder.append(">").append('\n');

        // Referenced record schemas are written before the resources.
        toReferenceXML(builder, initialDepth);

        for (ResourceInfo resourceInfo : getResourceInfos()) {
            resourceInfo.toXML(builder, initialDepth + 1);
        }

        for (int i = 0; i < initialDepth; i++) {
            builder.append('\t');
        }
        builder.append("</module>").append('\n');
        return builder;
    }

    /**
     * Collects record schemas reachable from the field, depth-first. A schema is added, and its
     * fields scanned, only if no listed schema has an equal type, so the first occurrence keeps
     * its position. The given list is filled in place and also returned.
     */
    public List<ModelRecordSchema> scanReferenceModelRecord(List<ModelRecordSchema> schemalist,
            Field field) {
        // Fields whose schema is not a ModelRecordSchema add nothing and are not descended into.
        if (field.getSchema() instanceof ModelRecordSchema) {
            boolean equalType = false;
            for (ModelRecordSchema modelrecordSchema : schemalist) {
                if (modelrecordSchema.getType().equals(
                        ((ModelRecordSchema) field.getSchema()).getType())) {
                    equalType = true;
                }
            }
            if (!equalType) {
                schemalist.add(((ModelRecordSchema) field.getSchema()));
                // A listed type's fields are already scanned, so a record that reaches itself
                // ends here.
                for (Field memberField : ((ModelRecordSchema) field.getSchema()).getFields()) {
                    scanReferenceModelRecord(schemalist, memberField);
                }
            }
        }
        return schemalist;
    }

    public StringBuilder toReferenceXML(StringBuilder builder, int initialDepth) {

        List<ModelRecordSchema> schemalist = new ArrayList<ModelRecordSchema>();

        for (ResourceInfo resourceInfo : getResourceInfos()) {
            for (ProcedureInfo procedureInfo : resourceInfo.getProcedureInfos()) {
                // Parameter fields are scanned directly. For a result, only the fields of a record
                // result are scanned, so the result record itself is listed only if one of those
                // fields reaches its type.
                for (Field field : procedureInfo.getParamsSchema().getFields()) {
                    scanReferenceModelRecord(schemalist, field);
                }
                Schema schema = procedureInfo.getResultSchema();
                if (schema instanceof ModelRecordSchema) {
                    for (Field field : ((ModelRecordSchema) schema).getFields()) {
                        scanReferenceModelRecord(schemalist, field);
                    }
                }
            }
        }

        // Each distinct record is written once, as a reference element holding one field element
        // per member, indented by depth+1, depth+2 and depth+3 tabs. For example, at depth 1 a
        // reference line starts with two tabs and its field lines with four. The field type is the
        // simple name of the field schema's type.
        if (!schemalist.isEmpty()) {
            for (ModelRecordSchema schema : schemalist) {
                for (int i = 0; i < initialDepth + 1; i++) {
                    builder.append('\t');
                }
                builder.append("<reference name=\"").append(schema.getType().getName()).append('\"')
                        .append(">").append('\n');
                for (int i = 0; i < initialDepth + 2; i++) {
                    builder.append('\t');
                }
                builder.append("<fields>").append('\n');
                for (Field field : schema.getFields()) {
                    for (int i = 0; i < initialDepth + 3; i++) {
                        builder.append('\t');
                    }
                    builder.append("<field name=\"").append(field.getName()).append('\"').append(
                            " type=\"").append(field.getSchema().getType().getSimpleName()).append(
                            '\"').append("/>").append('\n');
                }
                for (int i = 0; i < initialDepth + 2; i++) {
                    builder.append('\t');
                }
                builder.append("</fields>").append('\n');
                for (int i = 0; i < initialDepth + 1; i++) {
                    builder.append('\t');
                }
                builder.append("</reference>").append('\n');
            }
        }

        return builder;
    }

    /**
     * Summarises each configured interceptor stack from the configuration, not from the built
     * registry.
     */
    public StringBuilder getInterceptorInfo() {
        StringBuilder builder = new StringBuilder();
        List<InterceptorStackConfig> list = this.getConfig().getInterceptorStacks();
        Iterator<InterceptorStackConfig> iterator = list.iterator();

        builder.append("[");
        while (iterator.hasNext()) {
            InterceptorStackConfig interceptorConfig = iterator.next();
            builder.append("name=").append(interceptorConfig.getName()).append(", ");
            builder.append("rule=");
            // A non-inclusive stack lists its exceptions under "include" and an inclusive one
            // under "exclude", which matches how InterceptorStack applies them. Each entry reads
            // name=, rule=, include= or exclude=, then references=, with parts separated by ", ".
            if (interceptorConfig.isInclusive() != true) {
                builder.append("EXCLUSIVE").append(", ");
                builder.append("include=");
            } else {
                builder.append("INCLUSIVE").append(", ");
                builder.append("exclude=");
            }
            builder.append(interceptorConfig.getExceptions());
            builder.append(", ");
            builder.append("references=").append(interceptorConfig.getInterceptorRefNames());
            // A separator is written only between stacks, so the last entry is followed directly
            // by "]".
            if (iterator.hasNext())
                builder.append(", ");
        }
        builder.append("]");
        return builder;
    }
}
