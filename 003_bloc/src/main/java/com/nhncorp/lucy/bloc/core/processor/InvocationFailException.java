/*
 * Checked exception carrying the ResultCode that says why an invocation failed. Each constructor
 * mirrors an Exception constructor and adds the code. BasicServiceInvocation rethrows this type
 * unchanged, unlike other throwables, so the code reaches the caller.
 */
package com.nhncorp.lucy.bloc.core.processor;

public class InvocationFailException extends Exception {

    private static final long serialVersionUID = -5710577462190841087L;
    
    private final ResultCode code;

    public InvocationFailException(ResultCode code) {
        this.code = code;
    }

    /**
     * The suppression and stack-trace flags let a subclass skip capturing a stack trace.
     */
    public InvocationFailException(ResultCode code, String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
        this.code = code;
    }

    public InvocationFailException(ResultCode code, String message,
            Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public InvocationFailException(ResultCode code, String message) {
        super(message);
        this.code = code;
    }

    public InvocationFailException(ResultCode code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public ResultCode getResultCode() {
        return code;
    }
    
}
