package com.nhncorp.lucy.bloc.core.clazz;

import com.nhncorp.lucy.bloc.core.BlocException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This is a abstraction for java -cp option
 */
public class ClassPath {
    /**
     * Real paths of library directories already handled, plus every subdirectory visited while
     * walking; both addLibDir and addLibDirAddedAsterisk consult it, so a directory registered by
     * one is ignored by the other.
     */
    private final Set<Path> libDirectories = new HashSet<Path>();
    /**
     * Explicit entries in insertion order, which is their order in the -cp string and in the URL
     * array.
     */
    private final List<Path> classPaths = new ArrayList<Path>();
    private final List<String> libDirAddedAsterisk = new ArrayList<String>();

    /**
     * add given path to classpath
     * @param path
     * @throws IOException 
     */
    public void add(Path path) throws IOException {
        // Resolving first makes two spellings of the same file, such as a relative path and a
        // symlink, collapse to one entry; toRealPath also throws for a path that does not exist.
        Path realPath = path.toRealPath();

        if (classPaths.contains(realPath)) {
            return;
        }
        
        if (Files.notExists(realPath)) {
            throw new NoSuchFileException(path.toString());
        }
        
        // A file is accepted only if its name ends in ".jar", so a class file or a zip is
        // rejected.
        if (!Files.isDirectory(realPath) 
                && !realPath.getFileName().toString().endsWith(".jar")) {
            throw new IllegalArgumentException(
                    "Given path is not a directory nor a jar file: " + path);
        }
        
        classPaths.add(realPath);
    }

    /**
     * add given path to classpath
     * @param cp
     * @throws IOException 
     */
    public void add(String cp) throws IOException {
        Path path = Paths.get(cp);
        add(path);
    }

    /**
     * add the given library directory to class path as "libDir/*"
     * @param libDir
     * @throws IOException 
     */
    public void addLibDirAddedAsterisk(String libDir) throws IOException {
        Path path = Paths.get(libDir).toRealPath();
        
        if (libDirectories.contains(path)) {
            return;
        }
        
        libDirectories.add(path);
        
        if (Files.notExists(path)) {
            throw new IllegalArgumentException(path + " does not exists");
        }
        
        libDirAddedAsterisk.add(path.toString() + "/*");
    }

    /**
     * add all jar files in the given libDirectory to class path
     * @param libDir
     * @throws IOException 
     */
    public void addLibDir(String libDir) throws IOException {
        Path path = Paths.get(libDir);
        addLibDir(path);
    }

    /**
     * add all jar files in the given libDirectory to class path
     * @param path
     * @throws IOException 
     */
    public void addLibDir(Path path) throws IOException {
        path = path.toRealPath();
        if (libDirectories.contains(path)) {
            return;
        }
        
        if (Files.notExists(path)) {
            throw new IllegalArgumentException(path + " does not exists");
        }
        
        EnumSet<FileVisitOption> opts = EnumSet.of(FileVisitOption.FOLLOW_LINKS);
        // Walks with no depth limit and follows symbolic links; each jar at any depth is appended
        // in the order the walk meets it.
        Files.walkFileTree(path, opts, Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // A directory already recorded, by this walk or an earlier call, is skipped
                // together with its whole subtree.
                if (libDirectories.contains(dir)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                
                libDirectories.add(dir);
                
                return FileVisitResult.CONTINUE;
            }
            
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Visited paths are not turned into real paths, so a jar reached through a link is
                // added under the linked path.
                if (file.getFileName().toString().endsWith(".jar") && !classPaths.contains(file)) {
                    classPaths.add(file);
                }
                
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * classpath string that can be used for java -cp option
     * e.g.) .:../../hello.jar
     * @return
     */
    public String getClassPathForJvmOptionAddedAsterisk() {
        StringBuilder sb = new StringBuilder(getClassPathForJvmOption());
        
        Iterator<String> elem = libDirAddedAsterisk.iterator();
        if (libDirAddedAsterisk.isEmpty()) {
            return sb.toString();
        }
        else if (sb.length() > 0) {
            sb.append(System.getProperty("path.separator"));
        }
        
        // Appends an entry, then a separator only if another follows; next() can be called at once
        // because the empty case returned above.
        while (true) {
            sb.append(elem.next());
            if (elem.hasNext()) {
                sb.append(System.getProperty("path.separator"));
            } else {
                break;
            }
        }
        
        return sb.toString();
    }

    /**
     * classpath string that can be used for java -cp option
     * e.g.) .:../../hello.jar
     * @return
     */
    public String getClassPathForJvmOption() {
        // An empty classpath yields the empty string rather than a lone separator.
        if (classPaths.isEmpty()) {
            return "";
        }
        
        StringBuilder sb = new StringBuilder();
        Iterator<Path> elem = classPaths.iterator();
        while (true) {
            sb.append(elem.next());
            if (elem.hasNext()) {
                sb.append(System.getProperty("path.separator"));
            } else {
                break;
            }
        }
        
        return sb.toString();
    }

    /**
     * Converts each entry in order. Path.toUri ends an existing directory's URI with a slash,
     * which URLClassLoader uses to treat the entry as a directory rather than a jar. A conversion
     * failure is rethrown as BlocException.
     */
    public URL[] getClassPathURLs() {
        URL[] result = new URL[classPaths.size()];
        
        int i = 0;
        for (Path path : classPaths) {
            try {
                result[i++] = path.toUri().toURL();
            } catch (MalformedURLException e) {
                throw new BlocException("Fail to convert Path to URL: " + path, e);
            }
        }
        
        return result;
    }
}
