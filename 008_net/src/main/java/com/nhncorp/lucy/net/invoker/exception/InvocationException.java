package com.nhncorp.lucy.net.invoker.exception;

/**
 * The base of the exceptions an invocation ends with: a remote error or a timeout.
 */
public class InvocationException extends Exception {

    private static final long serialVersionUID = -4660329924540468224L;

    public InvocationException() {
        super();
    }

    public InvocationException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvocationException(String message) {
        super(message);
    }

    public InvocationException(Throwable cause) {
        super(cause);
    }

}
