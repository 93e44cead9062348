/*
 * Shares one set of MINA thread pools among the connectors that use this instance. Each connector
 * calls initializeThreadPool when it starts, which counts it and lazily creates four pools: the
 * I/O worker pool, the ordered Hessian executor, the NioProcessor pool that runs on the worker
 * pool, and a cached boss pool. disposeThreadPool lowers the count, and only the caller that
 * brings it to zero tears everything down, disposing the processor pool before shutting down the
 * executors. The two lifecycle methods take the write lock. The getters take the read lock and
 * throw NullPointerException before the first initialize or after the last dispose.
 */
package com.nhncorp.lucy.npc.connector;

import com.nhncorp.lucy.net.invoker.DefaultInvocationFuture;
import com.nhncorp.lucy.npc.util.NpcThreadFactory;

import external.org.apache.mina.common.SimpleIoProcessorPool;
import external.org.apache.mina.filter.executor.OrderedThreadPoolExecutor;
import external.org.apache.mina.transport.socket.nio.NioProcessor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * 1. Boss Thread(accept thread in server) 2. I/O Thread(select thread in server) :
 * NioProcessor 3. Worker Thread
 *
 */
class NpcThreadPool {

    private final Logger logger = Logger.getLogger(getClass().getName());

    /**
     * 쓰레드풀 및 IoProcessor 개수.
     */
    private final static int POOL_SIZE = Runtime.getRuntime().availableProcessors() + 1;

    /**
     * The write lock serializes creation and teardown, so no caller sees a half-built or
     * half-disposed set of pools; the read lock lets the getters run concurrently with each other.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    private final Lock write = lock.writeLock();

    private final Lock read = lock.readLock();

    // I/O 쓰레드
    private SimpleIoProcessorPool simplePool = null;

    // I/O 쓰레드가 사용할 Executor
    private ExecutorService processorPool = null;

    // filterChain을 담당하는 Executor
    private ExecutorService hessianExecutors = null;

    /**
     * A cached pool adds a thread for each concurrent task with no upper bound.
     */
    private ExecutorService bossExecutors = null;

    // Connector가 몇개 존재하는지 체크하기 위한 변수임.
    private int connectorReferenceCount = 0;

    void initializeThreadPool() {
        write.lock();
        try {
            // The count rises before the null checks, so every call, even one made after the pools
            // already exist, needs a matching disposeThreadPool.
            connectorReferenceCount++;

            if (processorPool == null) {
                // A fixed pool of POOL_SIZE threads, the processor count plus one (9 on an 8-core
                // machine). simplePool runs on it, so it has to exist first.
                processorPool = Executors.newFixedThreadPool(POOL_SIZE, new NpcThreadFactory(
                        "External-Mina I/O Worker"));
            }
            if (hessianExecutors == null) {
                // The workers never idle out: MINA's executor ends an idle core worker with a
                // NullPointerException and still counts it as idle, so no task would run again.
                hessianExecutors = new OrderedThreadPoolExecutor(POOL_SIZE, POOL_SIZE, Integer.MAX_VALUE, TimeUnit.SECONDS,
                        new NpcThreadFactory("Hessian Executors"));
            }
            if (simplePool == null) {
                // Creates POOL_SIZE NioProcessor instances that run their work on processorPool.
                simplePool = new SimpleIoProcessorPool(NioProcessor.class, processorPool, POOL_SIZE);
            }
            if (bossExecutors == null) {
                bossExecutors = Executors.newCachedThreadPool(new NpcThreadFactory("External-Mina I/O Boss"));
            }

            DefaultInvocationFuture.init();
        } finally {
            write.unlock();
        }
    }

    /**
     * 여러개의 Connector의 쓰레드풀이 공유되는 설계이기 때문에 참조계수를 측정해서 최후로 닫는 Connector가 쓰레드풀도 닫아야 한다.
     */
    void disposeThreadPool() {
        write.lock();
        try {
            connectorReferenceCount--;

            // A dispose without a matching initialize would drive the count below zero. It is
            // logged and clamped to 0, and teardown then proceeds as if this were the last
            // connector.
            if (connectorReferenceCount < 0) {
            	if(logger.isLoggable(Level.WARNING)) {
            		logger.warning("Unexpected case : connectorReferenceCount is less than 0");
            	}
                connectorReferenceCount = 0;
            }

            // 아직 Connector가 사용하고 있으면 반환
            if (connectorReferenceCount != 0) {
                // Other connectors still hold references, so the shared pools stay up. For
                // example, two initializes and one dispose leave the count at 1 and return here.
                return;
            }

            // IoProcessorPool dispose 호출함. 모든 세션이 제거되게 됨.
            if (simplePool != null) {
                // Disposed first, while processorPool, which runs the processors, still has its
                // threads.
                simplePool.dispose();
                simplePool = null;
            }

            DefaultInvocationFuture.destroy();

            // MINA쓰레드가 모두 종료될때를 기다림.
            try {
                // A fixed 100 ms pause taken while the write lock is still held, so getters and
                // new initializers block for at least that long.
                TimeUnit.MILLISECONDS.sleep(100);
            } catch (InterruptedException e) {
            	if(logger.isLoggable(Level.FINEST)) {
            		logger.finest(e.getMessage());
            	}
            	// Restores the interrupt flag for the caller; teardown continues either way.
            	Thread.currentThread().interrupt();
            }

            // 모든 존재하는 쓰레드들을 중단하게 됨. hessianExecutors 종료.
            if (hessianExecutors != null) {
                // shutdown lets queued tasks finish but accepts no new ones. Nulling the field
                // makes the getters throw and lets the next initializeThreadPool build a fresh
                // pool.
                hessianExecutors.shutdown();
                hessianExecutors = null;
            }

            if (processorPool != null) {
                processorPool.shutdown();
                processorPool = null;
            }

            if (bossExecutors != null) {
                bossExecutors.shutdown();
                bossExecutors = null;
            }
        } finally {
            write.unlock();
        }
    }

    SimpleIoProcessorPool getSimplePool() {
        read.lock();
        try {
            // Throws instead of returning null, so a caller learns at once that no initialize is
            // outstanding.
            if (this.simplePool == null) {
                throw new NullPointerException("simplePool");
            }
            return this.simplePool;
        } finally {
            read.unlock();
        }
    }

    ExecutorService getHessianExecutors() {
        read.lock();
        try {
            if (this.hessianExecutors == null) {
                throw new NullPointerException("hessianExecutors");
            }
            return this.hessianExecutors;
        } finally {
            read.unlock();
        }
    }

    public ExecutorService getBossExecutors() {
        read.lock();
        try {
            if (this.bossExecutors == null) {
                throw new NullPointerException("bossExecutors");
            }
            return this.bossExecutors;
        } finally {
            read.unlock();
        }
    }

}
