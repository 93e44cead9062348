/*
 * Reads the Thrift server settings from the shared configuration on every call, falling back to
 * defaults of port 10098, 200 worker threads and 2 selector threads.
 */
package com.nhncorp.lucy.bloc.thrift;

import com.nhncorp.lucy.bloc.core.conf.Configuration;

public class ThriftConfiguration {
    /**
     * Full property keys looked up in the wrapped configuration.
     */
    public static final String SELECTOR_THREAD = "bloc.protocol.thrift.thread.selector";
    public static final String WORKER_THREAD = "bloc.protocol.thrift.thread.worker";
    public static final String PORT = "bloc.protocol.thrift.port";

    private final Configuration raw;

    public ThriftConfiguration(Configuration raw) {
        this.raw = raw;
    }

    public int getPort() {
        return raw.getInt(PORT, 10098);
    }

    public int getWorkerThread() {
        return raw.getInt(WORKER_THREAD, 200);
    }

    public int getSelectorThread() {
        return raw.getInt(SELECTOR_THREAD, 2);
    }
}
