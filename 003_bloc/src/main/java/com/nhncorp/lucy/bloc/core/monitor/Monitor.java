/*
 * Lifecycle and per-request hooks of the monitoring component: initialize with modules and
 * protocol handlers, then start and stop; newInvocation creates a trace for each incoming request,
 * and submit takes it back when done.
 */
package com.nhncorp.lucy.bloc.core.monitor;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.module.ModuleInfo;
import com.nhncorp.lucy.bloc.core.processor.BlocRequest;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolHandler;

import java.util.List;

public interface Monitor {
    public void initialize(List<ModuleInfo> modules, List<ProtocolHandler> protocolHandlers);

    public void updateConfiguration();

    public void start() throws BlocException;

    public void stop() throws BlocException;

    public RequestTrace newInvocation(BlocRequest request);

    public void submit(RequestTrace trace);
}
