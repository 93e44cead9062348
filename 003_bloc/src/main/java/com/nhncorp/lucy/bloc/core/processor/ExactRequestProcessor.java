/*
 * Request processor bound to one procedure invoker: getInvoker ignores the path and returns the
 * same invoker for every request.
 */
package com.nhncorp.lucy.bloc.core.processor;

import com.nhncorp.lucy.bloc.core.module.ProcedureInfo;
import com.nhncorp.lucy.bloc.core.monitor.Monitor;

public class ExactRequestProcessor extends RequestProcessor {

    private final ProcedureInvoker invoker;

    public ExactRequestProcessor(Monitor monitor, ProcedureInvoker invoker) {
        super(monitor);
        this.invoker = invoker;
    }

    @Override
    protected Invoker getInvoker(String path) throws NotFoundException {
        return invoker;
    }
    
    public ProcedureInfo getProcedureInfo() {
        return invoker.getProcedureInfo();
    }
}
