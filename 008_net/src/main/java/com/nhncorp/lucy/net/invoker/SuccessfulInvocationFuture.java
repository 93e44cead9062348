/*
 * An InvocationFuture that is already complete with a return value, so every wait returns at once,
 * no exception is ever reported and the stored value is handed back unchanged.
 */
package com.nhncorp.lucy.net.invoker;

import com.nhncorp.lucy.net.invoker.exception.FailureException;

public class SuccessfulInvocationFuture implements InvocationFuture {

    private final Object returnValue;

    public SuccessfulInvocationFuture(Object returnValue) {
        this.returnValue = returnValue;
    }

    public InvocationFuture addListener(InvocationFutureListener listener) {
        // The future is already ready, so the listener is notified straight away instead of being
        // kept, which is why removeListener has nothing to undo.
        InvocationFutureListeners.notify(this, listener);
        return this;
    }

    public InvocationFuture await() throws InterruptedException {
        return this;
    }

    public InvocationFuture awaitUninterruptibly() {
        return this;
    }

    public Exception getException() {
        return null;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public boolean isReady() {
        return true;
    }

    public InvocationFuture removeListener(InvocationFutureListener listener) {
        // noop
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T get() throws FailureException {
        // Unchecked cast: a wrong T is not caught here but shows up as a ClassCastException where
        // the caller uses the result.
        return (T) returnValue;
    }

}
