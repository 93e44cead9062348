package com.nhncorp.lucy.bloc.core;

/**
 * Unchecked failure of the container: scanning, code generation, configuration and life cycle
 * errors are reported with it.
 */
public class BlocException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BlocException(String message) {
        super(message);
    }

    public BlocException(String message, Throwable cause) {
        super(message, cause);
    }

    public BlocException(Throwable cause) {
        super(cause);
    }
}
