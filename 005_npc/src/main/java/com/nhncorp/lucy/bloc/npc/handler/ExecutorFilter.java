/*
 * Moves each received message off the receiving thread onto a given Executor, which then passes it
 * to the next filter.
 */
package com.nhncorp.lucy.bloc.npc.handler;

import com.nhncorp.lucy.npc.DefaultNpcMessage;

import external.org.apache.mina.common.IoFilter;
import external.org.apache.mina.common.IoFilterAdapter;
import external.org.apache.mina.common.IoSession;

import java.util.concurrent.Executor;

/** 
 * Executor filter
 */
public class ExecutorFilter extends IoFilterAdapter {

    private Executor executor;

    public ExecutorFilter(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void messageReceived(final IoFilter.NextFilter nextFilter, final IoSession ioSession, final Object object) {
        // The payload is read here on the receiving thread and set back on the message inside the
        // task, before the next filter handles it on the executor's thread.
        final Object payload = ((DefaultNpcMessage) object).getUnsafePayload();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                ((DefaultNpcMessage) object).setPayload(payload);
                nextFilter.messageReceived(ioSession, object);
            }
        });
    }
}
