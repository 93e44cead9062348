/*
 * A thread pool executor whose worker threads come from a private factory that names them with a
 * prefix plus a running number and marks them as daemons. Both constructors end in the second one,
 * which builds the pool and then installs the factory. The factory's counter is the only state
 * kept between thread creations.
 */
package com.nhncorp.lucy.bloc.npc.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ManagedExecutor extends ThreadPoolExecutor{

	/**
	 * Supplies an unbounded LinkedBlockingQueue, so tasks wait in the queue once the core threads
	 * are busy and the pool never grows past coreThreadCount.
	 */
	public ManagedExecutor(String threadNamePrefix, int coreThreadCount, int maxThreadCount, long keepAliveTime,
			TimeUnit unit) {
		this(threadNamePrefix, coreThreadCount, maxThreadCount, keepAliveTime, unit, new LinkedBlockingQueue<Runnable>());
	}
	
	public ManagedExecutor(String threadNamePrefix, int coreThreadCount, int maxThreadCount, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue) {
		super(coreThreadCount, maxThreadCount, keepAliveTime, unit, workQueue);
		// Daemon is fixed to true, so these workers never keep the JVM running by themselves.
		ThreadFactory factory = new ManagedThreadFactory(threadNamePrefix, true);
		setThreadFactory(factory);
	}
	
	private class ManagedThreadFactory implements ThreadFactory{
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;
        private final ThreadGroup group;
        private final boolean daemon;

        ManagedThreadFactory(String namePrefix, boolean daemon) {
            SecurityManager s = System.getSecurityManager();
            group = (s != null)? s.getThreadGroup() :
                                 Thread.currentThread().getThreadGroup();
            this.namePrefix = namePrefix;
            this.daemon = daemon;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Names run prefix1, prefix2 and so on; for example, the prefix "npc-" gives "npc-1"
            // then "npc-2". A stack size of 0 leaves the choice to the JVM.
            Thread t = new Thread(group, r,
                                  namePrefix +
                                  threadNumber.getAndIncrement(),
                                  0);
            t.setPriority(Thread.NORM_PRIORITY);
            t.setDaemon(daemon);
            return t;
        }
    }

}
