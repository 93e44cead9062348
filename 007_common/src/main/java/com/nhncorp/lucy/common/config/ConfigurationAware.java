package com.nhncorp.lucy.common.config;

import org.w3c.dom.Node;

/**
 * <pre>
 * ConfigurationAware
 * 
 * Any object in web application which is to be aware of it's own configuration should implements 
 * this interface. Upon every reloading operation, ConfigurationAware object will be initialized 
 * with the passed configuration node.
 * </pre>
 * 
 * @see com.nhncorp.lucy.common.config.ConfigurationLoader
 * 
 */
public interface ConfigurationAware {
    
    /**
     * Initializes this class to accept passed configuration node.
     * 
     * @param root The root element from the configuration to be initialized with.
     */
    public void build(Node root);
}
