/*
 * When a request's future completes with an NpcTimeoutException, swaps that future in the shared
 * map for the replacement future given at construction. The swap uses ConcurrentMap.replace with
 * the expected old value, so it takes effect only while the entry still holds the timed-out
 * future. If the swap does not happen, the listener logs whether the entry now holds a different
 * future or is already gone.
 */
package com.nhncorp.lucy.npc.connector.timeout;

import com.nhncorp.lucy.net.invoker.DefaultInvocationFuture;
import com.nhncorp.lucy.net.invoker.InvocationFuture;
import com.nhncorp.lucy.net.util.AssertUtils;

import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

/**
 * 
 * future repository에 대해 넘겨받은 InvocationFuture 를 넘겨받은 다른 InvocationFuture로 
 * 변경하게 만드는 역할을 가지는 클래스이다.
 *
 */
public class ReplaceTimeoutFutureListener extends TimeoutFutureListener {
  
    /**
     * The value put into the map in place of the timed-out future. The constructor asserts that it
     * is non-null.
     */
    private final DefaultInvocationFuture willReplaceFuture;

    public ReplaceTimeoutFutureListener(
            Integer transactionId,
            ConcurrentMap<Integer, InvocationFuture> futureMap,
            DefaultInvocationFuture willReplaceFutre) {
        super(transactionId, futureMap);
        AssertUtils.notNull(willReplaceFutre);
        this.willReplaceFuture = willReplaceFutre;
    }
    
    public void invocationComplete(InvocationFuture future) throws Exception {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(new StringBuilder().append("Request message(transactionId=").append(this.transactionId).append(") will ").append("replace simple Message to the future repository.").toString());
        }
        
        if (!isOccuredTimeout(future)) {
            return;
        }
        
        // The expected value passed to replace below is cast to DefaultInvocationFuture. Futures
        // of any other type are logged as unsuitable and skipped.
        if (!(future instanceof DefaultInvocationFuture)) {
            logger.severe(new StringBuilder().append("Request message(transactionId=")
                    .append(transactionId).append(") isn't suitable. ")
                    .append("(actual=").append(future).append(")").toString());
            return;
        }
        
        // Atomic compare-and-swap: it succeeds only while transactionId still maps to this same
        // future, so a concurrent replacement or removal is never overwritten.
        boolean isReplace = futureMap.replace(transactionId, (DefaultInvocationFuture)future, willReplaceFuture);
        if (!isReplace) {
            // 원하던 교체대상과 일치하지 않는다면, 밑에와 같이 2가지 경우가 발생.
            // 1. 아직 존재하는 데, 다른원소로 대체되었음.
            // 2. 이미 이전에 제거되었음.
            boolean isContains = futureMap.containsKey(transactionId);
            // containsKey and the get inside the log message are separate reads. The logged actual
            // value is whatever the map holds at that moment.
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
        } else {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(new StringBuilder().append("Request message(transactionId=").append(this.transactionId).append(") replace success.").toString());
            }
        }
        
    }

}
