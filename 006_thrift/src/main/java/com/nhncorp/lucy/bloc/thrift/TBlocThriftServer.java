package com.nhncorp.lucy.bloc.thrift;

import java.lang.reflect.Field;

import org.apache.thrift.server.AbstractNonblockingServer;
import org.apache.thrift.server.TThreadedSelectorServer;
import org.apache.thrift.transport.TTransport;
import org.slf4j.LoggerFactory;

/**
 * Threaded-selector server that keeps its arguments and, around each invocation, stores the
 * connection's own transport in TBlocProcessor.BASE_TRANSPORT. The processor only sees the frame's
 * memory transport, so this is how it finds the client's socket.
 */
public class TBlocThriftServer extends TThreadedSelectorServer {

    private final Args args;

    public TBlocThriftServer(Args args) {
        super(args);
        this.args = args;
    }

    public Args getArgs() {
        return args;
    }

    /**
     * The invocation runs on a worker thread, or on the selector thread when there is no worker
     * pool. Either way the transport is set only for the duration of the call.
     */
    @Override
    protected Runnable getRunnable(final FrameBuffer frameBuffer) {
        final Runnable invocation = super.getRunnable(frameBuffer);
        final TTransport transport = getTransport(frameBuffer);
        return new Runnable() {
            @Override
            public void run() {
                TBlocProcessor.BASE_TRANSPORT.set(transport);
                try {
                    invocation.run();
                } finally {
                    TBlocProcessor.BASE_TRANSPORT.remove();
                }
            }
        };
    }

    /**
     * FrameBuffer keeps the accepted transport in a protected field, reached here by reflection.
     * Null when it cannot be read, which leaves the request's client address unknown.
     */
    private static TTransport getTransport(FrameBuffer frameBuffer) {
        if (FRAME_BUFFER_TRANSPORT_FIELD == null) {
            return null;
        }
        try {
            return (TTransport) FRAME_BUFFER_TRANSPORT_FIELD.get(frameBuffer);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            LoggerFactory.getLogger(TBlocThriftServer.class).warn("Fail to get client transport", e);
            return null;
        }
    }

    private static final Field FRAME_BUFFER_TRANSPORT_FIELD;

    static {
        Field field = null;
        try {
            field = AbstractNonblockingServer.FrameBuffer.class.getDeclaredField("trans_");
            field.setAccessible(true);
        } catch (NoSuchFieldException | SecurityException e) {
            LoggerFactory.getLogger(TBlocThriftServer.class).error("Unable to read client transport", e);
        }
        FRAME_BUFFER_TRANSPORT_FIELD = field;
    }
}
