package com.nhncorp.lucy.common.config;

import com.nhncorp.lucy.common.config.model.ApplicationInfo;
import com.nhncorp.lucy.common.config.model.DataHandlerInfo;
import com.nhncorp.lucy.common.config.model.ObjectWatcherInfo;
import com.nhncorp.lucy.common.config.model.PlugInInfo;
import com.nhncorp.lucy.common.config.model.PlugInInfos;
import com.nhncorp.lucy.common.loader.Loader;
import com.nhncorp.lucy.common.loader.LoaderException;
import com.nhncorp.lucy.common.reload.AbstractFileReloadable;
import com.nhncorp.lucy.common.util.ConvertUtil;
import com.nhncorp.lucy.common.util.ObjectNode;
import com.nhncorp.lucy.common.util.ResourceLoader;
import com.nhncorp.lucy.common.util.SchemaEntityResolver;
import com.nhncorp.lucy.common.util.XMLDOMUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;

/**
 * <pre>
 * Configuration
 *
 * This is a root level object which represents a lucy.xml file.
 * Use this object to get whole information from the loaded application configuration file(lucy.xml).
 * 
 * ex) get ApplicationInfo from the lucy.xml
 * applicationInfo.projectName          // from lucy:project/lucy:name
 * applicationInfo.projectDescription   // from lucy:project/lucy:description
 * applicationInfo.metaCharset          // from lucy:system/lucy:native/lucy:meta-charset
 * applicationInfo.nativeEncoding       // from lucy:system/lucy:native/lucy:encoding
 * applicationInfo.httpEncoding         // from lucy:system/lucy:http/lucy:encoding
 * applicationInfo.pageEncoding         // from lucy:system/lucy:page/lucy:encoding
 * applicationInfo.fileEncoding         // from lucy:system/lucy:file/lucy:encoding
 * applicationInfo.databaseColumnCase   // from lucy:system/lucy:database/@access				
 * </pre>
 * 
 */
public class Configuration extends AbstractFileReloadable implements Loader {

    /**
     * File name which contains schema locations.
     */
    public static final String SCHEMA_PROPS = "META-INF/schema/schema-descriptors.properties";

    /** A logger for this object. */
    Log log = LogFactory.getLog(Configuration.class);

    /** A logger for this object, for checking the logging level at run-time. */
    Logger logger = Logger.getLogger(Configuration.class.getName());

    /** List of data handler settings */
    private Map<String, DataHandlerInfo> dataHandlerInfos = new HashMap<String, DataHandlerInfo>();

    /** Object watcher setting */
    private ObjectWatcherInfo objectWatcherInfo = new ObjectWatcherInfo();

    /** List of plug-in settings */
    private PlugInInfos plugInInfos = new PlugInInfos();

    /** Location of the lucy configuration file */
    private String location;

    /** List of additional include files */
    private String[] includes;

    /**
     * XML DOM which represents the loaded xml data to this root configuration
     * object.
     */
    private Document document;

    /**
     * Creates an empty configuration object.
     */
    public Configuration() {
        super(false);
    }

    /**
     * Sets a location of configuration file which contains the settings.
     * 
     * @param location
     *            Location of the file.
     */
    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Gets a location of this configuration object.
     * 
     * @return A location of configuration file.
     */
    public String getLocation() {
        return location;
    }

    /**
     * Sets an additional include file in a array.
     * 
     * @param includes
     *            Additional include file names.
     */
    public void setIncludes(String[] includes) {
        this.includes = includes;
    }

    /**
     * Gets an additional include file in a array.
     * 
     * @return Included file.
     */
    public String[] getIncludes() {
        // Never null, so loadXML can loop over the includes without a check.
        return (includes == null) ? (new String[0]) : includes;
    }

    /**
     * Gets a data handler information from this object.
     * 
     * @return The data handler information for <b>default</b>.
     */
    public DataHandlerInfo getDataHandlerInfo() {
        // Data handlers without a name attribute are registered as "default". Returns null when no
        // such handler was configured.
        return dataHandlerInfos.get("default");
    }

    /**
     * Gets a list of data handler informations.
     * 
     * <p>
     * If you have multiple data-handlers in the configuration file, you can get
     * them with this method.
     * </p>
     * 
     * @return List of handler informations.
     */
    public List<DataHandlerInfo> getDataHandlerInfos() {
        // A copy in HashMap order, not file order. Changing it does not affect this object.
        return new ArrayList<DataHandlerInfo>(dataHandlerInfos.values());
    }

