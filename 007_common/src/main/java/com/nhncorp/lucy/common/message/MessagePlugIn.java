/*
 * Collects message resource file names from configuration and hands them to MessageUtil at
 * startup. Names come from setResource as a comma-separated string or from build, which reads the
 * resource-files attribute of each lucy:message under lucy:messages. Both paths split on commas
 * into the same MessageInfo. init passes the gathered list, with any default message and log level
 * set beforehand, to MessageUtil.build, so the setters and build must run before init; destroy
 * empties the list.
 */
package com.nhncorp.lucy.common.message;

import com.nhncorp.lucy.common.config.model.MessageInfo;
import com.nhncorp.lucy.common.plugin.PlugIn;
import com.nhncorp.lucy.common.util.LogUtil;
import com.nhncorp.lucy.common.util.XMLDOMUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

/**
 * <code>MessagePlugIn</code>
 * 
 */
public class MessagePlugIn implements PlugIn {

    private Log log = LogFactory.getLog(MessagePlugIn.class);

    private String resource;

    private String defaultMessage;

    private MessageInfo messageInfo = new MessageInfo();

    private LogUtil.LOGLEVEL logLevel;

    // ///////////////////////////////////////////
    // getter & setter
    // ///////////////////////////////////////////

    public MessageInfo getMessageInfo() {
        return messageInfo;
    }

    /**
     * get resource.
     * 
     * @return resource
     */
    public String getResource() {
        return resource;
    }

    /**
     * set resource.
     * 
     * @param resource resource
     */
    public void setResource(String resource) {
        this.resource = resource;
        if (resource != null) {
            log.debug("resources from Message Plug-in : " + this.resource);
            // Parts are not trimmed, so "a, b" yields "a" and " b" with its leading space.
            String messageFiles[] = this.resource.split(",");
            messageInfo.addResourceFile(messageFiles);
        }
    }

    public void setDefaultMessage(String defaultMessage) {
        this.defaultMessage = defaultMessage;
        log.debug("default message is set '" + defaultMessage + "'");
    }

    public void setLogLevel(String logLevel) {
        try {
            // When LogUtil.valueOf rejects the name, logLevel keeps its previous value, null if
            // never set, and MessageManager.build keeps its current level for null.
            this.logLevel = LogUtil.valueOf(logLevel);
            log.debug("log level of MessageManager is " + this.logLevel);
        } catch (IllegalArgumentException except) {
            log.debug("invalid log level '" + logLevel + "'");
        }
    }

    /**
     * loads messages of resource files.
     * 
     * @see com.nhncorp.lucy.common.plugin.PlugIn#init()
     */
    public void init() {
        // With no files collected nothing is built, so the default message and log level are not
        // passed on either.
        if (messageInfo.getResourceFiles().size() > 0) {
            log.debug("resources to load : " + messageInfo.getResourceFiles());
            MessageUtil.build(messageInfo.getResourceFiles(), this.defaultMessage, this.logLevel);
        } else {
            log.debug("no message resource to load.");
        }
    }

    public boolean build(Node node) {
        // A message element whose attribute is missing or empty adds nothing.
        for (Node messageNode : XMLDOMUtil.getNodeIterable(node, "lucy:messages/lucy:message")) {
            String resourceFile = XMLDOMUtil.getValue(messageNode, "@resource-files");
            if (StringUtils.isNotEmpty(resourceFile)) {
                messageInfo.addResourceFile(resourceFile.split(","));
            }
        }
        return true;
    }

    /**
     * clears resources.
     * 
     * @see com.nhncorp.lucy.common.plugin.PlugIn#destroy()
     */
    public void destroy() {
        // Only the collected names are cleared; messages already built into MessageManager are not
        // touched.
        messageInfo.clear();
    }
}
