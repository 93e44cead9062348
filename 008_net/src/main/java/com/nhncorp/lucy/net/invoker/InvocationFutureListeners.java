/*
 * Runs one listener callback and contains anything it throws: any Throwable is caught and logged
 * at SEVERE, so a failing listener never breaks the caller, such as a loop that still has other
 * listeners to notify.
 */
package com.nhncorp.lucy.net.invoker;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A helper class for notifying {@link InvocationFutureListener} without knowing
 * the exact error state (exceptions).
 *
 */
public final class InvocationFutureListeners {
    private static final Logger LOG = Logger.getLogger(InvocationFutureListeners.class.getName());

    private InvocationFutureListeners() {
    }

    public static void notify(InvocationFuture future, InvocationFutureListener listener) {
        try {
            listener.invocationComplete(future);
        } catch (Throwable t) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, "Throwable caught from an InvocationFutureListener", t);
            }
        }
    }

}
