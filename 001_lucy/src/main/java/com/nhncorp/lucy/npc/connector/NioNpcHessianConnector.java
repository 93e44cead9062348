/*
 * Keeps one MINA connection, over TCP or UDP, to an NPC server and sends Hessian calls over it,
 * pairing each reply with its caller by transaction id. Each inbound message passes through the
 * NPC codec, an optional secure codec, an executor and the Hessian codec before reaching the inner
 * handler. invoke builds a message, and sendNpcMessage registers a future in futureMap before
 * sendMessage writes it, reconnecting first if allowed. The handler removes the future on reply
 * and completes it. dispose and the close of the current session both fail every pending future,
 * under a write lock that keeps sends out meanwhile.
 */
package com.nhncorp.lucy.npc.connector;

import com.nhncorp.lucy.hessian.HessianCodecFilter;
import com.nhncorp.lucy.net.call.DefaultCall;
import com.nhncorp.lucy.net.call.Reply;
import com.nhncorp.lucy.net.invoker.DefaultInvocationFuture;
import com.nhncorp.lucy.net.invoker.InvocationFuture;
import com.nhncorp.lucy.npc.DefaultNpcMessage;
import com.nhncorp.lucy.npc.NpcMessage;
import com.nhncorp.lucy.npc.NpcProtocolCodecFactory;
import com.nhncorp.lucy.npc.NpcTimeoutException;
import com.nhncorp.lucy.npc.connector.timeout.TimeoutFutureListener;
import com.nhncorp.lucy.npc.connector.timeout.TimeoutFutureListenerFactory;
import com.nhncorp.lucy.npc.security.KeyExchangerClient;
import com.nhncorp.lucy.npc.security.KeyExchangerServer;
import com.nhncorp.lucy.npc.security.SecureNpcCodecFilter;
import com.nhncorp.lucy.npc.util.TimeoutUtils;

import external.org.apache.mina.common.CloseFuture;
import external.org.apache.mina.common.ConnectFuture;
import external.org.apache.mina.common.IoConnector;
import external.org.apache.mina.common.IoFuture;
import external.org.apache.mina.common.IoFutureListener;
import external.org.apache.mina.common.IoHandlerAdapter;
import external.org.apache.mina.common.IoSession;
import external.org.apache.mina.common.WriteFuture;
import external.org.apache.mina.filter.codec.ProtocolCodecFilter;
import external.org.apache.mina.filter.codec.ProtocolDecoderException;
import external.org.apache.mina.filter.executor.ExecutorFilter;
import external.org.apache.mina.transport.socket.DatagramSessionConfig;
import external.org.apache.mina.transport.socket.SocketSessionConfig;
import external.org.apache.mina.transport.socket.nio.NioDatagramConnector;
import external.org.apache.mina.transport.socket.nio.NioSocketConnector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * 
 * NPC 프로토콜을 상위계층에서 Hessian으로 하는 Connector 이다.
 * 
 * 
 */
class NioNpcHessianConnector extends AbstractConnector {
	private final Logger logger = Logger.getLogger(getClass().getName());
	// socket
	private IoConnector connector;

	// sending/deletion locking
	private final ReentrantReadWriteLock connectionLock = new ReentrantReadWriteLock();
	/**
	 * Many senders may hold the read lock at once, since writes only need a live session.
	 */
	private final Lock sendingLock = connectionLock.readLock();
	/**
	 * The write lock is taken only by cancelAllRequest, so pending futures are failed and the map
	 * is cleared while no write is in progress.
	 */
	private final Lock deletionLock = connectionLock.writeLock();

	/**
	 * Pending calls by transaction id. Entries are added in sendNpcMessage. They are removed on
	 * reply, on a synchronous send failure, on cancellation, or by the listener chosen from
	 * timeoutMessageClearTime.
	 */
	private final ConcurrentMap<Integer, InvocationFuture> futureMap = new ConcurrentHashMap<Integer, InvocationFuture>();

