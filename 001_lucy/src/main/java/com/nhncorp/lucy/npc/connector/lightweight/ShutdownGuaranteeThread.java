package com.nhncorp.lucy.npc.connector.lightweight;

import com.nhncorp.lucy.npc.config.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * It is just simple Thread but wrap target Runnable method.
 * It is used for await the termination of target Runnable until given time.
 */
public class ShutdownGuaranteeThread extends Thread {
    
    private final Thread thread;

    private final CountDownLatch finishLatch = new CountDownLatch(1);
    /**
     * Create an instance of the given Runnable
     * @param job A Runnable job
     * @param threadName thread name.
     */
    public ShutdownGuaranteeThread(Runnable job, String threadName) {
        thread = new Thread(job);
        setName(threadName);
    }
    
    @Override
    public void run() {
        try {
           thread.run();
        } finally {
            finishLatch.countDown();
        }
    }
    
    /**
     * Wait for finish the job of this thread.
     */
    public void awaitFinish() {
        try {
            finishLatch.await(Config.getInstance().getLightWeightConnectorCloseTimeout(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

}
