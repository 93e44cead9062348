/*
 * Records one processing event: its type, its time and optional arguments, keeping the given
 * varargs array as it is.
 */
package com.nhncorp.lucy.bloc.core.monitor;

public class EventMark {
    private final EventType type;
    private final long time;
    private final Object[] arguments;

    public EventMark(EventType type, long time, Object... args) {
        this.type = type;
        this.time = time;
        this.arguments = args;
    }

    public EventType getType() {
        return type;
    }

    public long getTime() {
        return time;
    }

    public Object[] getArguments() {
        return arguments;
    }
}
