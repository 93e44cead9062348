/*
 * Removes a request's entry from the shared map of transaction id to future, but only once that
 * future has completed with an NpcTimeoutException. The removal happens only if the map still
 * holds this exact future. An entry that was already replaced or removed is left alone and only
 * logged.
 */
package com.nhncorp.lucy.npc.connector.timeout;

import com.nhncorp.lucy.net.invoker.InvocationFuture;

import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

/**
 * request 메시지를 future repository에서 제거하는 역할을 가지는 리스너.
 */
public class RemoveTimeoutFutureListener extends TimeoutFutureListener {

    public RemoveTimeoutFutureListener(Integer transactionId, 
            ConcurrentMap<Integer, InvocationFuture> futureMap) {
        super(transactionId, futureMap);
    }

    /**
     * Completions other than a timeout return early and leave the map as it is.
     */
    public void invocationComplete(InvocationFuture future) throws Exception {

        if (logger.isLoggable(Level.FINE)) {
            logger.fine(new StringBuilder().append("Request message(transactionId=").append(this.transactionId).append(") will ").append("remove the future repository.").toString());
        }

        if (!isOccuredTimeout(future)) {
            return;
        }

        // remove(key, value) deletes the entry only when it maps to this very future. If that
        // fails, the current value is read back to tell a missing entry (null) from one bound to
        // another future. The remove and the get are two separate map operations.
        InvocationFuture currentFuture =  futureMap.remove(transactionId, future) ? future : futureMap.get(transactionId);
        if (currentFuture != future) {
            // A null here means the entry was already removed by another path. This is logged at
            // INFO and not treated as an error.
            if (currentFuture == null) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info(new StringBuilder(
                            ).append("Request message(transactionId=").append(transactionId)
                             .append(") already Removed. ").toString());
                }
                return;
            } else {
                logger.severe(new StringBuilder().append("Request message(transactionId=")
                        .append(transactionId).append(") isn't suitable. ")
                        .append("(expected=").append(future)
                        .append(", acutal=").append(currentFuture).append(")").toString());
                return;
            }
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine(new StringBuilder().append("Request message(transactionId=").append(this.transactionId).append(") remove success.").toString());
        }
    }

}
