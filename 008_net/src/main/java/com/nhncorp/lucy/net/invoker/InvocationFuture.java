package com.nhncorp.lucy.net.invoker;

import com.nhncorp.lucy.net.invoker.exception.FailureException;

/**
 * The result of an asynchronous RPC call.
 * 
 */
public interface InvocationFuture {

    /**
     * Adds the specified listener to this future. The specified listener is
     * notified when this future is
     * {@linkplain #isReady() ready}.
     * If this future is already completed, the specified listener is notified
     * immediately.
     */
    public InvocationFuture addListener(InvocationFutureListener listener);

    /**
     * Removes the specified listener from this future. The specified listener
     * is no longer notified when this future is {@linkplain #isReady() ready}.
     * If the specified listener is not associated with this future, this method
     * does nothing and returns silently.
     */
    public InvocationFuture removeListener(InvocationFutureListener listener);

    /**
     * Waits for this future until it is ready.
     * 
     * @throws InterruptedException
     *             if the current thread was interrupted
     */
    public InvocationFuture await() throws InterruptedException;

    /**
     * Waits for this future until it is ready. Please note that this method
     * catches an {@link InterruptedException} and discards it silently.
     */
    public InvocationFuture awaitUninterruptibly();

    /**
     * Returns {@code true} if and only if this future is
     * ready.
     */
    public boolean isReady();

    /**
     * Returns the object or exception returned from the remote server if the
     * call is successful. {@code null} is returned if this future is not ready.
     */
    public Object getReturnValue() throws Exception;

    /**
     * Returns the cause of the failure if this future failed.
     * {@code null} is returned if this future is not ready or successful.
     */
    public Exception getException();
    
    public <T> T get() throws FailureException;
}