	/**
	 * These are volatile so that sendMessage, isValid and the handler threads see dispose and
	 * reconnect updates without taking a lock.
	 */
	private volatile boolean disposed;
	private volatile boolean disposing;
	private volatile IoSession ioSession;

	/**
	 * Number of attempts newNioSocketConnector makes to construct the socket connector.
	 */
	private static final int MAXLIMIT_TRTTOCONNECT = 10;

	/**
	 * Used for the TCP send and receive buffers; UDP uses five times this, 71680 bytes.
	 */
	private static final int SOCKET_BUFFER_SIZE = 14 * 1024;

	static final long DEFAULT_TIMEOUT_MILLIS = 60 * 1000L;

	static final long DEFAULT_CONNECT_TIMEOUT = 3 * 1000L;

	/**
	 * Shared by every instance. Each initialize calls initializeThreadPool, and each dispose or
	 * failed initialize calls disposeThreadPool, so the two must stay paired.
	 */
	private static final NpcThreadPool THREAD_POOL = new NpcThreadPool();

	/**
	 * create new instance with the given option and connect to the server
	 * 
	 */
	NioNpcHessianConnector(final NpcConnectorOption option)
			throws NpcCallException {
		super(option);
		// Connects eagerly, including the key exchange when secure, so a constructed instance
		// already has a session, or the constructor threw.
		this.initialize();
	}

	private void initialize() throws NpcCallException {
		// Rejected before the thread pool is touched, so nothing needs releasing here.
		if (getOption().isStreamMode()) {
			throw new UnsupportedOperationException(
					"NioNpcConnector) Stream Function hasn't be implemented, yet.");
		}

		THREAD_POOL.initializeThreadPool();

		// Same monitor as the synchronized connect and dispose, so they cannot interleave with
		// setup.
		synchronized (this) {
			if (this.isTcp()) {

				connector = newNioSocketConnector();
				SocketSessionConfig sessionConfig = (SocketSessionConfig) connector
						.getSessionConfig();
				sessionConfig.setTcpNoDelay(true);
				sessionConfig.setReceiveBufferSize(SOCKET_BUFFER_SIZE);
				sessionConfig.setSendBufferSize(SOCKET_BUFFER_SIZE);

				long timeout = this.getOption().getTimeout();
				// The write timeout is set in seconds with a floor of 180. For example, 60000 ms
				// gives 180, 300000 ms gives 300, and any value at or above Integer.MAX_VALUE
				// gives Integer.MAX_VALUE.
				if (timeout >= Integer.MAX_VALUE) {
					sessionConfig.setWriteTimeout(Integer.MAX_VALUE);
				} else if (timeout <= 3 * 60 * 1000) {
					sessionConfig.setWriteTimeout(3 * 60);
				} else {
					// default Millisecond to second..
					sessionConfig.setWriteTimeout((int) (timeout / 1000));
				}

				// A linger of 0 makes close drop unsent data at once.
				sessionConfig.setSoLinger(0);
				sessionConfig.setKeepAlive(true);
			} else { // udp
				connector = new NioDatagramConnector();
				DatagramSessionConfig sessionConfig = (DatagramSessionConfig) connector
						.getSessionConfig();
				sessionConfig.setSendBufferSize(SOCKET_BUFFER_SIZE * 5);
				sessionConfig.setReceiveBufferSize(SOCKET_BUFFER_SIZE * 5);
			}

			// Order matters: inbound bytes are framed into NPC messages first, the secure filter
			// then works on those, and the executor hands the Hessian decoding and the handler to
			// the Hessian pool.
			connector.getFilterChain().addLast(
					"npc",
					new ProtocolCodecFilter(new NpcProtocolCodecFactory()));

			if (this.getOption().isSecure()) {
				connector.getFilterChain().addLast("secure-npc-codec",
						new SecureNpcCodecFilter());
			}

			connector.getFilterChain().addLast(
					"executor1",
					new ExecutorFilter(THREAD_POOL.getHessianExecutors()));
			connector.getFilterChain().addLast("hessian",
					new HessianCodecFilter());
			connector.setHandler(new NpcHessianHandler());

			// The connect timeout is kept in milliseconds but the connector takes seconds.
			connector.setConnectTimeout((int) TimeoutUtils
					.convertMilliToSecond(getConnectTimeout()));

			disposed = false;
			disposing = false;

			// If connect throws, the finally block closes any half-open session, disposes the
			// connector and releases the pool before the exception propagates.
			boolean success = false;
			try {
				// handshake 가 이루어짐.
				connect(true);
				success = true;
			} finally {
				if (!success) {
					if (ioSession != null) {
						CloseFuture closeFuture = ioSession.close();
						try {
							closeFuture.await();
						} catch (InterruptedException e) {
							if (logger.isLoggable(Level.INFO)) {
								logger.log(Level.INFO,
										"closeFuture await interrupted. "
												+ e.getMessage(), e);
							}
						}
					}
					if (connector != null) {
						connector.dispose();
					}
					THREAD_POOL.disposeThreadPool();
				}
			}
		}
	}

