/*
 * A RemoteCommunicationException subtype that callers can catch apart from other communication
 * failures; each of its constructors only forwards message and cause to the superclass.
 */
package com.nhncorp.lucy.net.invoker.exception;

public class RemoteCommunicationDataException extends RemoteCommunicationException {

    private static final long serialVersionUID = 7703804181253137332L;

    public RemoteCommunicationDataException() {
        super();
    }

    public RemoteCommunicationDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public RemoteCommunicationDataException(String message) {
        super(message);
    }

    public RemoteCommunicationDataException(Throwable cause) {
        super(cause);
    }

}
