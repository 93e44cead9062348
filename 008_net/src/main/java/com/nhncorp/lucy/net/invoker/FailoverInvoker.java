package com.nhncorp.lucy.net.invoker;

import java.util.Collection;
import java.util.Iterator;

public class FailoverInvoker implements Invoker {
    private static final Object[] EMPTY_PARAMS = new Object[0];
    private final CyclicIterator<? extends Invoker> childInvokers;
    private int retryCount = 2;
    private int retryDelay = 1;
    private int checkBackTime = 60;
    private boolean switchOnInvocation;

    /**
     * Creates a new instance with the specified {@code childInvokers}.  
     * 
     * @param childInvokers the child invokers that will be used in
     *                      a random fashion to execute an RPC call
     */
    public FailoverInvoker(Invoker... childInvokers) {
        this(new RandomCyclicIterator<Invoker>(childInvokers));
    }
    
    /**
     * Creates a new instance with the specified {@code childInvokers}.
     *
     * @param childInvokers the child invokers that will be used in
     *                      a random fashion to execute an RPC call
     */
    public FailoverInvoker(Collection<? extends Invoker> childInvokers) {
        this(new RandomCyclicIterator<Invoker>(childInvokers));
    }
    
    /**
     * Creates a new instance with the specified {@code childInvokers}.
     * 
     * <p>
     * The {@link Iterator#hasNext()} method of the iterator must always return {@code true}.
     * 
     * @param childInvokers the child invokers that will be used
     *                      to execute an RPC call
     */
    public FailoverInvoker(CyclicIterator<? extends Invoker> childInvokers) {
        if (childInvokers == null) {
            throw new NullPointerException("childInvokers");
        }

        if (!childInvokers.hasNext()) {
            throw new IllegalArgumentException("childInvokers.hasNext() must return true");
        }

        this.childInvokers = childInvokers;
        
        // Select the first child invoker.
        childInvokers.next();
    }

    /**
     * Returns the retry count which is 2 by default.
     */
    public int getRetryCount() {
        return retryCount;
    }
    
    public void setRetryCount(int retryCount) {
        if (retryCount < 0) {
            throw new IllegalArgumentException("retryCount: " + retryCount + " (expected: 0+)");
        }
        this.retryCount = retryCount;
    }

    public int getRetryDelay() {
        return retryDelay;
    }

    public void setRetryDelay(int retryDelay) {
        if (retryDelay < 0) {
            throw new IllegalArgumentException("retryDelay: " + retryDelay + " (expected: 0+)");
        }
        this.retryDelay = retryDelay;
    }

    public int getCheckBackTime() {
        return checkBackTime;
    }

    public void setCheckBackTime(int checkBackTime) {
        if (checkBackTime < 0) {
            throw new IllegalArgumentException("checkBackTime: " + checkBackTime + " (expected: 0+)");
        }
        this.checkBackTime = checkBackTime;
    }

    public boolean isSwitchOnInvocation() {
        return switchOnInvocation;
    }

    public void setSwitchOnInvocation(boolean switchOnInvocation) {
        this.switchOnInvocation = switchOnInvocation;
    }

    public InvocationFuture invoke(String objectName, String methodName, Object... params) {
        if (methodName == null) {
            throw new NullPointerException("methodName");
        }
        
        Object[] adjustParams = null;
        if (params == null) {
            adjustParams = EMPTY_PARAMS;
        } else {
            adjustParams = params.clone();
        }
        InvocationFuture future = new FailoverInvocationFuture(
                childInvokers, getRetryCount(), getRetryDelay(), getCheckBackTime(), objectName, methodName, adjustParams);
        
        if (isSwitchOnInvocation()) {
            childInvokers.next();
        }
        
        return future;
    }

    public void dispose() {
        Iterator<? extends Invoker> iterator = childInvokers.toAcyclic();
        while (iterator.hasNext()) {
            iterator.next().dispose();
        }
    }

    @Override
    public String toString() {
        return "failover(" + childInvokers + ')';
    }

    public boolean isValid() {
        return false;
    }
}
