package com.nhncorp.lucy.bloc.http.json;

/**
 * Thrown by JSONBuilder when Jackson fails to write a value.
 */
public class JSONException extends Exception {

    private static final long serialVersionUID = 1L;

    public JSONException(Throwable cause) {
        super(cause);
    }
}
