/*
 * Attribute access by key, with a default-value form and a setter.
 */
package com.nhncorp.lucy.npc.connector.lightweight;

public interface LightWeightSecureProcessor {

    Object getAttribute(Object key);
    
    Object getAttribute(Object key, Object defaultValue);
    
    Object setAttribute(Object key, Object value);
    
}
