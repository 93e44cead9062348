/*
 * Parameter failure carrying PARAM_VALIDATION_FAIL instead of INVALID_PARAMETER; otherwise it
 * behaves like its parent, including the recorded parameter names.
 */
package com.nhncorp.lucy.bloc.core.processor;

public class ParameterValidationFailException extends ParameterException {

    private static final long serialVersionUID = -8581138062334064118L;

    public ParameterValidationFailException(String message) {
        super(ResultCode.PARAM_VALIDATION_FAIL, message);
    }

    public ParameterValidationFailException(String message, Throwable cause) {
        super(ResultCode.PARAM_VALIDATION_FAIL, message, cause);
    }
}
