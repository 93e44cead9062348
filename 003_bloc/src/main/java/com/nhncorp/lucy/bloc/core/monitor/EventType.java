/*
 * Processing stages of a request, recorded as event marks.
 */
package com.nhncorp.lucy.bloc.core.monitor;

public enum EventType {
    PREPARE_INVOCATION, PREPARE_INTERCEPTORS, START_INBOUND_INTERCEPTORS, INVOKE_PROCEDURE, START_OUTBOUND_INTERCEPTORS,
}
