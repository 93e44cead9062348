/*
 * Declares a separate InvocationException subtype that callers can catch on its own; its four
 * constructors only forward message and cause to the superclass and add no state.
 */
package com.nhncorp.lucy.net.invoker.exception;

public class InvocationTimeoutException extends InvocationException {

    private static final long serialVersionUID = 1326634206972424070L;

    public InvocationTimeoutException() {
        super();
    }

    public InvocationTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvocationTimeoutException(String message) {
        super(message);
    }

    public InvocationTimeoutException(Throwable cause) {
        super(cause);
    }

}
