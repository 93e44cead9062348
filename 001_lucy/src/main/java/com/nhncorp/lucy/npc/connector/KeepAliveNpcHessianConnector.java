/*
 * Wraps a lightweight or NIO Hessian connector that is built on first use and released again once
 * keepAliveTime ms pass with no new send. invoke counts itself in invokeCount. When the inner
 * connector is missing or invalid, invoke builds it under the write lock of a shared
 * ReentrantReadWriteLock, then sends under the read lock and counts each pending reply in
 * waitingToReceiveMessageCount. A daemon watcher thread running CheckIntervalTask sleeps until the
 * deadline that each send pushes forward, waits until no caller, reply or lock holder is left, and
 * then disposes the inner connector while holding the write lock. Failures reach callers as
 * futures holding a DefaultFault rather than as exceptions, and dispose shuts the whole object
 * down for good.
 */
package com.nhncorp.lucy.npc.connector;

import com.nhncorp.lucy.net.call.DefaultFault;
import com.nhncorp.lucy.net.invoker.DefaultInvocationFuture;
import com.nhncorp.lucy.net.invoker.InvocationFuture;
import com.nhncorp.lucy.net.invoker.InvocationFutureListener;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 주기적으로 watch dog thread를 돌려서 일정시간이 경과된 다음 connection을 close한다.
 */
public class KeepAliveNpcHessianConnector extends AbstractConnector {
	
	private final Logger logger = Logger.getLogger(getClass().getName());
	/**
	 * Defaults used by the shorter constructors: a 10000 ms call timeout, a 300000 ms keep-alive
	 * and UTF-8.
	 */
	private final static long DEFAULT_CALL_TIMEOUT = 10000;
	private final static long DEFAULT_KEEP_ALIVE_TIME = 300000; // 5분
	private final static Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
	
	/**
	 * Null before the first call and after the watcher or dispose has released it. It is only
	 * replaced or cleared while the write lock is held.
	 */
	private volatile AbstractConnector connector = null;
	
	/**
	 * Sends hold the read lock, so several can run at once. Building, disposing and the watcher's
	 * idle check take the write lock, so the connector is never swapped under a running send.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	
	// 오류가 발생해서 해당 접속을 더이상 사용할 수 없을 때 isValid 상태를 다음 접속시 리셋해주도록 한다.
	private volatile boolean isValid = true;
	/**
	 * Set by dispose and never cleared, so once true every later invoke returns a fault.
	 */
	private volatile boolean isShutdowned = false;
	/**
	 * Counts sent calls whose future has not yet completed. The watcher will not dispose while
	 * this is above zero.
	 */
	private final AtomicInteger waitingToReceiveMessageCount = new AtomicInteger(0);
	/**
	 * Counts callers currently inside invoke, including time spent rebuilding the connector.
	 */
	private final AtomicInteger invokeCount = new AtomicInteger(0);
	
	private final CheckIntervalTask checkIntervalTask;
	private volatile Thread checkingThread = null;

	public KeepAliveNpcHessianConnector(InetSocketAddress address) {
		this(address, DEFAULT_KEEP_ALIVE_TIME);
	}

	public KeepAliveNpcHessianConnector(InetSocketAddress address,
			long keepAliveTime) {
		this(address, keepAliveTime, DEFAULT_CALL_TIMEOUT);
	}

	public KeepAliveNpcHessianConnector(InetSocketAddress address,
			long keepAliveTime, long timeoutMillis) {
		this(address, keepAliveTime, timeoutMillis, DEFAULT_CHARSET);
	}

	public KeepAliveNpcHessianConnector(InetSocketAddress address,
			long keepAliveTime, long timeoutMillis, Charset charset) {
		super(address, keepAliveTime, timeoutMillis, charset);
		// Checked through getOption() after the super constructor has stored the value. Zero or
		// negative values are rejected with IllegalArgumentException before the watcher task is
		// created.
		if (getOption().getKeepAliveTime() <= 0) {
			throw new IllegalArgumentException(
					"keepAliveTime must be greater than 0.");
		}
		checkIntervalTask = new CheckIntervalTask();
	}

