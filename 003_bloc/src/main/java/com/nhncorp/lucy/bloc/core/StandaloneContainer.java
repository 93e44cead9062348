/*
 * Runs a container from two settings: one configuration file, read first and then overlaid with
 * system properties, and a directory on disk that is scanned for modules. The two overrides give
 * the Container base class its configuration and its module scanner. main builds an instance from
 * two command-line arguments, starts it, and then registers a JVM shutdown hook that stops it.
 */
package com.nhncorp.lucy.bloc.core;

import com.nhncorp.lucy.bloc.core.clazz.ModuleClassLoaderFactory;
import com.nhncorp.lucy.bloc.core.conf.Configuration;
import com.nhncorp.lucy.bloc.core.module.scan.FileSystemModuleScanner;
import com.nhncorp.lucy.bloc.core.module.scan.ModuleScanner;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolProvider;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Runs the container from a configuration file (properties, or XML by a ".xml" suffix) over a
 * module repository, where each directory {@code <name>[-<version>]} holds {@code classes/},
 * {@code lib/} and an optional {@code module.properties}. System properties override the file.
 */
public class StandaloneContainer extends Container {
    private final String configurationFile;
    private final Path repository;

    public StandaloneContainer(String configurationFile, Path repository) {
        this.configurationFile = configurationFile;
        this.repository = repository;
    }

    @Override
    protected Configuration loadConfiguration() {
        Configuration config = new Configuration();
        try {
            config.fromFile(configurationFile);
        } catch (IOException e) {
            // An unreadable file stops startup with an unchecked BlocException, which keeps the
            // IOException as its cause.
            throw new BlocException("Fail to read configuration: " + configurationFile, e);
        }
        // Must follow fromFile: the override order stated in the class comment depends on this
        // sequence.
        config.fromSystemProperty();
        return config;
    }

    @Override
    protected ModuleScanner getModuleScanner(Map<String, ProtocolProvider> protocolProviders) {
        // One factory collects the managed packages of every protocol provider and is then handed
        // to the scanner together with the repository path.
        ModuleClassLoaderFactory classLoaderFactory = new ModuleClassLoaderFactory();
        for (ProtocolProvider provider : protocolProviders.values()) {
            classLoaderFactory.addManagedPackages(provider.getManagedPackageNames());
        }
        return new FileSystemModuleScanner(repository, classLoaderFactory);
    }

    public static void main(String[] args) {
        // Exactly two arguments are required; any other count prints usage and exits with status
        // 2.
        if (args.length != 2) {
            System.err.println("Usage: StandaloneContainer <configuration file> <module repository>");
            System.exit(2);
        }
        final StandaloneContainer container = new StandaloneContainer(args[0], Paths.get(args[1]));
        container.start();
        // The hook is added only after start returns, so if start throws, main ends here and no
        // stop hook is registered.
        Runtime.getRuntime().addShutdownHook(new Thread("bloc-shutdown") {
            @Override
            public void run() {
                container.stop();
            }
        });
    }
}
