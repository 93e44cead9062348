/*
 * Boots and shuts down the BLOC runtime; subclasses supply the configuration source and the module
 * scanner. start() runs a fixed order: load configuration, discover protocol providers through
 * ServiceLoader, keep only the configured ones, and scan modules. It then builds the monitor and
 * the shared request processor, initializes and warms up the modules, and creates one protocol
 * handler per provider. Finally it starts the monitor and handlers, and the embedded web server if
 * enabled. Handlers, modules, monitor and web server are kept in fields so that a failed start,
 * and later stop(), can release whatever was created.
 */
package com.nhncorp.lucy.bloc.core;

import com.nhncorp.lucy.bloc.core.conf.Configuration;
import com.nhncorp.lucy.bloc.core.conf.ContainerConfiguration;
import com.nhncorp.lucy.bloc.core.conf.MonitoringConfiguration;
import com.nhncorp.lucy.bloc.core.conf.WebConfiguration;
import com.nhncorp.lucy.bloc.core.module.ModuleInfo;
import com.nhncorp.lucy.bloc.core.module.scan.ModuleScanner;
import com.nhncorp.lucy.bloc.core.monitor.BasicMonitor;
import com.nhncorp.lucy.bloc.core.monitor.Monitor;
import com.nhncorp.lucy.bloc.core.processor.ContainerRequestProcessor;
import com.nhncorp.lucy.bloc.core.processor.RequestProcessorFactory;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolHandler;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolProvider;
import com.nhncorp.lucy.bloc.core.web.EmbededNettyWebServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Container {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Filled during start() and null until handlers are generated; the failure path in start()
     * checks for that.
     */
    private List<ProtocolHandler> protocolHandlers;

    private List<ModuleInfo> modules;

    /**
     * Built once in start() and handed to module warm-up, to every protocol handler generated from
     * a provider, and to subclasses.
     */
    protected ContainerRequestProcessor processor;

    private Monitor monitor;

    /**
     * Set only when the web configuration is enabled and null otherwise, which is why both
     * shutdown paths check it.
     */
    private EmbededNettyWebServer web;

    /**
     * Represents its configuration from specific system for bloc's own
     * configuration.
     * 
     * @return configuration
     * @throws BlocException
     */
    protected abstract Configuration loadConfiguration();

    /**
     * Get the scanner for modules. Container can customize this method if needed.
     * 
     * @param protocolProviders configured protocol providers by protocol name
     * @return module scanner
     */
    protected abstract ModuleScanner getModuleScanner(Map<String, ProtocolProvider> protocolProviders);

    /**
     * This method starts bloc container. It scans modules, generate and initialize
     * protocol handlers.<br/>
     * This is only called once per process. This method should be called by UI
     * container like container-jetty or by users.
     * 
     * @throws BlocException
     */
    public void start() throws BlocException {
        try {
            logger.info("Starting BLOC...");

            logger.info("Load configuration...");
            Configuration config = loadConfiguration();
            // Wraps the raw configuration so protocols, monitoring and web settings can be read
            // from it.
            ContainerConfiguration blocConfig = new ContainerConfiguration(config);

            logger.info("Scan protocol providers...");
            Map<String, ProtocolProvider> providerMap = scanProtocolProviders();
            logProtocolProviders(providerMap);

            // Only providers named in the configuration go forward; an unknown name or an empty
            // selection aborts start with BlocException.
            Map<String, ProtocolProvider> configuredProtocolMap = filterProtocolProviders(providerMap,
                blocConfig.getProtocols());

            logger.info("Scan modules...");
            ModuleScanner moduleScanner = getModuleScanner(configuredProtocolMap);
            modules = moduleScanner.scan();
            logModuleInfos(modules);

            logger.info("Create monitor...");
            monitor = getMonitor(blocConfig.getMonitoringConfiguration());

            logger.info("Create request processor");
            // The processor takes the monitor and the scanned modules, so it must come after both.
            processor = createRequestProcessor(monitor, modules, blocConfig);

            logger.info("Initialize modules...");
            initializeModules();

            logger.info("Warm up modules...");
            // Warm-up runs after every module is initialized, with the processor fully built, and
            // before any protocol handler is generated or started.
            warmUpModules(processor);

            logger.info("Generate protocolHandlers...");
            protocolHandlers = generateProtocolHandlers(config, configuredProtocolMap, processor, modules);

            // 여기서 Monitor 시작
            logger.info("Start monitor...");
            // The monitor receives the final module and handler lists, so this must follow handler
            // generation and precede handler start.
            monitor.initialize(modules, protocolHandlers);
            monitor.start();

            logger.info("Start protocolHandlers...");
            startProtocolHandlers();

            if (blocConfig.getWebConfiguration().isEnabled()) {
                logger.info("Start embeded web server...");
                web = createEmbededWebServer(blocConfig.getWebConfiguration(), processor, modules, protocolHandlers);
                web.start();
            }

            logger.info("BLOC is running now.");
        } catch (Throwable t) {
            logger.error("Fail to start BLOC", t);

            if (protocolHandlers != null) {
                stopProtocolHandlers();
            }

            if (modules != null) {
                stopModules();
            }

            if (monitor != null) {
                monitor.stop();
            }

            if (web != null)
                web.stop();

            // A BlocException passes through unchanged; anything else is wrapped with the startup
            // message.
            if (t instanceof BlocException) {
                throw (BlocException) t;
            } else {
                throw new BlocException("Fail to start BLOC", t);
            }
        }
    }

    /**
     * Example: configured protocols ["a"] with discovered providers {a, b} give {a}, while ["c"]
     * throws "No protocol provider for: c". A name listed twice yields one entry.
     */
    private Map<String, ProtocolProvider> filterProtocolProviders(Map<String, ProtocolProvider> protocolProviders,
            List<String> protocols) throws BlocException {
        Map<String, ProtocolProvider> configured = new HashMap<String, ProtocolProvider>();

        for (String protocol : protocols) {
            if (protocolProviders.containsKey(protocol) == false) {
                throw new BlocException("No protocol provider for: " + protocol);
            }
            configured.put(protocol, protocolProviders.get(protocol));
        }

        verifyProtocolProviders(configured);

        return configured;
    }

    /**
     * Subclasses may override this check; the default rejects an empty selection, which happens
     * when the configured protocol list is empty.
     */
    protected void verifyProtocolProviders(Map<String, ProtocolProvider> configured) {
        if (configured.isEmpty()) {
            throw new BlocException("No protocol is configured");
        }
    }

    /**
     * Keyed by protocol name; if two providers report the same name, the one ServiceLoader yields
     * later replaces the earlier.
     */
    private Map<String, ProtocolProvider> scanProtocolProviders() {
        ServiceLoader<ProtocolProvider> loader = ServiceLoader.load(ProtocolProvider.class);

        Map<String, ProtocolProvider> providerMap = new HashMap<String, ProtocolProvider>();
        for (ProtocolProvider provider : loader) {
            providerMap.put(provider.getProtocolName(), provider);
        }

        return providerMap;
    }

    private List<ProtocolHandler> generateProtocolHandlers(Configuration conf,
            Map<String, ProtocolProvider> protocolProviderMap, ContainerRequestProcessor processor,
            List<ModuleInfo> modules) throws BlocException {
        List<ProtocolHandler> servers = new ArrayList<ProtocolHandler>();

        // One handler per configured provider, in HashMap iteration order, so handler order need
        // not follow the configuration order.
        for (ProtocolProvider provider : protocolProviderMap.values()) {
            logger.info("Generating handler for protocol: " + provider.getProtocolName());
            ProtocolHandler server = provider.generateProtocolHandler(conf, processor, modules);
            servers.add(server);
        }

        return servers;
    }

    /**
     * Stops at the first handler that fails and rethrows, leaving later handlers unstarted; the
     * catch in start() then stops the ones already running.
     */
    private void startProtocolHandlers() throws Throwable {
        for (ProtocolHandler handler : this.protocolHandlers) {
            try {
                handler.start();
            } catch (Throwable t) {
                logger.error("Fail to start protocol handler: " + handler, t);
                throw t;
            }
        }
    }

    private void stopProtocolHandlers() {
        for (ProtocolHandler handler : this.protocolHandlers) {
            // Only running handlers are stopped, so this also fits a partial start; each failure
            // is logged and the loop moves on.
            if (handler.isRunning()) {
                try {
                    handler.stop();
                } catch (Throwable t) {
                    logger.error("Fail to stop protocol handler: " + handler, t);
                }
            }
        }
    }

    /**
     * Every module is closed even if an earlier close fails; failures are only logged.
     */
    private void stopModules() {
        for (ModuleInfo module : this.modules) {
            try {
                module.close();
            } catch (Throwable t) {
                logger.warn("Fail to stop module: " + module, t);
            }
        }
    }

    /**
     * This method stops protocol adaptors and clean up all resources generated in
     * prior phases.<br/>
     * This should only be called once per process. This method should be called
     * only after start() method is called.<br/>
     * This method should be called by container like container-jetty or by users.
     */
    public void stop() {
        // Handlers stop before modules close, then the web server and monitor stop; each failure
        // is logged rather than thrown so the later steps still run.
        stopProtocolHandlers();
        stopModules();

        try {
            if (web != null) {
                web.stop();
            }
        } catch (Throwable t) {
            logger.warn("Fail to stop embeded web server", t);
        }

        try {
            monitor.stop();
        } catch (Throwable t) {
            logger.warn("Fail to stop monitor: " + monitor, t);
        }
    }

    /**
     * Override point for another monitor; the default builds a BasicMonitor from the monitoring
     * settings.
     */
    protected Monitor getMonitor(MonitoringConfiguration conf) {
        return new BasicMonitor(conf);
    }

    private void logModuleInfos(List<ModuleInfo> moduleInfos) {
        logger.info("Found modules: ");
        for (ModuleInfo module : moduleInfos) {
            logger.info("  - " + module);
        }
    }

    private void logProtocolProviders(Map<String, ProtocolProvider> protocolProviders) {
        logger.info("Found " + protocolProviders.size() + " protocol providers");
        for (String protocolName : protocolProviders.keySet()) {
            logger.info("  - " + protocolName);
        }
    }

    /**
     * Delegates to RequestProcessorFactory, passing it the monitor, the modules and the container
     * configuration.
     */
    private ContainerRequestProcessor createRequestProcessor(Monitor monitor, List<ModuleInfo> modules,
            ContainerConfiguration containerConfig) {
        return new RequestProcessorFactory(monitor, modules, containerConfig).build();
    }

    private void initializeModules() {
        // Runs in module list order; an exception ends the loop and fails start(), which then
        // closes every module.
        for (ModuleInfo module : this.modules) {
            module.initialize();
        }
    }

    private void warmUpModules(ContainerRequestProcessor processor) {
        for (ModuleInfo module : this.modules) {
            module.warmUp(processor);
        }
    }

    /**
     * The server is built from the web settings and the protocol handler list.
     */
    private EmbededNettyWebServer createEmbededWebServer(WebConfiguration conf,
            ContainerRequestProcessor requestProcessor, List<ModuleInfo> modules,
            List<ProtocolHandler> protocolHandlers) {
        return new EmbededNettyWebServer(conf, protocolHandlers);
    }
}
