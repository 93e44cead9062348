/*
 * Builds and registers a ResourceInfo for each class in one module that qualifies as a resource.
 * add() picks the class's @Resource annotation, or a MockResource when the class has only
 * @Procedure methods. It then checks the class shape, resolves a unique resource name and path,
 * and runs a ProcedureScanner. One shared SchemaFactory serves every class added.
 */
package com.nhncorp.lucy.bloc.core.module.scan;

import com.nhncorp.lucy.bloc.annotation.Procedure;
import com.nhncorp.lucy.bloc.annotation.Resource;
import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.module.ProcedureInfo;
import com.nhncorp.lucy.bloc.core.module.ResourceInfo;
import com.nhncorp.lucy.bloc.core.module.ServicePath;
import com.nhncorp.lucy.bloc.core.schema.SchemaFactory;
import com.nhncorp.lucy.bloc.core.util.AnnotationUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceInfoFactory {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final String moduleName;

    /**
     * One factory shared by all classes of this module.
     */
    private final SchemaFactory schemaFactory = new SchemaFactory();

    private final Map<String, ResourceInfo> resources = new HashMap<>();

    public ResourceInfoFactory(String moduleName) {
        this.moduleName = moduleName;
    }

    public final ResourceInfo add(Class<?> clazz) throws IOException {
        Resource resourceAnno = AnnotationUtils.findAnnotation(clazz, Resource.class);

        // A class without @Resource still counts when any public method carries @Procedure.
        if (resourceAnno == null) {
            for (Method method : clazz.getMethods()) {
                if (AnnotationUtils.hasAnnotation(method, Procedure.class)) {
                    resourceAnno = new MockResource();
                    break;
                }
            }
        }

        if (resourceAnno == null) {
            // Null means the class is skipped and nothing is registered.
            return null;
        }

        // Classes that fail the shape check are skipped before any name is resolved or procedure
        // scanned.
        if (!checkResouceRequirements(clazz)) {
            return null;
        }

        // For example, "${CLASS_NAME}" on com.a.Foo gives "com.a.Foo".
        String resourceName = resourceAnno.name().replace("${CLASS_NAME}", clazz.getName());
        if (resources.containsKey(resourceName)) {
            throw new BlocException("Duplicated resource name: " + resourceName);
        }
        ServicePath resourcePath = ServicePath.ofResource(moduleName, resourceName);

        Map<String, ProcedureInfo> procedureInfos = ProcedureScanner.of(resourcePath, clazz, schemaFactory).scan();

        // A resource with no procedures is dropped without being registered.
        if (procedureInfos.isEmpty()) {
            logger.warn("{} has @Resource annotation but no procedure. This class will be ignored", clazz.getName());
            return null;
        }

        boolean singleton = resourceAnno.singleton();
        ResourceInfo resourceInfo = new ResourceInfo(clazz, resourcePath, procedureInfos, singleton);
        resources.put(resourceInfo.getResourceName(), resourceInfo);

        return resourceInfo;
    }

    protected boolean checkResouceRequirements(Class<?> clazz) {
        int mod = clazz.getModifiers();
        // Accepts only public, concrete classes that are not enums, interfaces, local or
        // anonymous.
        if (clazz.isEnum() || clazz.isInterface() || clazz.isLocalClass() || clazz.isAnonymousClass()
                || !Modifier.isPublic(mod) || Modifier.isAbstract(mod)) {
            return false;
        }
        // Nested member classes must also be static.
        if (clazz.isMemberClass() && !Modifier.isStatic(mod)) {
            return false;
        }

        return true;
    }

    public Map<String, ResourceInfo> getResources() {
        return resources;
    }

}
