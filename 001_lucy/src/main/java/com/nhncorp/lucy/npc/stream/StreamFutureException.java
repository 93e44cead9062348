/*
 * Unchecked exception for stream read failures, carrying a message or wrapping a cause, so it
 * passes through List methods that declare no checked exceptions.
 */
package com.nhncorp.lucy.npc.stream;

public class StreamFutureException extends RuntimeException {

    private static final long serialVersionUID = -4409578822217484722L;

    public StreamFutureException() {
        super();
    }

    public StreamFutureException(String message, Throwable cause) {
        super(message, cause);
    }

    public StreamFutureException(String message) {
        super(message);
    }

    public StreamFutureException(Throwable cause) {
        super(cause);
    }
}
