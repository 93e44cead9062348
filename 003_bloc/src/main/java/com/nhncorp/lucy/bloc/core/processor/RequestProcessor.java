/*
 * Handles one request. Subclasses resolve the request path to an Invoker, while process opens a
 * trace, runs the invoker, and records finish or fail on the trace. process always returns a
 * BlocResult instead of throwing.
 */
package com.nhncorp.lucy.bloc.core.processor;

import com.nhncorp.lucy.bloc.core.monitor.EventType;
import com.nhncorp.lucy.bloc.core.monitor.Monitor;
import com.nhncorp.lucy.bloc.core.monitor.RequestTrace;

public abstract class RequestProcessor {
    protected final Monitor monitor;

    protected RequestProcessor(Monitor monitor) {
        this.monitor = monitor;
    }

    protected abstract Invoker getInvoker(final String resourcePath)
            throws NotFoundException, InvalidParameterException;

    public BlocResult process(final BlocRequest req) {
        RequestTrace trace = null;
        try {
            trace = monitor.newInvocation(req);
            trace.mark(EventType.PREPARE_INVOCATION);

            Invoker invoker;
            try {
                // An unknown or malformed path is answered with the exception's own result code,
                // and the procedure is never invoked.
                invoker = getInvoker(req.getPath());
            } catch (NotFoundException| InvalidParameterException e) {
                BlocResult failResult = BlocResult.ofFail(e.getResultCode(), e);
                trace.fail(failResult);
                return failResult;
            }
            BlocResult result = invoker.invoke(req, trace);
            // The trace is finished only on success; any failed result, including one built inside
            // the invoker, is recorded with fail.
            if (result.isSuccess()) {
                trace.finish(result);
            } else {
                trace.fail(result);
            }
            return result;
        } catch (Throwable t) {
            BlocResult failResult = BlocResult.ofFail(ResultCode.NOT_DEFINED, t);
            try {
                if (trace != null) {
                    trace.fail(failResult);
                }
            } catch (Throwable ignored) {

            }
            return failResult;
        }
    }
}
