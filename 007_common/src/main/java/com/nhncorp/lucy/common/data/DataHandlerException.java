/*
 * Unchecked exception for data handler failures; getMessage never returns null.
 */
package com.nhncorp.lucy.common.data;

/**
 * <code>DataHandler</code> 에서 발생할 수 있는 모든 exception 을 처리하는 runtime exception 
 * 클래스이다.
 */
public class DataHandlerException extends RuntimeException {

    public DataHandlerException() {}

    public DataHandlerException(String message) {
        super(message);
    }

    public DataHandlerException(String message, Throwable cause) {
        super(message, cause);
        setStackTrace(cause.getStackTrace());
    }

    public DataHandlerException(Throwable cause) {
        // Takes the wrapped exception's message, cause and stack trace, so the wrapped exception
        // itself does not appear in the cause chain.
        super(cause.getMessage(), cause.getCause());
        setStackTrace(cause.getStackTrace());
    }

    @Override
    public String getMessage() {
        // Fallback used when no message was given, for example with the no-argument constructor.
        String m = super.getMessage();
        if (m == null) {
            return "Unexpected exception.";
        } else {
            return m;
        }
    }
}
