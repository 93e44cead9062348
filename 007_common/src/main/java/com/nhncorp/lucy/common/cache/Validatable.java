package com.nhncorp.lucy.common.cache;

/**
 * <pre>
 * Validatable
 *
 * This interface represents a validity if a cached value.
 * </pre>
 * 
 * When a cache value object implementing this class is evicted,
 * reloading this object can be occurred.
 */
public interface Validatable {

    /**
     * Returns its validity of a cache value.
     * @return True if valid, false if invalid.
     */
    boolean isValid();

}
