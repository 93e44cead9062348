/*
 * Base for listeners that run when a request's future completes and, on an NpcTimeoutException,
 * update the shared map from transaction id to future. It holds the map, the key and a logger.
 * isOccuredTimeout is the common test each subclass runs before touching the map.
 */
package com.nhncorp.lucy.npc.connector.timeout;

import com.nhncorp.lucy.net.invoker.InvocationFuture;
import com.nhncorp.lucy.net.invoker.InvocationFutureListener;
import com.nhncorp.lucy.net.util.AssertUtils;
import com.nhncorp.lucy.npc.NpcTimeoutException;

import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

/**
 * future의 내용이 timeout예외로 완료될 경우,
 * future repository 또한 적절한 value (InvocationFuture)로 변경하게 되는 과정이다.
 */
public abstract class TimeoutFutureListener implements
        InvocationFutureListener {
    
    /**
     * Named after the runtime subclass, so log output shows which listener variant ran.
     */
    final Logger logger = Logger.getLogger(getClass().getName());
   
    /**
     * The map is shared with other code and reached concurrently, so subclasses change it only
     * through conditional remove and replace.
     */
    final ConcurrentMap<Integer, InvocationFuture> futureMap;
    final Integer transactionId;
    
    
    public TimeoutFutureListener(Integer transactionId, 
            ConcurrentMap<Integer, InvocationFuture> futureMap) {
        AssertUtils.notNull(transactionId);
        AssertUtils.notNull(futureMap);
        this.transactionId = transactionId;
        this.futureMap = futureMap;
    }
    
    protected boolean isOccuredTimeout(InvocationFuture future) {
        // timeout 여부는 future에 set된 exception으로 판단한다.
        Exception exception = future.getException();
       
        // A null exception, as on a normal reply, or any exception of another type counts as no
        // timeout.
        if (exception == null || !(exception instanceof NpcTimeoutException)) {
            return false;
        }
        return true;
    }
}
