/*
 * Marks a failure thrown by the procedure's own code, always with USER_EXCEPTION (106).
 * ProcedureInvoker checks the cause of such an exception for a custom error code.
 */
package com.nhncorp.lucy.bloc.core.processor;

public class UserException extends InvocationFailException {
    private static final long serialVersionUID = 3106388946439755764L;

    public UserException(Throwable cause) {
        super(ResultCode.USER_EXCEPTION, cause);
    }

    public UserException(String message, Throwable cause) {
        super(ResultCode.USER_EXCEPTION, message, cause);
    }
}
