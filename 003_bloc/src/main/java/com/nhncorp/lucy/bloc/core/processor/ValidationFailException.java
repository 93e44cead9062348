/*
 * InvocationFailException for a rejected parameter. Every constructor fixes the code to
 * INVALID_PARAMETER (104), not PARAM_VALIDATION_FAIL, and keeps the given param string next to the
 * optional message and cause.
 */
package com.nhncorp.lucy.bloc.core.processor;

public class ValidationFailException extends InvocationFailException {
    private static final long serialVersionUID = 7624050063484334234L;

    private final String param;

    public ValidationFailException(String param) {
        super(ResultCode.INVALID_PARAMETER);
        this.param = param;
    }

    public ValidationFailException(String param, String message, Throwable cause) {
        super(ResultCode.INVALID_PARAMETER, message, cause);
        this.param = param;
    }

    public ValidationFailException(String param, String message) {
        super(ResultCode.INVALID_PARAMETER, message);
        this.param = param;
    }

    public ValidationFailException(String param, Throwable cause) {
        super(ResultCode.INVALID_PARAMETER, cause);
        this.param = param;
    }

    /**
     * Returns the param string as passed to the constructor.
     */
    public String getParam() {
        return param;
    }
}
