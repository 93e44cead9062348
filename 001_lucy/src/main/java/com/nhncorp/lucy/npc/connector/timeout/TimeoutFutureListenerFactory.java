/*
 * Static factory for the three TimeoutFutureListener variants, each bound to one transaction id
 * and the shared future map. It also owns TIMEOUT_FUTURE, a single DefaultInvocationFuture
 * completed with an NpcTimeoutException when the class loads. The two-argument replace factory
 * installs that future as the replacement value.
 */
package com.nhncorp.lucy.npc.connector.timeout;

import com.nhncorp.lucy.net.invoker.DefaultInvocationFuture;
import com.nhncorp.lucy.net.invoker.InvocationFuture;
import com.nhncorp.lucy.npc.NpcTimeoutException;

import java.util.concurrent.ConcurrentMap;

public final class TimeoutFutureListenerFactory {
    
    /**
     * One instance is shared by every listener made through the two-argument overload, so each
     * entry those listeners replace maps to this same object.
     */
    static final DefaultInvocationFuture TIMEOUT_FUTURE = new DefaultInvocationFuture();
    
    static {
        // Completed in the static block before any factory method can run, so it already reports a
        // timeout whenever it is placed in the map.
        TIMEOUT_FUTURE.setReady(new NpcTimeoutException(""));
    }

    private TimeoutFutureListenerFactory() {
    }
    
    /**
     * 기본적으로 TIMEOUT_FUTURE로 대체하는 시도를 하도록 TimeoutFutureListener 객체를 생성한다.
     */
    public static TimeoutFutureListener createReplaceFutureListener(Integer transactionId, 
            ConcurrentMap<Integer, InvocationFuture> futureMap) {
        // Delegates to the three-argument overload with the shared TIMEOUT_FUTURE.
        return createReplaceFutureListener(transactionId, futureMap, TIMEOUT_FUTURE);
    }
    
    public static TimeoutFutureListener createReplaceFutureListener(Integer transactionId, 
            ConcurrentMap<Integer, InvocationFuture> futureMap, DefaultInvocationFuture willReplaceFutre) {
        return new ReplaceTimeoutFutureListener(transactionId, futureMap, willReplaceFutre);
    }
    
    public static TimeoutFutureListener createReplaceWillRemoveFutureListener(Integer transactionId,
            ConcurrentMap<Integer, InvocationFuture> futureMap, long willRemoveTimeout) {
        // willRemoveTimeout must be positive, and values below 3000 are raised to 3000 by the
        // listener's constructor.
        return new ReplaceWillRemoveTimeoutFutureListener(transactionId, futureMap, willRemoveTimeout);
    }
    
    public static TimeoutFutureListener createRemoveFutureListener(Integer transactionId,
            ConcurrentMap<Integer, InvocationFuture> futureMap) {
        return new RemoveTimeoutFutureListener(transactionId, futureMap);
    }
   
}