	/**
	 * Runs before the try block in initialize, so on final failure it must release the thread pool
	 * itself before throwing with the last cause.
	 */
	private NioSocketConnector newNioSocketConnector() throws NpcCallException {
		Exception lastCause = null;
		for (int tryCount = 0; tryCount < MAXLIMIT_TRTTOCONNECT; tryCount++) {
			try {
				return new NioSocketConnector(THREAD_POOL.getBossExecutors(),
						THREAD_POOL.getSimplePool());
			} catch (Exception e) {
				if (logger.isLoggable(Level.WARNING)) {
					logger.log(Level.WARNING,
							"Unable to create connector, but it will be retried. tryCount:"
									+ tryCount, e);
				}
				lastCause = e;
			}
		}

		THREAD_POOL.disposeThreadPool();
		throw new NpcCallException(
				"NpcConnector create fail, NioSocketConnector<init> error",
				lastCause);
	}

	/**
	 * Makes up to retryCount + 1 attempts, sleeping 500 ms after each failure. If all fail, one
	 * more call is made outside the loop so that its NpcCallException reaches the caller.
	 */
	private void exchangeSecurityKey(final int retryCount)
			throws NpcCallException {
		// 일단 연결이 성공하면, SSL Handshake 프로토콜을 처리해야 한다.
		boolean okay = false;
		for (int i = 0; true; i++) {
			try {
				exchangeSecurityKey();
				okay = true;
			} catch (Exception e) {
				try {
					Thread.sleep(500); // NOTE -
					// ssl-handshake에서 접속에러가 될 수 도 있으므로 돌려버린다.
				} catch (Exception ie) {
					if (logger.isLoggable(Level.INFO)) {
						logger.log(Level.INFO,
								"Thread sleep interrupted. " + ie.getMessage(),
								ie);
					}
				}
				okay = false;
				if (i == retryCount) {
					break;
				}
			}

			if (okay) {
				break;
			}
		}

		if (!okay) {
			exchangeSecurityKey();
		}
	}

	@Override
	public InvocationFuture invoke(final String objectName,
			final String methodName, final Object... params) {
		// Same as the charset overload, using the default charset.
		return invoke(objectName, methodName, getDefaultCharset(), params);
	}

	@Override
	public InvocationFuture invoke(final String objectName,
			final String methodName, final Charset charset,
			final Object... params) {
		final NpcMessage message = makeMessage(objectName, methodName, charset,
				params);
		return sendNpcMessage(message);
	}

	private NpcMessage makeMessage(final String objectName,
			final String methodName, final Charset charset,
			final Object... params) {
		// objectName may be null; then it becomes a null namespace and no object name is set on
		// the call.
		if (methodName == null) {
			throw new NullPointerException("methodName");
		}

		if (charset == null) {
			throw new NullPointerException("charSet");
		}
		DefaultNpcMessage message = new DefaultNpcMessage();
		message.setNamespace(objectName);
		DefaultCall call = new DefaultCall();
		if (objectName != null) {
			call.setObjectName(objectName);
		}
		call.setMethodName(methodName);
		call.setParameters(params);

		if (this.getOption().isSecure()) {
			// Status 1 marks the payload for the secure codec filter.
			message.setPayloadFilterStatus(1);
		}

		message.setPayloadCharset(charset);
		message.setPayload(call);

		// The id becomes the futureMap key; a reused id is caught in sendNpcMessage.
		int id = TRANSACTION_ID.getAndIncrement();
		message.setTransactionId(id);

		return message;
	}

