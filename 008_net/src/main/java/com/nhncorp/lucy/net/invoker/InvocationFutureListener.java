package com.nhncorp.lucy.net.invoker;

/**
 * Listens to the result of an asynchronous operation.
 * 
 */
public interface InvocationFutureListener {
    /**
     * Invoked when the operation associated with the given future has been completed.
     * 
     * @param future The source {@link InvocationFuture} which called this callback.
     * @throws Exception any exception thrown is caught and logged by {@link InvocationFutureListeners}
     */
    void invocationComplete(InvocationFuture future) throws Exception;
}