    /**
     * Gets an object watcher information from this object.
     * 
     * @return Object watcher information.
     */
    public ObjectWatcherInfo getObjectWatcherInfo() {
        return objectWatcherInfo;
    }

    /**
     * Gets plug-in informations from this object.
     * 
     * @return A collection of plug-in information.
     */
    public PlugInInfos getPlugInInfos() {
        return plugInInfos;
    }

    /**
     * Returns itself as an instance of {@link Element}.
     * 
     * @return This object as an element of the xml DOM.
     */
    public Element getRoot() {
        // Null until initialize has run.
        return document == null ? null : document.getDocumentElement();
    }

    /**
     * Initialize this object with default environments.
     * 
     * @throws LoaderException
     *             Throws an unexpected exception.
     */
    public void initialize() throws LoaderException {
        initialize(new Properties());
    }

    /**
     * Initialize this object with given environment properties.
     * 
     * @param urlMap
     *            Properties which containes url mappings.
     * @throws LoaderException
     *             Throws an unexpected exception.
     */
    public void initialize(Properties urlMap) throws LoaderException {
        ResourceLoader loader = new ResourceLoader();
        // The caller's properties are filled with the schema locations from every descriptor file
        // found, so the map passed in is changed.
        SchemaEntityResolver resolver = createResolver(loader, urlMap);
        Document document = loadXML(getLocation(), loader, resolver,
                getIncludes());
        ObjectNode<String> configuration = ConvertUtil.convert(document
                .getDocumentElement(), '/');
        // The level check avoids building the string of the whole tree when FINEST is off.
        if (logger.isLoggable(Level.FINEST)) {
            logger
                    .finest(" ---- [Configuration/initialize] " + configuration);
        }

        // The document is stored before the build steps, so getRoot returns it even if a later
        // step throws. buildApplication writes the static ApplicationInfo, which every
        // Configuration shares.
        this.document = document;
        buildApplication(configuration);
        buildDataHandler(configuration);
        buildObjectWatcher(configuration);
        buildPlugIn(configuration);
    }

