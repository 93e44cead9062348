package com.nhncorp.lucy.net.invoker.exception;

/**
 * The base of the failures to reach or talk to a remote object: unreachable, timed out or bad data.
 */
public class RemoteCommunicationException extends Exception {

    private static final long serialVersionUID = 2651187236014570396L;

    public RemoteCommunicationException() {
        super();
    }

    public RemoteCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }

    public RemoteCommunicationException(String message) {
        super(message);
    }

    public RemoteCommunicationException(Throwable cause) {
        super(cause);
    }

}
