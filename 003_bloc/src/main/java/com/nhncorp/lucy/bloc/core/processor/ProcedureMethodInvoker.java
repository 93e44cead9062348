/*
 * Base for the generated classes that call one procedure method. invoke marks the trace before and
 * after the call, and the generated invokeMethod does the typed call itself. Trace errors become
 * InvocationFailException with NOT_DEFINED, while anything thrown by the method becomes
 * UserException.
 */
package com.nhncorp.lucy.bloc.core.processor;

import com.nhncorp.lucy.bloc.core.monitor.EventType;
import com.nhncorp.lucy.bloc.core.monitor.RequestTrace;

public abstract class ProcedureMethodInvoker {

    public final Object[] invoke(Object resource, Object[] args, RequestTrace trace)
            throws InvocationFailException, UserException {
        Object result;

        try {
            trace.mark(EventType.INVOKE_PROCEDURE);
        } catch (Throwable t) {
            throw new InvocationFailException(ResultCode.NOT_DEFINED, "Fail to trace invocation", t);
        }
        try {
            result = invokeMethod(resource, args);
        } catch (Throwable t) {
            throw new UserException(t);
        }

        //mark start outbound time
        //start outbound
        try {
            trace.mark(EventType.START_OUTBOUND_INTERCEPTORS);
        } catch (Throwable t) {
            throw new InvocationFailException(ResultCode.NOT_DEFINED, "Fail to trace invocation", t);
        }
        // Wrapped as a one-element array even when the procedure returns nothing (the generated
        // code then returns null), so callers always find the result at index 0.
        return new Object[]{ result };
    }

    protected abstract Object invokeMethod(Object resource, Object[] args);
}
