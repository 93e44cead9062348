package com.nhncorp.lucy.common;

import javax.servlet.ServletContext;

/**
 * <pre>
 * ServletContextAware
 * 
 * Any object in web application which is to be aware of it's own ServletContext should implements 
 * this interface. Upon every reloading operation, ServletContextAware object will be initialized 
 * with the passed servlet context.
 * </pre>
 * 
 * @see com.nhncorp.lucy.common.config.ConfigurationLoader
 * 
 */
public interface ServletContextAware {
    
    /**
     * Initializes this class to accept passed servlet context.
     * 
     * @param context Web application servlet context object.
     */
    public void setServletContext(ServletContext context);
}
