/*
 * An InvocationFuture that is already complete with a given failure when it is created: waiting
 * returns at once, and addListener notifies the listener immediately. getReturnValue throws the
 * cause, and get wraps it in FailureException.
 */
package com.nhncorp.lucy.net.invoker;

import com.nhncorp.lucy.net.invoker.exception.FailureException;

public class FailedInvocationFuture implements InvocationFuture {
    private final Exception cause;

    public FailedInvocationFuture(Exception cause) {
        // A null cause would make getException return null, which callers read as success.
        if (cause == null) {
            throw new NullPointerException("cause");
        }
        
        this.cause = cause;
    }
    
    public InvocationFuture await() throws InterruptedException {
        return this;
    }

    public InvocationFuture awaitUninterruptibly() {
        return this;
    }

    public InvocationFuture addListener(InvocationFutureListener listener) {
        InvocationFutureListeners.notify(this, listener);
        return this;
    }

    public Exception getException() {
        return cause;
    }

    public Object getReturnValue() throws Exception {
        throw cause;
    }

    public boolean isReady() {
        return true;
    }

    public InvocationFuture removeListener(InvocationFutureListener listener) {
        // addListener never stores the listener, so there is nothing here to remove.
        return this;
    }

    public <T> T get() throws FailureException {
        throw new FailureException(cause);
    }
}
