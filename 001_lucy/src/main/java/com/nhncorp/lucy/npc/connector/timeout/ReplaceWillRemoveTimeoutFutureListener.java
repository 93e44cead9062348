/*
 * Handles a timed-out request in two stages. First, the timed-out future in the shared map is
 * swapped for a new FakeAlreadyTimeoutInvocationFuture with its own timeout. Then a
 * RemoveTimeoutFutureListener attached to that new future deletes the entry when the new future
 * completes. Because the new future's getException always returns an NpcTimeoutException, the
 * remove listener's timeout check passes whenever it runs. The nested SimpleNPCTimeoutHandler
 * singleton is the TimeoutHandler given to each new future.
 */
package com.nhncorp.lucy.npc.connector.timeout;

import com.nhncorp.lucy.net.invoker.DefaultInvocationFuture;
import com.nhncorp.lucy.net.invoker.InvocationFuture;
import com.nhncorp.lucy.net.invoker.timeout.TimeoutHandler;
import com.nhncorp.lucy.net.util.AssertUtils;
import com.nhncorp.lucy.npc.NpcTimeoutException;

import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

/**
 * timeout 된 future를 future repository에서 FakeAlreadyTimeoutInvocationFuture로 교체하고,
 * 교체된 future가 timeout 되면 repository에서 제거되도록 RemoveTimeoutFutureListener를 등록한다.
 */
public class ReplaceWillRemoveTimeoutFutureListener extends TimeoutFutureListener {

    private final long willRemoveTimeout;
    /**
     * Lower bound for the new future's timeout. The constructor raises any smaller positive value
     * to 3000.
     */
    private final long MIN_WILL_REMOVE_TIMEOUT = 3000;

    public ReplaceWillRemoveTimeoutFutureListener(
            Integer transactionId,
            ConcurrentMap<Integer, InvocationFuture> futureMap,
            long willRemoveTimeout) {
        super(transactionId, futureMap);
        AssertUtils.isTrue(willRemoveTimeout > 0);
        // Example: 500 becomes 3000, while 5000 stays 5000. Zero or a negative value fails the
        // assertion above before this line runs.
        this.willRemoveTimeout = Math.max(willRemoveTimeout, 
                MIN_WILL_REMOVE_TIMEOUT);
    }

    /**
     * Like the other listeners, it acts only on a DefaultInvocationFuture that completed with an
     * NpcTimeoutException.
     */
    public void invocationComplete(InvocationFuture future) throws Exception {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(new StringBuilder().append("Request message(transactionId=").append(this.transactionId).append(") will ").append("replace will remove Message to the future repository.").toString());
        }
        
        if (!isOccuredTimeout(future)) {
            return;
        }
        
        if (!(future instanceof DefaultInvocationFuture)) {
            logger.severe(new StringBuilder().append("Request message(transactionId=")
                    .append(transactionId).append(") isn't suitable. ")
                    .append("(actual=").append(future).append(")").toString());
            return;
        }
        
        // 기존 future 대신 repository에 들어갈 InvocationFuture
        FakeAlreadyTimeoutInvocationFuture willRemoveFuture = 
            new FakeAlreadyTimeoutInvocationFuture(willRemoveTimeout, SimpleNPCTimeoutHandler.SIMPLE_NPC_TIMEOUT_HANDLER);
        
        // timeout 된 future가 아직 그대로 있을 때만 교체한다.
        boolean isReplace = futureMap.replace(transactionId, (DefaultInvocationFuture)future, willRemoveFuture);

        // On success the map now holds the new future. The remove listener is attached only in
        // this branch, so it exists only for a future that was actually placed in the map. Its
        // removal is again conditional on the map still holding that future.
        if (isReplace) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(new StringBuilder().append("Request message(transactionId=").append(this.transactionId).append(") replace success.").toString());
            }
            TimeoutFutureListener removeFutureListener = 
                TimeoutFutureListenerFactory.createRemoveFutureListener(transactionId, futureMap);
            willRemoveFuture.addListener(removeFutureListener);
            
        } else {
            // 교체에 실패하면 새로 만든 future는 쓰이지 않으므로 곧바로 완료시킨다.
            willRemoveFuture.isReadyAndSet(null);
           
            // Tells an entry bound to a different future from one that was already removed, as
            // ReplaceTimeoutFutureListener does. containsKey and get are separate reads.
            boolean isContains = futureMap.containsKey(transactionId);
            if (isContains) {
                logger.severe(new StringBuilder().append("Request message(transactionId=")
                        .append(transactionId).append(") isn't suitable. ")
                        .append("(expected=").append(future)
                        .append(", acutal=").append(futureMap.get(transactionId)).append(")").toString());
            } else {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info(new StringBuilder(
                       ).append("Request message(transactionId=").append(transactionId)
                        .append(") already Removed. ").toString());
                }
            }
        }
    }
    
    /**
     * Stateless TimeoutHandler shared by every future created above. timeout() returns a new
     * NpcTimeoutException on each call, which is the type isOccuredTimeout checks for. The private
     * constructor keeps creation inside the enclosing class.
     */
    static class SimpleNPCTimeoutHandler implements TimeoutHandler {
        
        public static final SimpleNPCTimeoutHandler SIMPLE_NPC_TIMEOUT_HANDLER = new SimpleNPCTimeoutHandler();
        private SimpleNPCTimeoutHandler() {}

        public Exception timeout() {
            return new NpcTimeoutException("");
        }
        
    }

}