    /**
     * Creates resolver which contains entity address of dtd or schema files to
     * validate the XML.
     * 
     * @param resourceLoader
     *            Resource loader to load the schema file.
     * @param urlMap
     *            Properties which containes schema locations.
     * @return instance of SchemaEntityResolver.
     * @throws LoaderException
     *             when any unexpected exception is occured.
     */
    private SchemaEntityResolver createResolver(ResourceLoader resourceLoader,
            Properties urlMap) throws LoaderException {
        try {
            // All descriptor files with this name on the class path are merged. For a key found in
            // more than one, the file loaded last wins.
            Enumeration<URL> urls = resourceLoader
                    .getUrls(Configuration.SCHEMA_PROPS);
            if (urls != null) {
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    InputStream in = url.openStream();
                    try {
                        urlMap.load(in);
                    } finally {
                        in.close();
                    }
                }// end of while()
            }// end of if()
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(" -- [Configuration/createResolver] " + urlMap);
            }
            return new SchemaEntityResolver(urlMap);
        } catch (Exception except) {
            // Any failure, including I/O on a descriptor, becomes a LoaderException.
            throw new LoaderException(except.toString(), except);
        }
    }

    public void destroy() throws LoaderException {
        // Clears the static ApplicationInfo, so this affects every reader of it, not only this
        // object.
        ApplicationInfo.reset();
        XMLDOMUtil.destroyDocument(this.document);
    }

    private void buildApplication(ObjectNode<String> configuration) {
        ApplicationInfo.setProjectName(configuration
                .evaluate("lucy:project/lucy:name"));
        ApplicationInfo.setProjectDescription(configuration
                .evaluate("lucy:project/lucy:description"));
        ApplicationInfo
                .setMetaCharset(configuration
                        .evaluate("lucy:system/lucy:native/lucy:meta-charset"));
        ObjectNode<String> locale = configuration
                .select("lucy:system/lucy:native/lucy:locale");
        // The locale is set only when the locale element is present.
        if (locale != null) {
            ApplicationInfo.setLocale(new Locale(locale
                    .evaluate("lucy:language"), locale.evaluate("lucy:country")));
        }
        ApplicationInfo.setNativeEncoding(configuration
                .evaluate("lucy:system/lucy:native/lucy:encoding"));
        ApplicationInfo.setHttpEncoding(configuration
                .evaluate("lucy:system/lucy:http/lucy:encoding"));
        ApplicationInfo.setPageEncoding(configuration
                .evaluate("lucy:system/lucy:page/lucy:encoding"));
        ApplicationInfo.setFileEncoding(configuration
                .evaluate("lucy:system/lucy:file/lucy:encoding"));
        ApplicationInfo.setDatabaseColumnCase(configuration
                .evaluate("lucy:system/lucy:database/@access"));

        if (logger.isLoggable(Level.FINE)) {
            logger.fine(" -- [Configuration/buildApplication] \n"
                    + ApplicationInfo.digest());
        }
    }

    private void buildPlugIn(ObjectNode<String> configuration) {
        String defaultPlugIn = configuration
                .evaluate("lucy:plug-ins/lucy:default-plug-in-ref/@name");
        // Only the stack named by default-plug-in-ref is loaded. Without it no plug-ins are
        // registered.
        if (StringUtils.isNotEmpty(defaultPlugIn)) {
            extractPlugIn(defaultPlugIn, configuration);
        } else {
            log.warn("lucy:default-plug-in-ref is not defined.");
        }
    }

    public boolean buildDataHandler(ObjectNode<String> configuration) {
        List<ObjectNode<String>> handlerNodes = configuration
                .selectAll("lucy:data-handler");
        for (ObjectNode<String> handlerNode : handlerNodes) {
            DataHandlerInfo info = new DataHandlerInfo();
            // Handlers without a name become "default". A later handler with a name already seen
            // replaces the earlier one in the map.
            String name = handlerNode.evaluate("@name", "default");
            info.setName(name);

            String location = handlerNode.evaluate("@location");
            if (StringUtils.isNotEmpty(location)) {
                info.setLocation(location);
            }

            String clazz = handlerNode.evaluate("@class");
            if (StringUtils.isNotEmpty(clazz)) {
                info.setType(clazz);
            }

            String readOnly = handlerNode.evaluate("@read-only");
            // Only "true", in any case, turns caching on. A missing attribute leaves it off.
            if (Boolean.valueOf(readOnly)) {
                info.setCached(true);
            }

            if (logger.isLoggable(Level.FINE)) {
                logger.fine(" -- [Configuration/buildDataHandler] " + info);
            }

            dataHandlerInfos.put(name, info);
        }

        // Always returns true.
        return true;
    }

    public void buildObjectWatcher(ObjectNode<String> configuration) {
        ObjectNode<String> watcher = configuration
                .select("lucy:object-watcher");
        if (watcher != null) {
            String period = watcher.evaluate("@period");
            String delay = watcher.evaluate("@delay");
            String use = watcher.evaluate("@use");

            // Missing or empty attributes keep the defaults of ObjectWatcherInfo. A non-numeric
            // period or delay throws NumberFormatException out of initialize.
            if (StringUtils.isNotEmpty(period)) {
                objectWatcherInfo.setPeriod(Long.parseLong(period));
            }
            if (StringUtils.isNotEmpty(delay)) {
                objectWatcherInfo.setDelay(Long.parseLong(delay));
            }
            if (StringUtils.isNotEmpty(use)) {
                // Any text other than "true", in any case, turns the watcher off.
                objectWatcherInfo.setUse(Boolean.valueOf(use));
            }

            if (logger.isLoggable(Level.FINE)) {
                logger.fine(" -- [Configuration/buildObjectWatcher] "
                        + objectWatcherInfo);
            }
        }
    }

    public boolean load() {
        // Always reports success.
        return true;
    }

    private void extractPlugIn(String plugInStack,
            ObjectNode<String> configuration) {
        ObjectNode<String> plugInStackNode = configuration
                .select("lucy:plug-ins/lucy:plug-in-stack[@name='" + plugInStack
                        + "']");
        // A stack name with no matching stack yields nothing and is skipped without a message.
        if (plugInStackNode != null) {
            List<ObjectNode<String>> plugInRefNodeList = plugInStackNode
                    .selectAll("lucy:plug-in-ref");
            for (ObjectNode<String> plugInRefNode : plugInRefNodeList) {
                String plugInRefName = plugInRefNode.evaluate("@name");
                ObjectNode<String> plugInNode = configuration
                        .select("lucy:plug-ins/lucy:plug-in[@name='"
                                + plugInRefName + "']");
                // A ref that names no plug-in is taken as the name of another stack and expanded
                // in its place, so stacks can nest. Refs are handled in document order.
                if (plugInNode != null) {
                    String clazz = plugInNode.evaluate("@class");
                    Map<String, String> parameters = new HashMap<String, String>();
                    // Parameters on the plug-in definition are put last, so for the same name they
                    // override those on the ref.
                    parameters.putAll(getParams(plugInRefNode, "lucy"));
                    parameters.putAll(getParams(plugInNode, "lucy"));
                    PlugInInfo plugInInfo = new PlugInInfo();
                    plugInInfo.setName(plugInRefName);
                    plugInInfo.setClazz(clazz);
                    plugInInfo.setParams(parameters);
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine(" -- [Configuration/extractPlugIn] "
                                + plugInInfo);
                    }
                    plugInInfos.addPlugInInfo(plugInInfo);
                } else {
                    extractPlugIn(plugInRefName, configuration);
                }
            }
        }
    }

    private Map<String, String> getParams(ObjectNode<String> parentNode,
            String namespace) {
        Map<String, String> params = new HashMap<String, String>();
        // With the namespace "lucy" this gives lucy:params/lucy:param.
        String xpath = StringUtils.isNotEmpty(namespace) ? namespace
                + ":params/" + namespace + ":param" : "params/param";
        List<ObjectNode<String>> paramNodes = parentNode.selectAll(xpath);
        // Direct param children are read only when the params wrapper yields none.
        if (paramNodes.isEmpty()) {
            paramNodes = parentNode.selectAll(StringUtils.isNotEmpty(namespace) ? namespace
                    + ":param"
                    : "param");
        }
        for (ObjectNode<String> paramNode : paramNodes) {
            String propName = paramNode.evaluate("@name");
            String propValue = paramNode.evaluate("@value");
            // A param without a value attribute falls back to the node's own value. For duplicate
            // names the last one is kept.
            if (propValue == null) {
                propValue = paramNode.value();
            }
            params.put(propName, propValue);
        }
        return params;
    }

    private Document loadXML(String location, ResourceLoader resourceLoader,
            EntityResolver entityResolver, String... externals) {
        try {
            InputStream inputStream = this
                    .loadFile(location, resourceLoader);
            Document document = XMLDOMUtil.loading(inputStream, true,
                    entityResolver);

            // Extra files are added as include elements under the root element of the document, so
            // they are merged the same way as includes written in the file.
            for (String external : externals) {
                Node includeNode = document.createElement("lucy:include");
                includeNode.appendChild(document.createTextNode(external));
                document.getDocumentElement().appendChild(includeNode);
            }

            NodeList includes = document.getElementsByTagName("lucy:include");
            for (Node include : XMLDOMUtil.nodeList(includes)) {
                String includedLocation = include.getFirstChild()
                        .getNodeValue();

                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(" [Configuration/loadXML] including xml "
                            + includedLocation + " to " + location);
                }

                // Loaded without extra files. Its own includes are resolved by this same method
                // before its children are copied.
                Node included = loadXML(includedLocation, resourceLoader,
                        entityResolver).getDocumentElement();
                Node typeAttribute = include.getAttributes().getNamedItem(
                        "type");
                // Without a type, or with "append", the included children go to the end of the
                // include's parent. Any other type inserts them where the include stands, keeping
                // their order.
                boolean appendNode = typeAttribute == null
                        || "append".equals(typeAttribute.getNodeValue());
                // importNode is required because DOM nodes cannot be moved between documents. The
                // copies are deep.
                for (Node child : XMLDOMUtil.nodeList(included.getChildNodes())) {
                    if (appendNode) {
                        include.getParentNode().appendChild(
                                document.importNode(child, true));
                    } else {
                        include.getParentNode().insertBefore(
                                document.importNode(child, true), include);
                    }
                }
                // The include element is removed only after its content is in place.
                include.getParentNode().removeChild(include);
            }

            return document;
        } catch (Exception except) {
            // Every failure, including a missing file or a parse error, leaves as a
            // LoaderException.
            throw new LoaderException(except.toString(), except);
        }
    }
}
