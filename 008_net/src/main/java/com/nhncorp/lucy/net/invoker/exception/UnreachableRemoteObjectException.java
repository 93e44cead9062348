/*
 * A RemoteCommunicationException subtype that callers can catch separately from other
 * communication failures; its constructors only forward message and cause upward and keep no extra
 * state.
 */
package com.nhncorp.lucy.net.invoker.exception;

/**
 * 원격 호출을 위한 remote object를 찾지 못해 실패한 경우 던지는 exception.
 * 
 */
public class UnreachableRemoteObjectException extends
        RemoteCommunicationException {

    private static final long serialVersionUID = -617011525824796663L;

    public UnreachableRemoteObjectException() {
        super();
    }

    public UnreachableRemoteObjectException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnreachableRemoteObjectException(String message) {
        super(message);
    }

    public UnreachableRemoteObjectException(Throwable cause) {
        super(cause);
    }

}
