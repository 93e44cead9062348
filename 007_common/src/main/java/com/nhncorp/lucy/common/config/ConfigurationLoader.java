package com.nhncorp.lucy.common.config;

import com.nhncorp.lucy.common.ServletContextAware;
import com.nhncorp.lucy.common.config.model.DataHandlerInfo;
import com.nhncorp.lucy.common.config.model.ObjectWatcherInfo;
import com.nhncorp.lucy.common.data.DataHandlerException;
import com.nhncorp.lucy.common.data.DataHandlerFactory;
import com.nhncorp.lucy.common.loader.LoaderException;
import com.nhncorp.lucy.common.message.MessageUtil;
import com.nhncorp.lucy.common.plugin.PlugInLoader;
import com.nhncorp.lucy.common.reload.ObjectWatcher;
import com.nhncorp.lucy.common.reload.WatchedObject;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * <pre>
 * ConfigurationLoader
 * 
 * Loads up configuration from the CP. 
 * Helps reloading and destroys up the configuration object.
 * </pre>
 * 
 * 
 * 
 * 
 */
public class ConfigurationLoader implements ServletContextAware{

    /** Logging module for this loader. */
    final private Log log = LogFactory.getLog(ConfigurationLoader.class);

    /** Location of the lucy configuration file. */
    private String location;

    /** Lists of all pre configuration aware objects. */
    private List<ConfigurationAware> preAwares = new LinkedList<ConfigurationAware>();

    /** Lists of all post configuration aware objects. */
    private List<ConfigurationAware> postAwares = new LinkedList<ConfigurationAware>();

    /** Configuration object used by ConfigurationLoader. */
    private Configuration configuration;

    /** List of included file locations. */
    private String[] includes;

    /** Plug-In loader for this configuration loader. */
    private PlugInLoader plugInLoader = new PlugInLoader();

    /** Object watcher for this loader. */
    private ObjectWatcher objectWatcher;
    
    /** The web application servlet context object. */
    private ServletContext context;

    /**
     * Returns this loader's configuration object.
     * 
     * @return Configuration object.
     */
    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Initializes loader with a locations of the configuration file and 
     * additional included files.
     * 
     * @param location Location of the Lucy configuration.
     * @param includes Location of lucy configuration additional includes.
     * @throws LoaderException Throws an exception if loading process fails.
     */
    public void initialize(String location, String... includes) throws LoaderException {
        this.location = location;
        this.includes = includes;

        // The first load runs before the watcher is started, so a failing load throws from here
        // and no watcher is created.
        loading();

        ObjectWatcherInfo objectWatcherInfo = configuration.getObjectWatcherInfo();
        // The watcher is set up from the first configuration only. Later calls to loading do not
        // start or stop it.
        if (objectWatcherInfo.isUse()) {
            this.objectWatcher = new ObjectWatcher(this, objectWatcherInfo.getPeriod(), objectWatcherInfo.getDelay());
            this.objectWatcher.start();
        }
    }

    /**
     * Loads or reloads up resources and plug-ins descripted on the configuration file.
     * 
     * @throws LoaderException Unexpected exception.
     */
    public void loading() throws LoaderException {

        log.debug(" -------------------------------- ");
        log.debug(" loading " + this.location + " with loader " + Thread.currentThread().getContextClassLoader());
        log.debug(" -------------------------------- ");

        // refreshes this object. The new configuration is built first, so a failing load leaves
        // the previous configuration, its plug-ins and the watched entries in place.
        Configuration newConfiguration = new Configuration();
        newConfiguration.setLocation(this.location);
        newConfiguration.setIncludes(this.includes);
        newConfiguration.initialize();

        // A reload drops the previous state only now; see reset.
        if (this.configuration != null) {
            reset();
        }
        // Entries from a previous load are dropped once the new configuration is built.
        WatchedObject.getInstance().clear();
        this.configuration = newConfiguration;

        log.info(MessageUtil.getMessage("lucy.messages.config.initialze.begin"));

        ObjectWatcherInfo objectWatcherInfo = configuration.getObjectWatcherInfo();
        // Activation follows the use flag of the configuration just loaded.
        WatchedObject.getInstance().setActive(objectWatcherInfo.isUse());

        for (DataHandlerInfo handlerInfo : configuration.getDataHandlerInfos()) {
            try {
                // A handler that fails to initialize is logged and skipped. The other handlers and
                // the rest of the load go on.
                DataHandlerFactory.init(handlerInfo);
            } catch (DataHandlerException ex) {
                log.warn("failed to initialize data handler " + handlerInfo, ex);
            }
        }

        // Order matters: pre-aware objects see the root before plug-ins are initialized, and
        // post-aware objects see it after.
        buildPreConfigurationAware();

        // The servlet context is whatever setServletContext last set. It is null if that was never
        // called.
        plugInLoader.initialize(configuration.getPlugInInfos(), configuration.getRoot(), context);

        buildPostConfigurationAware();

        log.info(MessageUtil.getMessage("lucy.messages.config.initialze.end"));
    }

    /**
     * Registers a configuration aware object to this loader.
     * 
     * @param configAware A configuration aware implementation.
     */
    public void addConfigurationAware(ConfigurationAware configAware) {
        // Adds to the same list as addPostConfigurationAware.
        postAwares.add(configAware);
    }

    /**
     * Registers a pre configuration aware object to this loader.
     * 
     * @param configAware A configuration aware implementation.
     */
    public void addPreConfigurationAware(ConfigurationAware configAware) {
        preAwares.add(configAware);
    }

    /**
     * Registers a post configuration aware object to this loader.
     * 
     * @param configAware A configuration aware implementation.
     */
    public void addPostConfigurationAware(ConfigurationAware configAware) {
        postAwares.add(configAware);
    }

    /**
     * Clears all registered objects from this loader.
     */
    public void reset() {
        // Registered aware objects are dropped, so they must register again before the next
        // loading. getConfiguration returns null until then. The object watcher is left running.
        plugInLoader.destroy();

        preAwares.clear();
        postAwares.clear();

        configuration = null;
    }

    public void destroy() {
        if (this.objectWatcher != null) {
            // The watcher is stopped before reset clears the loader's state.
            this.objectWatcher.cancel();
            this.objectWatcher = null;
        }
        reset();
    }

    /**
     * Build loaded configuration object pre configuration aware objects.
     */
    private void buildPreConfigurationAware() {
        Element rootElement = configuration.getRoot();
        // All aware objects receive the same root element of the current configuration.
        for (ConfigurationAware configAware : preAwares) {
            configAware.build(rootElement);
        }
    }

    /**
     * Build loaded configuration object post configuration aware objects.
     */
    private void buildPostConfigurationAware() {
        Element rootElement = configuration.getRoot();
        for (ConfigurationAware configAware : postAwares) {
            configAware.build(rootElement);
        }
    }

    public void setServletContext(ServletContext context) {
        this.context = context;
    }
}
