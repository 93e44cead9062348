/*
 * Adapts a general ObjectFactory to the ComponentFactory interface. Resource lookups and named
 * object creation are delegated to the wrapped factory, while this class keeps a class loader and
 * a servlet context for initialization. getObject(className) tries the wrapped factory first and
 * builds the class directly when that yields nothing.
 */
package com.nhncorp.lucy.bloc.core.module;

import com.nhncorp.lucy.bloc.ObjectFactory;
import com.nhncorp.lucy.bloc.container.ServletContextAware;
import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.clazz.ClassUtils;

import javax.servlet.ServletContext;

public class ObjectFactoryAdapter implements ComponentFactory {

    private final ObjectFactory objectFactory;
    
    private final ServletContext servletContext;
    
    private final ClassLoader classLoader;
    
    public ObjectFactoryAdapter(ObjectFactory objectFactory, ClassLoader classLoader,
            ServletContext servletContext) {
        this.objectFactory = objectFactory;
        this.classLoader = classLoader;
        this.servletContext = servletContext;
    }

    @Override
    public Object getResource(ResourceInfo resourceInfo) throws BlocException {
        try {
            // The resource name, class name and singleton flag come from the resource info. Any
            // failure is rethrown as BlocException naming the resource.
            return objectFactory.getObject(resourceInfo.getResourceName(),
                    resourceInfo.getClassName(), resourceInfo.isSingleton());
        } catch (Exception e) {
            throw new BlocException("Failed to get resource: " + resourceInfo.getResourceName(), e);
        }
    }

    @Override
    public Object getObject(String objectName, String className, boolean singleton) throws Exception {
        return objectFactory.getObject(objectName, className, singleton);
    }

    @Override
    public void initialize(ClassLoader loader) throws Exception {
        // The servlet context is handed over before initialize, so an aware factory already has it
        // during its own setup. The loader argument is not used; the constructor's loader is
        // passed instead.
        if (objectFactory instanceof ServletContextAware) {
            ((ServletContextAware) objectFactory).setServletContext(servletContext);
        }
        objectFactory.initialize(classLoader);
    }
    
    @Override
    public Object getObject(String className) {
        Object obj = null; 
        Thread thread = Thread.currentThread();
        ClassLoader backup = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoader);
        try {
        // Asks for an unnamed, non-singleton object, with this module's loader as the context
        // loader. The loader is restored in finally.
        obj = objectFactory.getObject(null, className, false);
        }catch ( Exception e ) {
            // ignored; falls back to direct instantiation below
        }finally{
            thread.setContextClassLoader(backup);
        }
        // A null result and a thrown exception both lead to direct instantiation through
        // ClassUtils.
        if ( obj != null ) {
            return obj;
        } else {
            return ClassUtils.newInstance(className, classLoader);
        }
    }
    
    public ObjectFactory getBaseObjectFactory() {
        return this.objectFactory;
    }
}
