/*
 * Unchecked, so validators can throw it from validate without declaring it; it carries only a
 * message.
 */
package com.nhncorp.lucy.bloc.core.validation;

public class ValidationException extends RuntimeException {

    private static final long serialVersionUID = 6451916842477040822L;

    public ValidationException(String message) {
        super(message);
    }

}