	/**
	 * 
	 * NpcCall을 전송한다. 전송에 실패하면 InvocationFuture의 ready는 true가 된다.
	 * 
	 * 
	 * @param message
	 *            전송할 Npc Call Message
	 * 
	 * @return NPC 호출의 결과를 기다릴 InvocationFuture 객체.
	 */
	private InvocationFuture sendNpcMessage(final NpcMessage message) {
		// The future gets the connector timeout and a handler told the server address and the
		// message.
		final DefaultInvocationFuture defaultInvocationFuture = new DefaultInvocationFuture(
				this.getTimeout(), new NpcTimeoutHandler(this
						.getServerAddress(), message));
		final Integer id = Integer.valueOf(message.getTransactionId());

		// The future is registered before writing so that a reply arriving at once finds it. A
		// duplicate id throws here, before anything is sent.
		if (futureMap.putIfAbsent(id, defaultInvocationFuture) != null) {
			throw new RuntimeException(
					"[NpcHessianConnector]Duplicated Transaction ID has been made. transactionId:"
							+ id);
		}

		// -1 removes the entry only on reply, 0 also removes it on timeout, and any other value
		// removes it that many milliseconds after the timeout.
		long timeoutMessageClearTime = this.getOption()
				.getTimeoutMessageClearTime();
		// 응답을 받으면 무조건 futuerMap에서 지우도록 한다.
		if (timeoutMessageClearTime == -1L) {
			// 일단, timeoutMessageClear옵션은 끄고, 응답시 지우도록 한다. 타임아웃시 상관 없다.
			TimeoutFutureListener replaceFutureListener = TimeoutFutureListenerFactory
					.createReplaceFutureListener(Integer.valueOf(message
							.getTransactionId()), futureMap);
			defaultInvocationFuture.addListener(replaceFutureListener);
		}
		// 타임아웃 발생시, 응답과 상관없이 맵에서 지우도록 한다.
		else if (timeoutMessageClearTime == 0L) {
			TimeoutFutureListener removeFutureListener = TimeoutFutureListenerFactory
					.createRemoveFutureListener(message.getTransactionId(),
							futureMap);
			defaultInvocationFuture.addListener(removeFutureListener);
		}
		// 타임아웃 시간 + timeoutMessageClearTime(ms) 설정값 이후 에는 맵에서 지우도록 한다.
		else {
			TimeoutFutureListener replaceWillRemoveFutureListener = TimeoutFutureListenerFactory
					.createReplaceWillRemoveFutureListener(message
							.getTransactionId(), futureMap,
							timeoutMessageClearTime);
			defaultInvocationFuture.addListener(replaceWillRemoveFutureListener);
		}
		try {
			// Write failures detected later arrive in this listener and complete the future with
			// the cause.
			sendMessage(message).addListener(new IoFutureListener<IoFuture>() {
				public void operationComplete(IoFuture ioFuture) {
					if (ioFuture instanceof WriteFuture) {
						WriteFuture writeFuture = (WriteFuture) ioFuture;
						Throwable throwable = writeFuture.getException();
						// 전송에 실패하면 InvocationFuture의 ready를 설정한다.
						if (throwable != null) {
							defaultInvocationFuture
									.setReady(new NpcCallException(throwable));
						}
					}
				}
			});
		} catch (NpcCallException e) { // 전송에 실패하면 InvocationFuture의 ready를 설정한다.
			// A synchronous failure completes the future and drops its entry at once, since no
			// reply can come.
			defaultInvocationFuture.setReady(e);
			futureMap.remove(id);
		}

		// Callers always get a future, even when sending failed, and must check it for an
		// exception.
		return defaultInvocationFuture;
	}

