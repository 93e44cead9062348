package com.nhncorp.lucy.npc.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named after the pool, followed by a number: "Hessian Executors-1".
 */
public class NpcThreadFactory implements ThreadFactory {

    private final String name;

    private final AtomicInteger threadNumber = new AtomicInteger(1);

    public NpcThreadFactory(String name) {
        this.name = name;
    }

    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, name + "-" + threadNumber.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }
}