	/**
	 * Package-private variant taking a full option, with the same keepAliveTime rule.
	 */
	KeepAliveNpcHessianConnector(NpcConnectorOption option) {
		super(option);
		if (option.getKeepAliveTime() <= 0) {
			throw new IllegalArgumentException(
					"keepAliveTime must be greater than 0.");
		}
		checkIntervalTask = new CheckIntervalTask();
	}

	/**
	 * Reports false after dispose. Otherwise it reports the flag that a failed build or send
	 * clears and the next successful send sets again.
	 */
	public boolean isValid() {
		if (isShutdowned) {
			return false;
		} else {
			return isValid;
		}
	}

	public InvocationFuture invoke(String objectName, String methodName,
			Object... params) {
		return invoke(objectName, methodName, this.getDefaultCharset(), params);
	}

	/**
	 * The increment and the finally decrement bracket the whole call, so the watcher keeps waiting
	 * while any caller is inside, even if invokeImpl throws.
	 */
	public InvocationFuture invoke(String objectName, String methodName,
			Charset charset, Object... params) {
		try {
			invokeCount.incrementAndGet();
			return invokeImpl(objectName, methodName, charset, params);
		} finally {
			invokeCount.decrementAndGet();
		}
		
	}
	
	private InvocationFuture invokeImpl(String objectName, String methodName,
			Charset charset, Object... params) {
		// After shutdown nothing is thrown; the caller gets a future that is already completed
		// with a fault.
		if (isShutdowned) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("KeepAliveNpcConnector already shutdown.");
			}
			final DefaultInvocationFuture future = new DefaultInvocationFuture();
			future.setReady(new DefaultFault("KeepAliveNpcConnector already shutdown."));
			return future;
		}
		// This check is unsynchronized. initializeConnector repeats it under the write lock, so
		// callers racing here build at most one connector.
		if ( (connector == null) || (!connector.isValid())) {
			try {
				initializeConnector();
			} catch (Exception e) {
				// A build failure marks this object invalid and comes back as a completed future
				// with fault code "500" and a message from makeErrorMessage.
				isValid = false;
				final DefaultInvocationFuture future = new DefaultInvocationFuture();
				String message = makeErrorMessage(e.getMessage(), objectName, methodName, params);
				future.setReady(new DefaultFault("500", message, e));
				return future;
			}
		} 
		try {
			return sendNpcMessage(objectName, methodName, charset, params);
		} catch (Exception e) {
			// A send failure is handled like a build failure. The next invoke rebuilds only if the
			// inner connector itself reports invalid.
			isValid = false;
			final DefaultInvocationFuture future = new DefaultInvocationFuture();
			String message = makeErrorMessage(e.getMessage(), objectName, methodName, params);
			future.setReady(new DefaultFault("500", message, e));
			return future;
		}
	}

	/**
	 * Logs a warning if called again but still runs. With no connector and no watcher it only sets
	 * the flag. Otherwise it waits for the write lock, so it blocks until running sends release
	 * their read locks, then disposes the inner connector and stops the watcher loop.
	 */
	public void dispose() {
		
		if (isShutdowned) {
			logger.warning("KeepAliveNpcConnector already shutdown.");
		}
		
		if ( (connector == null) && (checkingThread == null) ){
			isShutdowned = true;
			return;
		}
		
		final Lock connectorLock= lock.writeLock();
		connectorLock.lock();
		try {
			if (connector != null) {
				connector.dispose();
			}
		} finally { 
			connectorLock.unlock();
			connector = null;
			checkingThread = null;
			isShutdowned = true;
			checkIntervalTask.quit();
		}
		
	}
	
	/**
	 * Runs on the watcher while it already holds the write lock. The lock is reentrant, so taking
	 * it again does not block. Unlike dispose it leaves isShutdowned false, so the next invoke
	 * finds connector null and builds a new connector and a new watcher.
	 */
	private void disposeByWorker() {
		
		if ( (connector == null) && (checkingThread == null) ){
			return;
		}
		
		final Lock connectorLock= lock.writeLock();
		
		connectorLock.lock();
		
		// A reply that became pending after the watcher's check cancels this round: the lock is
		// released and the connector is kept.
		if (waitingToReceiveMessageCount.get() > 0) {
			connectorLock.unlock();
			return;
		}
		try {
			if (connector != null) {
				connector.dispose();
			}
		} finally {
			connectorLock.unlock();
			connector = null;
			checkingThread = null;
			// quit ends this watcher's loop after the current round. checkingThread is cleared so
			// initializeConnector starts a fresh thread.
			checkIntervalTask.quit();
		}
	}

	/**
	 * True only while not shut down and a built inner connector reports itself valid. It is false
	 * before the first call and after an idle dispose.
	 */
	public boolean isOnConnect() {
		if (isShutdowned) {
			return false;
		} 
		if (connector==null) {
			return false;
		}
		return connector.isValid();
	}

	/**
	 * Waits up to 60 s for the write lock and throws NpcCallException if it cannot get it. Under
	 * the lock it re-checks shutdown and validity, disposes a stale connector, and builds
	 * LightWeightNpcHessianConnector when the option is lightweight or NioNpcHessianConnector
	 * otherwise, copying this object's timeout.
	 */
	private void initializeConnector() throws NpcCallException,
			InterruptedException {
		
		Lock connectorLock= lock.writeLock();
		try {
			if(!connectorLock.tryLock(60, TimeUnit.SECONDS)) {
				throw new NpcCallException("Can't acquire KeepAliveNpcConnector connectorlock.");
			}	
		} catch (InterruptedException e) {
			throw e;
		}

		try {
			if (isShutdowned) {
				if (logger.isLoggable(Level.WARNING)) {
					logger.warning("KeepAliveNpcConnector already shutdown.");
				}
				throw new NpcCallException("KeepAliveNpcConnector already shutdown.");
			}
			if ( (connector != null) && (connector.isValid()) ){
				return;
			}
			if (connector != null) {
				connector.dispose();
			}
			
			NpcConnectorOption npcConnectorOption = getOption();
			if (getOption().isLightWeight() ) {
				connector = new LightWeightNpcHessianConnector(npcConnectorOption);
				connector.setTimeout(getTimeout());
			} else {
				connector = new NioNpcHessianConnector(npcConnectorOption);
				connector.setTimeout(getTimeout());				
			}
			
			// A watcher is started only if none is alive. init sets the deadline to now, so the
			// new thread first sleeps about 100 ms, and the send that follows calls postpone to
			// move the deadline out.
			if ( (checkingThread == null) || (!checkingThread.isAlive()) ) {
				checkIntervalTask.init();
				checkingThread = new Thread(checkIntervalTask, "NpcCaller Watcher Thread");
				checkingThread.setDaemon(true);
				checkingThread.start();					
				waitingToReceiveMessageCount.set(0);
			}
			
		} finally {
			connectorLock.unlock();
		}
	}

	/**
	 * Waits up to 60 s for the read lock. On timeout it returns a faulted future instead of
	 * throwing.
	 */
	private InvocationFuture sendNpcMessage(String objectName,
			String methodName, Charset charset, Object... params) throws InterruptedException, NpcCallException {
		
		Lock invokeLock= lock.readLock();
		try {
			if(! invokeLock.tryLock(60, TimeUnit.SECONDS)) {
				DefaultInvocationFuture future = new DefaultInvocationFuture();
				future.setReady(new DefaultFault("Can't acquire KeepAliveNpcConnector invokelock."));
				return future;
			}	
		} catch (InterruptedException e) {
			throw e;
		}

		try {
			if (isShutdowned) {
				if (logger.isLoggable(Level.WARNING)) {
					logger.warning("KeepAliveNpcConnector already shutdown.");
				}
				throw new NpcCallException("KeepAliveNpcConnector already shutdown.");
			}
			// The watcher may have disposed the connector while this call waited for the lock. It
			// is built again without the read lock, which initializeConnector's write lock needs.
			AbstractConnector current = connector;
			while (current == null) {
				invokeLock.unlock();
				try {
					initializeConnector();
				} finally {
					invokeLock.lock();
				}
				current = connector;
			}
			// Each send moves the idle deadline to now plus keepAliveTime before the call goes
			// out.
			checkIntervalTask.postpone();
			final InvocationFuture invocationFuture = current.invoke(objectName, methodName, charset, params);
			
			// Counted after invoke returns; the listener lowers the count when the future
			// completes.
			waitingToReceiveMessageCount.incrementAndGet();
			
			invocationFuture.addListener(new InvocationFutureListener() {
				public void invocationComplete(InvocationFuture future) throws Exception {
					waitingToReceiveMessageCount.decrementAndGet();
				}
			});
			// A successful send restores isValid after an earlier failure.
			isValid = true;
			return invocationFuture;
		} finally {
			invokeLock.unlock();
		}
	}

	/**
	 * Produces "<message> dest:<address>  call:<object>/<method>?[<params>]". A null prevMessage
	 * appears as "null", and the params are printed through Arrays.asList.
	 */
	public String makeErrorMessage(String prevMessage, String objectName, String methodName, Object... params) {
		StringBuilder errorMessage = new StringBuilder();
		errorMessage.append(prevMessage);
				
		errorMessage.append(" dest:").append(getOption().getAddress()).append(' ');
		errorMessage.append(" call:").append(objectName).append('/').append(methodName).append('?').append(Arrays.asList(params));
		return errorMessage.toString();
	}

	
	/**
	 * Stores the timeout and passes it to a live inner connector. A connector built later gets it
	 * in initializeConnector.
	 */
	public void setTimeout(long timeout) {
		super.setTimeout(timeout);
		if(connector != null) {
			connector.setTimeout(timeout);
		}
	}
	
	/**
	 * The watcher loop. checkingTime is the idle deadline in epoch ms, and escapeCondition, set by
	 * quit, ends the loop.
	 */
	private class CheckIntervalTask implements Runnable {

		private volatile long checkingTime;
		private volatile boolean escapeCondition = false;

		void init() {
			this.escapeCondition = false;
			this.checkingTime = System.currentTimeMillis();
		}

		void quit() {
			this.escapeCondition = true;
		}

		public void run() {
			while (!this.escapeCondition) {
				
				try {
					// Sleeps until 100 ms past the deadline. Example: keepAliveTime 300000 and a
					// last send at time T give checkingTime T+300000, so the thread wakes at
					// T+300100. A send during the sleep moves checkingTime, so the check below
					// finds the deadline not yet passed.
					Thread.sleep(checkingTime - System.currentTimeMillis() + 100);
				} catch (InterruptedException e) {
					if (logger.isLoggable(Level.INFO)) {
						logger.log(Level.INFO, "Thread sleep interrupted. " + e.getMessage(), e);
					}
				}
				
				Lock connectorLock= lock.writeLock();
				try {
					// Evaluation short-circuits, so tryLock is only tried once no caller is inside
					// invoke, no reply is pending and nobody holds the lock. While any of those is
					// true, or tryLock times out after keepAliveTime ms, it polls every 200 ms.
					while(
							(invokeCount.get() > 0)
							|| (waitingToReceiveMessageCount.get() > 0)
							|| (lock.getReadLockCount() > 0)
							|| lock.isWriteLocked()
							|| (!connectorLock.tryLock(getOption().getKeepAliveTime(), TimeUnit.MILLISECONDS))
							) {
						
						Thread.sleep(200);
						
						if(System.currentTimeMillis() > checkingTime) {
							if(logger.isLoggable(Level.INFO)) {
								logger.info("KeepAliveNpcHessianConnector will be disposed.");
							}
						}
					}
					// Holding the write lock, it disposes only if the deadline has passed. A send
					// made while it waited has moved checkingTime, so the loop goes back to sleep
					// instead.
					if(System.currentTimeMillis() > checkingTime) {
						disposeByWorker();
					}
				} catch (InterruptedException e) {
					if (logger.isLoggable(Level.INFO)) {
						logger.log(Level.INFO, "Thread sleep interrupted. " + e.getMessage(), e);
					}						
				} finally {
					// Releases only when the write lock was actually taken; an interrupt or a
					// failed tryLock leaves nothing to release.
					if(lock.isWriteLockedByCurrentThread()) {
						connectorLock.unlock();
					}
				}
				
			}
		}

		public void postpone() {
			this.checkingTime = System.currentTimeMillis() + KeepAliveNpcHessianConnector.this.getOption().getKeepAliveTime();
		}
	}
}