	/**
	 * Every pending future gets the same exception naming the server address.
	 */
	private void cancelAllRequest() {
		NpcCallException callException = new NpcCallException(
				"NPCConnection closed:" + this.getServerAddress());
		// 전송중인 메시지들을 모두 캔슬한다.
		deletionLock.lock();
		try {
			final Set<Map.Entry<Integer, InvocationFuture>> entrySet = futureMap
					.entrySet();
			// 해당 부분에서 글로벌 락을 걸고 있다.
			for (Map.Entry<Integer, InvocationFuture> entry : entrySet) {
				InvocationFuture invocationFuture = entry.getValue();
				if ((invocationFuture != null)
						&& (invocationFuture instanceof DefaultInvocationFuture)) {
					((DefaultInvocationFuture) invocationFuture)
							.setReady(callException);
				}
			}
			futureMap.clear();
		} finally {
			deletionLock.unlock();
		}
	}

	/**
	 * 
	 * 전송중인 요청을 모두 취소하고 연결과 스레드 풀을 해제한다.
	 * 
	 */
	@Override
	public synchronized void dispose() {
		// Repeat calls return at once. Setting disposing first makes sendMessage and isValid
		// refuse work during teardown.
		if (disposing || disposed) {
			return;
		}
		disposing = true;
		cancelAllRequest(); // 취소

		// Non-null here because the constructor succeeded only after connect assigned a session.
		CloseFuture closeFuture = ioSession.close();
		try {
			closeFuture.await();
		} catch (InterruptedException e) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO,
						"closeFuture await interrupted. " + e.getMessage(), e);
			}
		}
		connector.dispose();

		// Pairs with the initializeThreadPool call in initialize.
		THREAD_POOL.disposeThreadPool();
		disposing = false;
		disposed = true;
	}

	/**
	 * 
	 * Connection이 유효하면 true이다.
	 * 
	 * 
	 * @return the session
	 */
	@Override
	public boolean isValid() {
		// A session that is open but not connected still counts as valid; only closing is checked.
		if (disposing || disposed)
			return false;

		if (ioSession == null || ioSession.isClosing() == true) {
			return false;
		}

		return true;
	}

	/**
	 * The connection is checked outside the lock to allow a reconnect. It is rechecked under the
	 * read lock because dispose may start in between.
	 */
	private WriteFuture sendMessage(NpcMessage message) throws NpcCallException {
		if (disposed || disposing) {
			throw new NpcCallException(
					"This NpcHessianConnector is beiing disposed or has been disposed.");
		}
		if ((ioSession == null || ioSession.isConnected() == false)
				&& isAutoReconnect()) {
			if (logger.isLoggable(Level.INFO)) {
				logger.info("Reconnect to Server.");
			}
			// closeIfError is false so that the connector survives a failed reconnect; the
			// NpcCallException propagates to sendNpcMessage, which completes the future with it.
			this.connect(false);
		}

		if (ioSession == null || !ioSession.isConnected()) {
			throw new NpcCallException("Connection Lost. "
					+ this.getServerAddress());
		}

		sendingLock.lock();
		try {
			// Once cancelAllRequest has released the write lock after disposing was set, any
			// sender taking the lock sees disposing and is refused.
			if (ioSession == null || !ioSession.isConnected() || disposing) {
				throw new NpcCallException("Connection Lost. "
						+ this.getServerAddress());
			}
			return ioSession.write(message);
		} finally {
			sendingLock.unlock();
		}
	}

	/**
	 * Synchronized and returns early when connected, so concurrent reconnect attempts open only
	 * one session.
	 */
	private synchronized void connect(final boolean closeIfError)
			throws NpcCallException {
		if (ioSession != null && ioSession.isConnected() == true) {
			return;
		}
		InetSocketAddress remoteAddress = getHostAddress(this
				.getServerAddress());
		ConnectFuture future = connector.connect(remoteAddress);
		// Interruption is swallowed; the isConnected check below decides the outcome either way.
		awaitUninterruptibly(future);

		if (!future.isConnected()) {
			Exception exception = (Exception) future.getException();
			if (exception == null) {
				if (logger.isLoggable(Level.WARNING)) {
					logger.log(
							Level.WARNING,
							"Can't connect to targer server "
									+ this.getServerAddress()
									+ ". but errors doesn't occurend while making connection. ");
				}
			} else {
				if (logger.isLoggable(Level.WARNING)) {
					logger.log(Level.WARNING,
							"Error Occured while making connection : "
									+ this.getServerAddress(), exception);
				}
			}
			// Only initialize passes true; its finally block then releases the pool.
			if (closeIfError) {
				connector.dispose();
			}
			throw new NpcCallException(
					"Error Occured while making connection : "
							+ this.getServerAddress(), exception);
		}
		// Replacing ioSession here lets sessionClosed ignore closes of older sessions.
		ioSession = future.getSession();

		if (this.getOption().isSecure()) {
			// Gives up to six attempts, then one final attempt whose failure is thrown.
			exchangeSecurityKey(5);
		}
	}

	private void awaitUninterruptibly(ConnectFuture future) {
		try {
			future.await();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Makes two round trips, each of which must return an Object[] whose first element equals
	 * REPLY_RET_OK; otherwise the second element is used as the error text. The confirmed key is
	 * stored on the session under "sharedKeySpec".
	 */
	private void exchangeSecurityKey() throws NpcCallException {
		// 일단 연결이 성공하면, SSL Handshake 프로토콜을 처리해야 한다.
		KeyExchangerClient client = new KeyExchangerClient();
		// 처리 결과를 포함하다.
		Object reply = null;
		// Both sends reuse id 0, so only one handshake message may be pending at a time, or
		// sendNpcMessage throws on the duplicate id.
		int staticTrxId = 0;
		try {
			reply = this.send(staticTrxId, client.getInitialParameters());
			if (!(reply instanceof Object[])) {
				throw new Exception(
						"The server does not understand the secure connection handshake protocol.");
			}
			Object[] replyParams = (Object[]) reply;
			if (!replyParams[0].equals(KeyExchangerServer.REPLY_RET_OK))
				throw new Exception((String) replyParams[1]);

			reply = this.send(staticTrxId, client
					.getKeyExchangeParameter(replyParams));
			replyParams = (Object[]) reply;
			if (!replyParams[0].equals(KeyExchangerServer.REPLY_RET_OK))
				throw new Exception((String) replyParams[1]);

			// shared key 정보를 셋팅한다.
			ioSession.setAttribute("sharedKeySpec", client
					.confirm());
		} catch (Exception e) {
			// Any failure, including a cast or index error on a malformed reply, is wrapped with
			// the last reply's text.
			throw new NpcCallException(e + ": " + reply);
		}

	}

	/**
	 * Unlike invoke, the payload is the raw parameter array with transport control -128 and filter
	 * status 1. The call blocks until the future is ready, then returns its value.
	 */
	private Object send(int trxId, Object[] params) throws Exception {
		DefaultNpcMessage message = new DefaultNpcMessage();
		message.setTransactionId(trxId);
		message
				.setTransportControl((byte) -128);
		message.setPayloadFilterStatus(1);
		message.setPayload(params);

		InvocationFuture future = this.sendNpcMessage(message);
		future.await();

		return future.getReturnValue();
	}

	/**
	 * 
	 * Mina IoHandler
	 * 
	 * 
	 */
	private class NpcHessianHandler extends IoHandlerAdapter {
		/**
		 * Decoder errors close the session because leftover bytes in the socket buffer would
		 * corrupt later messages. IOExceptions are logged at FINE and everything else at WARNING.
		 */
		public void exceptionCaught(IoSession session, Throwable cause)
				throws Exception {
			if (cause instanceof ProtocolDecoderException) {
				if (logger.isLoggable(Level.SEVERE)) {
					logger.log(Level.WARNING, cause.getMessage(), cause);
				}
				// 현재 내부 소켓버퍼도 잔류된다. 그냥 날려버린다.
				synchronized (this) {
					if (session != null) {
						CloseFuture closeFuture = session.close();
						try {
							closeFuture.await();
						} catch (InterruptedException e) {
						}
					}
				}
			} else if (cause instanceof IOException) {
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, cause.getMessage(), cause);
				}
			} else {
				if (logger.isLoggable(Level.WARNING)) {
					logger.log(Level.WARNING, cause.getMessage(), cause);
				}
			}
		}

		public void messageReceived(final IoSession session,
				final Object message) throws Exception {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("MessageReceived session:" + session);
			}

			NpcMessage npcMessage = (NpcMessage) message;
			Integer transactionId = npcMessage.getTransactionId();
			// Removing rather than reading means each reply completes at most one future. Replies
			// with unknown ids are logged and dropped.
			InvocationFuture future = futureMap.remove(transactionId);

			if (future == null) {
				if (logger.isLoggable(Level.INFO)) {
					logger.info("No Matching Transaction ID. npcMessage="
							+ npcMessage.toString());
				}

				long timeoutMessageClearTime = NioNpcHessianConnector.this
						.getOption().getTimeoutMessageClearTime();
				// A value of 0 or more means a clear listener may already have removed the
				// timed-out entry, which explains the miss.
				if ((timeoutMessageClearTime >= 0)
						&& (logger.isLoggable(Level.INFO))) {
					logger.info("timeoutMessageClearTime("
							+ timeoutMessageClearTime
							+ ") option is on. "
							+ "It is possible request message id("
							+ transactionId + "/" + TRANSACTION_ID.get()
							+ ") deleted.");
				}
				return;
			}

			if (!(future instanceof DefaultInvocationFuture)) {
				logger.warning("Unexpected Future type(expected:"
						+ DefaultInvocationFuture.class.getName() + ", actual:"
						+ future.getClass().getName() + ")");
				return;
			}

			DefaultInvocationFuture defaultInvocationFuture = (DefaultInvocationFuture) future;
			// 이미 타임아웃된 요청에 대한 응답이면 경고를 남긴다.
			if (!defaultInvocationFuture.isReadyAndSet(npcMessage.getPayload())
					&& (defaultInvocationFuture.getException() instanceof NpcTimeoutException)) {
				StringBuilder errorMessage = new StringBuilder();
				makeSlowResponseMessage(session, errorMessage);
				appendDetailMessage(errorMessage, npcMessage);
				logger.warning(errorMessage.toString());
			}
		}

		private void makeSlowResponseMessage(final IoSession session,
				StringBuilder errorMessage) {
			errorMessage.append(" Receive SlowresponseMessage from ").append(
					session.getRemoteAddress());
		}

		private void appendDetailMessage(StringBuilder errorMessage,
				NpcMessage npcMessage) {
			errorMessage.append(" Detail : ");
			errorMessage.append(" transaction id = ").append(
					npcMessage.getTransactionId());
			// The payload is shown only when it is a Reply.
			if (npcMessage.getPayload() instanceof Reply) {
				errorMessage.append(", payload = ").append(
						npcMessage.getPayload());
			}
		}

		public void sessionClosed(final IoSession session) throws Exception {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("SessionClosed session:" + session);
			}
			// During dispose, dispose cancels the requests itself.
			if (disposed || disposing) {
				return;
			}
			if (isAutoReconnect()) {
				if (logger.isLoggable(Level.FINE)) {
					logger
							.fine("Npc Connection is closed. but it will be re-connected if autoconnect has been set.");
				}
			}

			// A close of a session that has already been replaced leaves the newer session's
			// calls alone.
			if (session != ioSession) {
				return;
			}

			// Fails every pending call, since their replies could only arrive on the closed
			// session.
			NioNpcHessianConnector.this.cancelAllRequest();
		}

		public void sessionOpened(final IoSession session) throws Exception {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("SessionOpened session:" + session);
			}
		}
	}
}
