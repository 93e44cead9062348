package com.nhncorp.lucy.npc;

/**
 * Thrown when bytes do not follow the NPC or Hessian protocol.
 */
public class IllegalProtocolException extends Exception {

    private static final long serialVersionUID = -6233516716545417463L;

    public IllegalProtocolException() {
        super();
    }

    public IllegalProtocolException(String message) {
        super(message);
    }

    public IllegalProtocolException(Throwable cause) {
        super(cause);
    }

    public IllegalProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
