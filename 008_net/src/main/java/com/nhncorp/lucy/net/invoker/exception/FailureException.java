package com.nhncorp.lucy.net.invoker.exception;

/**
 * Thrown by {@code InvocationFuture.get()} when a call failed: with the remote fault's code, message
 * and detail, or with the local cause.
 */
public class FailureException extends Exception {

    private static final long serialVersionUID = 3357306384520446471L;

    private final String code;

    private final Object detail;

    public FailureException(Throwable cause) {
        super(cause);
        this.code = null;
        this.detail = null;
    }

    public FailureException(String code, String message) {
        this(code, message, null);
    }

    public FailureException(String code, String message, Object detail) {
        super(message);
        this.code = code;
        this.detail = detail;
    }

    public FailureException(String code, String message, Object detail, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.detail = detail;
    }

    public String getCode() {
        return code;
    }

    public Object getDetail() {
        return detail;
    }

}
