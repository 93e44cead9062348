/*
 * Produces module metadata for exactly one module, resolved through this class's own class loader.
 * scanModule builds every part of the single ModuleInfo from the same class loader, servlet
 * context, ComponentFactory and ModuleConfiguration, so the interceptors, listeners and warm-ups
 * all share one object factory. createComponentFactory picks that factory from the configured
 * class name. getObjectFactory only returns it once scan has run.
 */
package com.nhncorp.lucy.bloc.core.test;

import com.nhncorp.lucy.bloc.ObjectFactory;
import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.clazz.ClassUtils;
import com.nhncorp.lucy.bloc.core.conf.Configuration;
import com.nhncorp.lucy.bloc.core.interceptor.InterceptorStackRegistry;
import com.nhncorp.lucy.bloc.core.interceptor.InterceptorStackRegistryFactory;
import com.nhncorp.lucy.bloc.core.module.ComponentFactory;
import com.nhncorp.lucy.bloc.core.module.DefaultComponentFactory;
import com.nhncorp.lucy.bloc.core.module.ModuleInfo;
import com.nhncorp.lucy.bloc.core.module.ModuleServletContext;
import com.nhncorp.lucy.bloc.core.module.ObjectFactoryAdapter;
import com.nhncorp.lucy.bloc.core.module.ResourceInfo;
import com.nhncorp.lucy.bloc.core.module.ServletContextListenerNotifier;
import com.nhncorp.lucy.bloc.core.module.WarmUpHandler;
import com.nhncorp.lucy.bloc.core.module.config.ModuleConfiguration;
import com.nhncorp.lucy.bloc.core.module.scan.ModuleScanner;
import com.nhncorp.lucy.bloc.core.module.scan.ResourceScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

public class TestModuleScanner implements ModuleScanner {

    private final String moduleName;
    private final String modulePackage;
    /**
     * Assigned on each scan call. Until then it stays null, and that null is what getObjectFactory
     * returns.
     */
    private ComponentFactory componentFactory;
    
    private ModuleConfiguration configuration;

    public TestModuleScanner(String moduleName, String modulePackage, Configuration configuration) {
        this.moduleName = moduleName;
        this.modulePackage = modulePackage;
        this.configuration = new ModuleConfiguration(configuration);
    }

    @Override
    public List<ModuleInfo> scan() throws BlocException {
        // The list always holds one element, because this scanner knows of only one module.
        List<ModuleInfo> moduleInfos = new ArrayList<>();
        ModuleInfo moduleInfo = scanModule();
        moduleInfos.add(moduleInfo);
        return moduleInfos;
    }
    
    private ModuleInfo scanModule() throws BlocException {
        // All classes and resources of the module are resolved through the loader that loaded this
        // class.
        ClassLoader classLoader = getClass().getClassLoader();
        ModuleServletContext servletContext = new ModuleServletContext(classLoader, configuration.getContextInitialParams());
        
        // The factory is created before the listener notifier and the interceptor registry,
        // because both take it as input.
        componentFactory = createComponentFactory(classLoader, servletContext);
        
        ResourceScanner resourceScanner = new ResourceScanner(moduleName, modulePackage, 
                classLoader);
        
        Map<String, ResourceInfo> resourceInfos = resourceScanner.scanResources();
        
        ServletContextListenerNotifier listenerNotifier = ServletContextListenerNotifier.of(
                configuration, componentFactory, servletContext);
        
        InterceptorStackRegistry registry = new InterceptorStackRegistryFactory(componentFactory, configuration).create();
        WarmUpHandler warmUpHandler = WarmUpHandler.of(moduleName, configuration.getWarmUps(), resourceInfos);

        return ModuleInfo.of(moduleName, null, configuration, resourceInfos, 
                classLoader, componentFactory, registry, warmUpHandler, listenerNotifier);
    }
    
    public ObjectFactory getObjectFactory() {
        return componentFactory;
    }
    
    private ComponentFactory createComponentFactory(ClassLoader classLoader, ServletContext servletContext) {
        // The choice goes in this order: with no configured class name, a DefaultComponentFactory
        // is used; an instance that is already a ComponentFactory is used as it is; a plain
        // ObjectFactory is wrapped in an ObjectFactoryAdapter with the servlet context; anything
        // else is rejected.
        String objectFactoryClassName = configuration.getObjectFactory();
        if (objectFactoryClassName == null) {
            return new DefaultComponentFactory(classLoader);
        }
        
        try {
            Object objectFactory = ClassUtils.newInstance(objectFactoryClassName,
                    configuration.getObjectFactoryProperties(), classLoader);
            if (objectFactory instanceof ComponentFactory) {
                return (ComponentFactory) objectFactory;
            }

            if (!(objectFactory instanceof ObjectFactory)) {
                // BlocException is unchecked, since this method declares nothing. This throw is
                // therefore caught just below and rethrown, wrapped as "Failed to create object
                // factory", with this message as its cause.
                throw new BlocException(objectFactoryClassName + " is not an ObjectFactory nor a ComponentFactory");
            }

            ObjectFactory wrapped = (ObjectFactory) objectFactory;
            return new ObjectFactoryAdapter(wrapped, classLoader, servletContext);
        } catch (Exception e) {
            throw new BlocException("Failed to create object factory: " + objectFactoryClassName, e);
        }
    }
}
