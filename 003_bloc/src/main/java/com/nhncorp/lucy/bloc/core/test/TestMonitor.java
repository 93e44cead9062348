/*
 * Meets the Monitor contract with no effect. Lifecycle and configuration calls do nothing and
 * submitted traces are dropped, so tests run without any monitoring backend.
 */
package com.nhncorp.lucy.bloc.core.test;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.module.ModuleInfo;
import com.nhncorp.lucy.bloc.core.monitor.Monitor;
import com.nhncorp.lucy.bloc.core.monitor.RequestTrace;
import com.nhncorp.lucy.bloc.core.processor.BlocRequest;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolHandler;

import java.util.List;

public class TestMonitor implements Monitor {

    @Override
    public void initialize(List<ModuleInfo> modules, List<ProtocolHandler> protocolHandlers) {
        // do nothing
    }

    @Override
    public void updateConfiguration() {
        // do nothing
    }

    @Override
    public void start() throws BlocException {
        // do nothing
    }

    @Override
    public void stop() throws BlocException {
        // do nothing
    }

    @Override
    public RequestTrace newInvocation(BlocRequest request) {
        // Still returns a real RequestTrace, built with 0 as its numeric argument, so code that
        // uses the trace keeps working. submit later discards it.
        return new RequestTrace(this, 0, request);
    }

    @Override
    public void submit(RequestTrace trace) {
        // do nothing
    }
}
