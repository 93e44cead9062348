/*
 * Discovers modules as the immediate subdirectories of a root directory and builds a ModuleInfo
 * for each. For every directory it parses name and version from the directory name, reads an
 * optional module.properties and builds a class loader from the module's class path. With that
 * loader as the thread's context class loader it then creates the servlet context, component
 * factory, listener notifier, interceptor registry, resource map and warm-up handler. A failure in
 * any module stops the whole scan with a BlocException.
 */
package com.nhncorp.lucy.bloc.core.module.scan;

import com.nhncorp.lucy.bloc.ObjectFactory;
import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.clazz.ClassPath;
import com.nhncorp.lucy.bloc.core.clazz.ClassUtils;
import com.nhncorp.lucy.bloc.core.clazz.ModuleClassLoaderFactory;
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

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSystemModuleScanner implements ModuleScanner {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Each child directory of this one is treated as one module.
     */
    private final Path rootDir;
    /**
     * Turns the URLs assembled for a module into its class loader.
     */
    private final ModuleClassLoaderFactory classLoaderFactory;

    public FileSystemModuleScanner(Path rootDir, ModuleClassLoaderFactory classLoaderFactory) {
        this.rootDir = rootDir;
        this.classLoaderFactory = classLoaderFactory;
    }

    /**
     * Plain files in the root are skipped; the result follows the directory stream's order, which
     * is not sorted. Any Throwable, including a BlocException from one module, is wrapped with the
     * root path.
     */
    public List<ModuleInfo> scan() throws BlocException {
        List<ModuleInfo> moduleInfos = new ArrayList<ModuleInfo>();
        DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
           public boolean accept(Path entry) throws IOException {
               return Files.isDirectory(entry);
           } 
        };
        logger.debug("Scan for modules from {}", rootDir);
        
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(rootDir, filter)) {
            for (Path moduleRoot : stream) {
                ModuleInfo moduleInfo = scanModule(moduleRoot);
                moduleInfos.add(moduleInfo);
            }
        } catch (Throwable e) {
            throw new BlocException("Execption while scanning modules. repository: " + rootDir, e);
        }
        
        return moduleInfos;
    }

    /**
     * A missing module.properties leaves the configuration empty, while an unreadable one fails
     * the module.
     */
    private ModuleInfo scanModule(Path moduleRoot) throws BlocException {
        ModuleNameParser nameParser = new ModuleNameParser(moduleRoot.getFileName().toString());
        String moduleName = nameParser.getName();
        String moduleVersion = nameParser.getVersion();
        logger.debug("Found module {} version {} at {}", new Object[] {moduleName, moduleVersion, moduleRoot});
        
        Path properties = moduleRoot.resolve("module.properties");
        Configuration rawConfig = new Configuration();
        if (Files.exists(properties)){ 
            try {
                rawConfig.fromPropertiesFile(properties);
            } catch (IOException e) {
                throw new BlocException("Fail to read module.properties file", e);
            }
        }

        ModuleConfiguration moduleConfig = new ModuleConfiguration(rawConfig);
        ClassLoader classLoader = createModuleClassLoader(moduleRoot, moduleConfig);
        
        // The module's loader is the context class loader while its components are created, so
        // lookups through the context loader see the module's class path; the previous loader is
        // restored in finally even when a step throws.
        Thread thread = Thread.currentThread();
        ClassLoader backup = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoader);
        try {
            // The servlet context and component factory come first because the listener notifier
            // and interceptor registry are built from them, and the warm-up handler needs the
            // scanned resources.
            ModuleServletContext servletContext = new ModuleServletContext(classLoader, moduleConfig.getContextInitialParams());
            ComponentFactory componentFactory = createComponentFactory(moduleConfig, classLoader, servletContext);
            ServletContextListenerNotifier listenerNotifier = ServletContextListenerNotifier.of(moduleConfig, componentFactory, servletContext);
            InterceptorStackRegistry interceptorStackRegistry = new InterceptorStackRegistryFactory(componentFactory, moduleConfig).create();
            Map<String, ResourceInfo> resourceInfoMap = new ResourceScanner(moduleName, "", classLoader).scanResources();
            WarmUpHandler warmUpHandler = WarmUpHandler.of(moduleName, moduleConfig.getWarmUps(), resourceInfoMap);
            
            return ModuleInfo.of(moduleName, moduleVersion, moduleConfig, resourceInfoMap, classLoader, componentFactory, interceptorStackRegistry, warmUpHandler, listenerNotifier);
        } finally {
            thread.setContextClassLoader(backup);
        }
    }

    /**
     * Entries go in a fixed order: directories from the configured class path order, then the
     * classes directory, the jars under lib, then external resources as given; an IOException
     * while resolving them becomes a BlocException.
     */
    private ClassLoader createModuleClassLoader(Path moduleRoot, ModuleConfiguration moduleConfig) {
        ClassPath classPath = new ClassPath();
        try {
            // Add directories according to class path order
            List<String> dirs = moduleConfig.getClassPathOrder();
            for (String dir : dirs) {
                Path path = moduleRoot.resolve(dir);
                classPath.add(path);
            }
            
            // Add the module's classes directory and lib jars
            classPath.add(moduleRoot.resolve("classes"));
            classPath.addLibDir(moduleRoot.resolve("lib"));
            
            // Add external resources 
            for (String external : moduleConfig.getExternalResources()) {
                classPath.add(external);
            }
        } catch (IOException e) {
            throw new BlocException("Fail to resolve class path", e);
        }
        
        // Guarded so the class path string is only built when debug logging is on.
        if (logger.isDebugEnabled()) {
            logger.debug("ClassPath: " + classPath.getClassPathForJvmOption()); 
        }
        return classLoaderFactory.createClassLoader(classPath.getClassPathURLs());
        
    }

    /**
     * Falls back to DefaultComponentFactory unless the configuration names an object factory
     * class, which is instantiated through the module's loader with the configured properties.
     */
    private ComponentFactory createComponentFactory(ModuleConfiguration config, ClassLoader classLoader, ServletContext servletContext) {
        String objectFactoryClassName = config.getObjectFactory();
        if (objectFactoryClassName == null) {
            return new DefaultComponentFactory(classLoader);
        }

        try {
            Object objectFactory = ClassUtils.newInstance(objectFactoryClassName, config.getObjectFactoryProperties(), classLoader);
            // A ComponentFactory is used directly, a plain ObjectFactory is wrapped in an
            // ObjectFactoryAdapter with the loader and servlet context, and any other class is
            // rejected.
            if (objectFactory instanceof ComponentFactory) {
                return (ComponentFactory) objectFactory;
            } else if (objectFactory instanceof ObjectFactory) {
                ObjectFactory wrapped = (ObjectFactory) objectFactory;
                return new ObjectFactoryAdapter(wrapped, classLoader, servletContext);
            } else {
                throw new BlocException(objectFactoryClassName + " is not an ObjectFactory nor a ComponentFactory");
            }
        } catch (Exception e) {
            // Every failure, including the rejection above, is wrapped again with the configured
            // class name.
            throw new BlocException("Failed to create object factory: " + objectFactoryClassName, e);
        }
    }
}
