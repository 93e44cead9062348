/*
 * Parameter failure preset to the INVALID_PARAMETER code; for example, it is raised when a service
 * path cannot be parsed.
 */
package com.nhncorp.lucy.bloc.core.processor;

public class InvalidParameterException extends ParameterException {

    private static final long serialVersionUID = -8581138062334064117L;

    public InvalidParameterException(String message) {
        super(ResultCode.INVALID_PARAMETER, message);
    }
    
    public InvalidParameterException(String message, Throwable cause) {
        super(ResultCode.INVALID_PARAMETER, message, cause);
    }

}
