package com.nhncorp.lucy.common.loader;

/**
 * Failure while loading or destroying a configuration, a plug-in or a resource. It is unchecked, so
 * callers may throw it without declaring it.
 */
public class LoaderException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LoaderException(String message) {
        super(message);
    }

    public LoaderException(String message, Throwable cause) {
        super(message, cause);
    }

    public LoaderException(Throwable cause) {
        super(cause);
    }
}
