package com.nhncorp.lucy.common.runtime;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 실행된 Process 의 time out 을 감시하는 타이머. After start, its daemon thread waits for the
 * timeout and then tells every observer, unless stop was called first.
 */
public class Watchdog implements Runnable {

    private final List<TimeoutObserver> observers = new CopyOnWriteArrayList<TimeoutObserver>();

    private final long timeout;

    private boolean stopped = false;

    /**
     * @param timeout milliseconds to wait; must be positive
     */
    public Watchdog(long timeout) {
        if (timeout < 1) {
            throw new IllegalArgumentException("timeout must not be less than 1.");
        }
        this.timeout = timeout;
    }

    public void addTimeoutObserver(TimeoutObserver observer) {
        observers.add(observer);
    }

    public synchronized void start() {
        stopped = false;
        Thread thread = new Thread(this, "WATCHDOG");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    public void run() {
        synchronized (this) {
            long until = System.currentTimeMillis() + timeout;
            long now;
            while (!stopped && until > (now = System.currentTimeMillis())) {
                try {
                    wait(until - now);
                } catch (InterruptedException e) {
                    // keeps waiting until the timeout or stop
                }
            }
            if (stopped) {
                return;
            }
        }
        fireTimeoutOccured();
    }

    protected void fireTimeoutOccured() {
        for (TimeoutObserver observer : observers) {
            observer.timeoutOccured(this);
        }
    }
}
