/*
 * Lets callers handle this case apart from other RemoteCommunicationException failures; each
 * constructor only forwards its message and cause to the superclass and adds no fields of its own.
 */
package com.nhncorp.lucy.net.invoker.exception;

/**
 * 원격 객체를 호출할 때 timeout이 발생하는 경우 던지는 exception.
 * 
 */
public class RemoteCommunicationTimeoutException extends
        RemoteCommunicationException {

    private static final long serialVersionUID = 5507640328121551041L;

    public RemoteCommunicationTimeoutException() {
        super();
    }

    public RemoteCommunicationTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

    public RemoteCommunicationTimeoutException(String message) {
        super(message);
    }

    public RemoteCommunicationTimeoutException(Throwable cause) {
        super(cause);
    }

}
