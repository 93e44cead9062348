package com.nhncorp.lucy.net.invoker;

/**
 * Invoker is class for invoking called remote Object, and caught call exception
 * and throw correct Exception since exception occurred or return result
 * 
 */
public interface Invoker {
    /**
     * Call RemoteExecutor and check the result
     * 
     * @param objectName
     *            RemoteObjectName
     * @param methodName
     *            Remote method name
     * @param params
     *            parameter for remote call
     * @return InvocationFuture asynchronous result
     */
    public InvocationFuture invoke(String objectName, String methodName, Object... params);

    /**
     * check Invoker is valid or not
     * 
     * @return Validate
     */
    public boolean isValid();

    /**
     * Disposes this invoker and releases any resources related with this
     * invoker. Please note that invocation of this method does not necessarily
     * guarantee immediate disposal of this invoker. For example, the actual
     * disposal will be done when all channels are closed in the case of
     * network-based invoker.
     */
    public void dispose();
}
