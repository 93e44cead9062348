/*
 * Single entry point that runs a request under a trace and reports the outcome as a BlocResult; it
 * declares no checked exceptions.
 */
package com.nhncorp.lucy.bloc.core.processor;

import com.nhncorp.lucy.bloc.core.monitor.RequestTrace;

public interface Invoker {

    BlocResult invoke(BlocRequest req, RequestTrace trace);

}
