/*
 * Looks an object up by name as a Spring bean through SpringBeanFactory. When that lookup throws
 * anything, it builds the object by reflection from the same name instead. One shared instance is
 * created on the first getInstance call and kept in a static field.
 */
package com.nhncorp.lucy.common.util;

import com.nhncorp.lucy.common.container.SpringBeanFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gets a object based on spring or jpf from pre-defined objects and provides the object.
 * 
 */
public class SpringObjectFactory implements ObjectFactory {

    Log log = LogFactory.getLog(SpringObjectFactory.class);

    private static ObjectFactory objectFactory;

    private SpringObjectFactory() {
        // do nothing
    }

    public static ObjectFactory getInstance() {
        if (objectFactory == null) {
            objectFactory = new SpringObjectFactory();
        }
        return objectFactory;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public <T> T getObject(String objectname) {
        try {
            // Only the fallback is logged, not the failure cause; exceptions from ReflectionUtil
            // reach the caller.
            return (T) SpringBeanFactory.getBean(objectname);
        } catch (Exception e) {
            log.debug("Cannot find bean-definition for '" + objectname
                    + "'. Trying to create Object via Reflection...");
            return (T) ReflectionUtil.createInstance(objectname);
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public <T> T getObject(String objectname, Object[] arguments) {
        try {
            // The arguments play no part in the bean lookup and reach only
            // ReflectionUtil.createInstance.
            return (T) SpringBeanFactory.getBean(objectname);
        } catch (Exception e) {
            log.debug("Cannot find bean-definition for '" + objectname
                    + "'. Trying to create Object via Reflection...");
            return (T) ReflectionUtil.createInstance(objectname, arguments);
        }
    }
}
