package com.nhncorp.lucy.common.cache;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * <pre>
 * ObjectCache
 * 
 * This is a data cache which ensures multi-thread safe data access between
 * concurrent reload operations.
 * </pre>
 * 
 * <h4>Multi-Thread Contract</h4>
 * <ul>
 * <li>All operations against this cache is atomic. If you put or modify the
 * value on the moment another thread uses it, you cannot avoid errors.</li>
 * <li>Only one thread gets involved to the mutate operation for loading the
 * value of the same key. The waiting threads will get evaluated value after the
 * mutate operations completes.</li>
 * <li>If a mutate operation fails, subsequent operating threads will try to get
 * the value.</li>
 * </ul>
 * 
 * @param <K>
 *            Type of key for value
 * @param <V>
 *            Type of value
 */
public class ObjectCache<K, V> {

    /** A concurrent hash map which holds cache. */
    private final ConcurrentMap<K, CacheRecord> map;

    /**
     * Creates a cache object with default initial capacity and load factor.
     */
    public ObjectCache() {
        this.map = new ConcurrentHashMap<K, CacheRecord>();
    }

    /**
     * Creates a cache object with given initial capacity.
     * 
     * @param initial Initial capacity to hold data.
     */
    public ObjectCache(int initial) {
        this.map = new ConcurrentHashMap<K, CacheRecord>(initial);
    }

    /**
     * Puts or modifies the value in this cache's key mapping.
     * 
     * @param key
     *            Key of value.
     * @param value
     *            Value which has to be put or modified.
     * @return Previous value.
     */
    public V put(K key, V value) {
        // The replaced record is moved back to NONE, and its value, if the garbage collector has
        // not cleared it, is returned as the previous value.
        CacheRecord record = new CacheRecord(value);
        CacheRecord prev = map.put(key, record);
        if (prev != null) {
            return prev.invalidate();
        }
        return null;
    }

    /**
     * Gets a value from this cache.
     * 
     * <p>
     * If the key exists on cache, it returns the value immediately. If not, it
     * executes the passed callable to get the value and cache it. Once a
     * callable started, until it reaches success or failed point, other threads
     * wait on the same method. On the callable's success, waiting threads
     * receive computed value. On failure, one thread retries the callable again
     * and other threads wait again on the same method.
     * </p>
     * 
     * @param key
     *            A key to value.
     * @param callable
     *            Execution point for caching value.
     * @return A cached value.
     * @throws Exception
     *             When callable throws an exception.
     */
    public V get(K key, final Callable<V> callable) throws Exception {
        // A record whose value was cleared or reports itself invalid runs the callable again on
        // this same record.
        CacheRecord cached = map.get(key);
        if (cached != null) {
            return cached.evaluate(callable);
        }

        // putIfAbsent makes every thread racing on a new key share one record, so only one of them
        // runs the callable and the rest wait on it.
        CacheRecord record = new CacheRecord();
        CacheRecord prev = map.putIfAbsent(key, record);

        if (prev != null) {
            return prev.evaluate(callable);
        }

        // This record was created empty, so evaluate always goes on to update here.
        return record.evaluate(callable);
    }

    /**
     * Gets a value from this cache. If the key doesn't exist in this cache
     * object, it returns null value without blocking threads.
     * 
     * @param key
     *            Key for value.
     * @return A value of this key.
     */
    public V peek(K key) {
        // Never runs a callable or waits. A record that is still loading, cleared or invalid gives
        // null.
        CacheRecord cached = map.get(key);
        if (cached != null) {
            return cached.getValue();
        }
        return null;
    }

    /**
     * Removes an existing value from this cache.
     * 
     * @param key
     *            Key for value.
     * @return A value to be removed.
     */
    public V remove(K key) {
        // Returns null both for a missing key and for a value already cleared by the garbage
        // collector.
        CacheRecord prev = map.remove(key);
        if (prev != null) {
            return prev.getValue();
        }
        return null;
    }

    /**
     * Replaces the given value to this cache's key pair.
     * 
     * @param key
     *            Key of value pair.
     * @param value
     *            New value to be replaced.
     * @return Previous value.
     */
    public V replace(K key, V value) {
        // Only replaces an existing key. Unlike put, the old record is not invalidated.
        CacheRecord prev = map.replace(key, new CacheRecord(value));
        if (prev != null) {
            return prev.getValue();
        }
        return null;
    }

    /**
     * Clears all values from this cache.
     */
    public void clear() {
        map.clear();
    }

    /**
     * <pre>
     * CacheRecord
     * 
     * This is a holder of cached value, a key of cache is not included.
     * </pre>
     */
    private class CacheRecord {

        /** State of expiry for this cached value. */
        private StateReference<V> state;

        /**
         * Stateful value holder of cache.
         */
        public CacheRecord() {
            this.state = new StateReference<V>();
        }

        /**
         * Value based holder of cache
         * 
         * @param value
         *            Cached value.
         */
        public CacheRecord(V value) {
            // The state stays NONE even with a value set, so if the value is later cleared, a load
            // can start on this record at once.
            this.state = new StateReference<V>();
            this.state.setValue(value);
        }

        /**
         * Get a value from cache.
         * 
         * @return Cached value.
         */
        public V getValue() {
            return state.getValue();
        }

        /**
         * Removes cache from this record.
         * 
         * @return Cached value.
         */
        public V invalidate() {
            return state.invalidate();
        }

        /**
         * Evaluates state to get values.
         * 
         * @param callable
         *            Callable procedure.
         * @return Evaluated value.
         * @throws Exception
         */
        public V evaluate(Callable<V> callable) throws Exception {
            // Null here means never loaded, cleared by the garbage collector, or a Validatable
            // that is no longer valid.
            V value = state.getValueWithLock();
            if (value == null) {
                return this.update(callable);
            }
            return value;
        }

        /**
         * Updates the values which is cached.
         * 
         * @param callable
         *            A callable procedure to get values.
         * @return Evaluated value.
         * @throws Exception
         *             Throws exception when not found value.
         */
        private V update(Callable<V> callable) throws Exception {
            V result;
            do {
                // Only the thread whose start returns true runs the callable. Others wait on the
                // same watcher or, when the state is COMPLETE, on a handler holding the current
                // value.
                UpdateState<V> updating = state.prepare();
                if (updating.start()) {
                    try {
                        V newValue = callable.call();
                        updating.success(newValue);
                        return newValue;
                    } catch (Exception e) {
                        // Moves the state back to NONE and hands the exception to every waiting
                        // thread before it is thrown here.
                        updating.failed(e);
                        throw e;
                    }
                }

                // Null from await means the value was cleared, invalid or never produced, so the
                // loop prepares again. A null from the callable reaches only the thread that ran
                // it; waiters see null and one of them runs the callable again.
                result = updating.await();
            } while (result == null);

            return result;
        }
    }
}
