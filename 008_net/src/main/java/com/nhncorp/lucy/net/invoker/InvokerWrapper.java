/*
 * Delegates every Invoker call to one non-null invoker given at construction. All three methods go
 * through getRemoteInvoker, so a subclass that overrides it redirects invoke, dispose and isValid
 * together.
 */
package com.nhncorp.lucy.net.invoker;

public class InvokerWrapper implements Invoker {

    private final Invoker remoteInvoker;

    /**
     * Creates a new instance which delegates to the specified
     * {@code remoteInvoker}.
     */
    public InvokerWrapper(Invoker remoteInvoker) {
        if (remoteInvoker == null) {
            throw new NullPointerException("remoteInvoker");
        }
        this.remoteInvoker = remoteInvoker;
    }

    public InvocationFuture invoke(String objectName, String methodName, Object... params) {
        return getRemoteInvoker().invoke(objectName, methodName, params);
    }

    public void dispose() {
        getRemoteInvoker().dispose();
    }

    protected Invoker getRemoteInvoker() {
        return remoteInvoker;
    }

    public boolean isValid() {
        return getRemoteInvoker().isValid();
    }
}
