/*
 * Builds a Container for tests around a single module package. The static factories work out a
 * module name and a Configuration. The overridden hooks then feed that configuration to the
 * container, skip the protocol provider checks, install a TestMonitor that does nothing, and hand
 * scanning to a TestModuleScanner bound to the same name, package and configuration. getProcessor
 * exposes the inherited request processor, so a test can dispatch requests to it directly.
 */
package com.nhncorp.lucy.bloc.core.test;

import com.nhncorp.lucy.bloc.core.Container;
import com.nhncorp.lucy.bloc.core.conf.Configuration;
import com.nhncorp.lucy.bloc.core.conf.MonitoringConfiguration;
import com.nhncorp.lucy.bloc.core.module.scan.ModuleScanner;
import com.nhncorp.lucy.bloc.core.monitor.Monitor;
import com.nhncorp.lucy.bloc.core.processor.ContainerRequestProcessor;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolProvider;

import java.nio.file.Paths;
import java.util.Map;

public class TestContainer extends Container {
    
    private final String moduleName;
    private final String modulePackage;
    private final Configuration configuration;
    
    /**
     * The module name is the last dot-separated segment, so "com.example.order" gives "order", and
     * the configuration is then read from module.properties.
     */
    public static TestContainer of(String modulePackage) {
        String[] tokens = modulePackage.split("\\.");
        String moduleName = tokens[tokens.length - 1];
        return of(moduleName, modulePackage);
    }
    
    public static TestContainer of(String modulePackage, Configuration config) {
        String[] tokens = modulePackage.split("\\.");
        String moduleName = tokens[tokens.length - 1];
        return new TestContainer(moduleName, modulePackage, config);
    }

    /**
     * Reads module.properties from the JVM working directory. Any failure, a missing file
     * included, is swallowed, and the container then runs on the empty Configuration.
     */
    public static TestContainer of(String moduleName, String packagePath) {
        Configuration configuration = new Configuration();
        try {
            configuration.fromPropertiesFile(Paths.get(System.getProperty("user.dir")).resolve("module.properties"));
        } catch (Exception e) {
            // do nothing
        }
        return new TestContainer(moduleName, packagePath, configuration);
    }

    public static TestContainer of(String moduleName, String packagePath, Configuration configuration) {
        return new TestContainer(moduleName, packagePath, configuration);
    }

    private TestContainer(String moduleName, String modulePackage, Configuration configuration) {
        this.moduleName = moduleName;
        this.modulePackage = modulePackage;
        this.configuration = configuration;
    }
    
    @Override
    protected Configuration loadConfiguration() {
        return configuration;
    }

    /**
     * Overridden so that the configured protocol providers are not verified.
     */
    @Override
    protected void verifyProtocolProviders(Map<String, ProtocolProvider> configured) {
        // do nothing
    }

    @Override
    protected Monitor getMonitor(MonitoringConfiguration conf) {
        return new TestMonitor();
    }

    @Override
    protected ModuleScanner getModuleScanner(Map<String, ProtocolProvider> protocolMap) {
       return new TestModuleScanner(moduleName, modulePackage, configuration);
    }
    
    public ContainerRequestProcessor getProcessor() {
        return this.processor;
    }
}
