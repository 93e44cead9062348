package com.nhncorp.lucy.common.cache;

/**
 * This is an callback interface of a work.
 * 
 * <p>
 * <ul>
 * <li>If a thread meets <code>update</code> point, it calls
 * <code>start</code> method. It returns <code>true</code> if it should start
 * with <code>update</code>.</li>
 * <li>Other thread with <code>update</code> point, it does not call
 * <code>start</code> method. It only calls <code>await</code> method to
 * wait the update process finish its work.</li>
 * <li>After start <code>update</code>, a thread should call the
 * <code>success</code> or <code>failed</code> method when its work
 * finishes.</li>
 * </ul>
 * </p>
 * 
 * <p>
 * A thread meets the point which should <code>update</code>:
 * <ul>
 * <li>Call the <code>StateReference#prepare</code></li>
 * <li>If if returns <code>UpdateState</code>, and <code>start</code>
 * method returns <code>true</code>, it should start work.</li>
 * <li>If if returns <code>UpdateState</code>, and <code>start</code>
 * method returns <code>false</code>, another thread does the update, and
 * this thread should call <code>await</code>.</li>
 * <li>If it succeeded to <code>update</code>, <code>UpdateState</code>
 * should receive call of <code>success</code> method with updated value.</li>
 * <li>If it failed to <code>update</code>, <code>UpdateState</code>
 * should receive call of <code>failed</code> method with occured exception.</li>
 * </ul>
 * </p>
 * 
 * @param <V>
 *            Type of concrete return value.
 * 
 */
public interface UpdateState<V> {

    /**
     * Start the update.
     * 
     * @return true if the caller should perform the update.
     */
    boolean start();

    /**
     * If initialization completes, it should be called.
     * 
     * @param value
     *            Initialized value.
     */
    void success(V value);

    /**
     * If initialization fails, it should be called.
     * 
     * @param e
     *            An exception which raised from initialization.
     */
    void failed(Exception e);

    /**
     * A waiting point for the work.
     * 
     * @return The updated value, or null if it is not available.
     */
    V await() throws Exception;
}
