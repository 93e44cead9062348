/*
 * A stateless TimeoutHandler shared through one singleton; each timeout call builds a new
 * Exception with the message "Timeout".
 */
package com.nhncorp.lucy.net.invoker.timeout;

public final class SimpleTimeoutHandler implements TimeoutHandler {

    public static final SimpleTimeoutHandler SIMPLE_TIMEOUT_HANDLER = new SimpleTimeoutHandler();

    /**
     * The private constructor keeps the shared constant the only instance.
     */
    private SimpleTimeoutHandler() {
    }

    @Override
    public Exception timeout() {
        return new Exception("Timeout");
    }
}
