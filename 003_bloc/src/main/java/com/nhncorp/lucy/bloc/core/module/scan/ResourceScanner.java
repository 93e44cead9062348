/*
 * Discovers a module's resources by walking the directories that the class loader maps to the root
 * package. Each file URL that is a directory is scanned recursively, and qualified class names are
 * built from the package path. Each .class file is loaded and passed to one ResourceInfoFactory,
 * whose accumulated map scanResources returns.
 */
package com.nhncorp.lucy.bloc.core.module.scan;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.clazz.ClassUtils;
import com.nhncorp.lucy.bloc.core.module.ResourceInfo;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceScanner {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    
    private final String rootPackage;
    
    private final ClassLoader classLoader;
    
    private final ResourceInfoFactory resourceFactory;
    
    public ResourceScanner(String moduleName, String rootPackage, ClassLoader classLoader) {
        this.rootPackage = rootPackage;
        this.classLoader = classLoader;
        
        this.resourceFactory = new ResourceInfoFactory(moduleName);
    }
    
    public Map<String, ResourceInfo> scanResources() throws BlocException {
        logger.debug("Scan resources from package {}", rootPackage);

        Enumeration<URL> roots;
        try {
            // Package com.a.b is looked up as com/a/b; several roots can come back, one per
            // classpath entry that holds it.
            roots = classLoader.getResources(rootPackage.replace('.', '/'));
        } catch (IOException e) {
            throw new BlocException("Fail to scan resources: " + rootPackage, e);
        }
        // An empty result is only logged, and the method then returns an empty map.
        if (!roots.hasMoreElements()) {
            logger.warn("Cannot find module root package: {}", rootPackage);
        }

        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            logger.debug("Found root package resource {}", root);
            // Jar entries and other non-file URLs are skipped, so only exploded directories are
            // scanned.
            if (!"file".equals(root.getProtocol())) {
                logger.debug("Skip non file system resource: {}", root);
                continue;
            }
            
            Path path;
            try {
                path = Paths.get(root.toURI());
            } catch (URISyntaxException e) {
                logger.warn("Fail to get path URI: {}", e);
                continue;
            }
            if (!Files.isDirectory(path)) {
                logger.debug("Skip non directory: {}", path);
                continue;
            }
            // Every root feeds the same factory, so a resource name found in two roots raises a
            // duplicate error.
            scanPath(path, rootPackage);
        }

        return resourceFactory.getResources();
    }

    private void scanPath(Path path, String packageName) throws BlocException {
        logger.debug("Scan for resources from {}", path);

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
            // Recursion extends packageName with each directory name, so classes in subpackages
            // get fully qualified names.
            for (Path entry : stream) {
                String entryName = entry.getFileName().toString();
                String qualifiedName = makeQualifiedEntryName(packageName, entryName);

                logger.trace("scanning {}...", entry);
                
                if (Files.isDirectory(entry)) {
                    scanPath(entry, qualifiedName);
                    continue;
                }

                if (entryName.endsWith(".class")) {
                    handleClassFile(entry, qualifiedName);
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            // I/O and class loading errors are wrapped in BlocException and end the whole scan.
            throw new BlocException("Execption while scanning resources", e);
        }
    }
    
    /**
     * qualifiedName still carries the .class suffix.
     */
    private void handleClassFile(Path path, String qualifiedName) throws ClassNotFoundException, BlocException, IOException {
        // "com.a.Foo$Bar.class" becomes "com.a.Foo$Bar", the binary name a class loader expects.
        String className = qualifiedName.substring(0, qualifiedName.length() - ".class".length());
        Class<?> clazz = ClassUtils.getClass(className, classLoader);
        // The returned ResourceInfo is not used; results are read from the factory afterwards.
        resourceFactory.add(clazz);
    }
    
    private String makeQualifiedEntryName(String packageName, String entryName) {
        // An empty root package yields the bare entry name, for example "Foo.class".
        return packageName.isEmpty() ? entryName : packageName + '.' + entryName;
    }
    
}
