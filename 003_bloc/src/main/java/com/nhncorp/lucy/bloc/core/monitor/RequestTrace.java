/*
 * Records the lifecycle of one request: creation stamps the start time and the handling thread,
 * mark() appends timestamped events, and fail() or finish() stamps the end and hands the trace to
 * the Monitor. Readers such as StatusLogWriter then query timing, outcome, event marks and, while
 * the request is still running, the stack of the thread that created the trace. The slow flag is
 * set from outside this class.
 */
package com.nhncorp.lucy.bloc.core.monitor;

import com.nhncorp.lucy.bloc.core.module.ProcedureInfo;
import com.nhncorp.lucy.bloc.core.processor.BlocRequest;
import com.nhncorp.lucy.bloc.core.processor.BlocResult;

import java.util.ArrayList;
import java.util.List;

public class RequestTrace {

    private final int id;

    private final Monitor monitor;

    private final BlocRequest rawRequest;

    private ProcedureInfo procedure;

    private final Thread thread;

    private final List<EventMark> marks = new ArrayList<EventMark>();

    private final long start;

    /**
     * -1 means "not yet ended"; isFinished() and getThreadDump() rely on this sentinel, and fail()
     * or finish() replace it.
     */
    private volatile long end = -1;

    private volatile boolean success = false;

    private volatile boolean slow = false;

    private BlocResult result;

    public RequestTrace(Monitor monitor, int id, BlocRequest rawRequest) {
        this(monitor, id, rawRequest, null);
    }

    public RequestTrace(Monitor monitor, int id, BlocRequest rawRequest,
            ProcedureInfo procedure) {
        this.monitor = monitor;
        this.id = id;
        this.rawRequest = rawRequest;
        this.procedure = procedure;
        // Captures the creating thread, so getThreadDump() shows the request's own stack only if
        // the trace is built on the thread that runs the request.
        this.thread = Thread.currentThread();
        this.start = System.currentTimeMillis();
    }

    public void mark(EventType event, Object... args) {
        long time = System.currentTimeMillis();
        EventMark mark = new EventMark(event, time, args);
        marks.add(mark);
    }

    /**
     * Sets end before submitting so that the Monitor sees a finished trace; calling this or
     * finish() again overwrites end and result and submits the trace once more.
     */
    public void fail(BlocResult result) {
        end = System.currentTimeMillis();
        success = false;
        this.result = result;
        monitor.submit(this);
    }

    public void finish(BlocResult result) {
        end = System.currentTimeMillis();
        success = true;
        this.result = result;
        monitor.submit(this);
    }

    public long getStartTime() {
        return start;
    }

    public long getEndTime() {
        return end;
    }

    /**
     * Only meaningful after fail() or finish(); before that end is -1, so the result is a negative
     * number.
     */
    public long getTotalTime() {
        return end - start;
    }

    public int getId() {
        return id;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setProcedure(ProcedureInfo procedure) {
        this.procedure = procedure;
    }

    public ProcedureInfo getProcedureInfo() {
        return procedure;
    }

    public BlocRequest getRawRequest() {
        return rawRequest;
    }

    /**
     * Returns the internal list itself, so callers see later marks and can change it.
     */
    public List<EventMark> getEventMarks() {
        return marks;
    }

    public BlocResult getResult() {
        return result;
    }

    public List<EventMark> getEventMarks(EventType type) {
        List<EventMark> result = new ArrayList<EventMark>();
        for (EventMark mark : marks) {
            if (mark.getType() == type) {
                result.add(mark);
            }
        }
        return result;
    }

    public EventMark getFirstEventMark(EventType type) {
        for (EventMark mark : marks) {
            if (mark.getType() == type) {
                return mark;
            }
        }
        return null;
    }

    public boolean isFinished() {
        return end != -1;
    }

    /**
     * Returns null once the request has ended, because the captured thread may by then be serving
     * other work.
     */
    public StackTraceElement[] getThreadDump() {
        if (isFinished()) {
            return null;
        }

        return thread.getStackTrace();
    }

    public boolean isSlow() {
        return slow;
    }

    public void setSlow(boolean slow) {
        this.slow = slow;
    }
}
