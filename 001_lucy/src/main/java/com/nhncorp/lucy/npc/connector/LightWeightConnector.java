/*
 * Base for connectors that send remote calls through an IOHandler supplied by the subclass. The
 * constructor gets the handler from getIoHandler, activates it and, for secure options, runs a
 * two-step key exchange before returning. invoke then wraps each call in a DefaultCall with a
 * fresh transaction id and hands it to the handler together with the future that will receive the
 * reply.
 */
package com.nhncorp.lucy.npc.connector;

import com.nhncorp.lucy.net.call.DefaultCall;
import com.nhncorp.lucy.net.invoker.DefaultInvocationFuture;
import com.nhncorp.lucy.net.invoker.InvocationFuture;
import com.nhncorp.lucy.npc.DefaultNpcMessage;
import com.nhncorp.lucy.npc.NpcMessage;
import com.nhncorp.lucy.npc.connector.lightweight.LightWeightTimeoutHandler;
import com.nhncorp.lucy.npc.security.KeyExchangerClient;
import com.nhncorp.lucy.npc.security.KeyExchangerServer;
import com.nhncorp.lucy.npc.stream.StreamFuture;

import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class LightWeightConnector extends AbstractConnector {
	private final Logger logger = Logger.getLogger(getClass().getName());

	private boolean isDisposed = false;
	private final boolean isStreamMode;
	private final IOHandler ioHandler;

	/**
	 * Called from the constructor before the subclass's own field initializers run, so
	 * implementations should use only the option passed in.
	 */
	abstract IOHandler getIoHandler(NpcConnectorOption option);
	
	LightWeightConnector(NpcConnectorOption option) throws NpcCallException {
		super(option);
		
		this.ioHandler = getIoHandler(option);
		
		initialize();
		isStreamMode = option.isStreamMode();
	}
	
	private void initialize() throws NpcCallException {
		try {
			// Secure mode combined with stream mode, and any non-TCP option, are refused before
			// the handler is activated. Every exception here, these included, reaches the caller
			// as NpcCallException with the server address appended.
			if (getOption().isSecure() && getOption().isStreamMode()) {
				throw new UnsupportedOperationException("LightWeight Connector) Secure and Stream mode cannot be supported simultaneously.");
			}
			if(!isTcp()) {
				throw new UnsupportedOperationException("LightWeight Connector) UDP hasn't be implemented, yet.");
			}
			// tcp handler 활성화
			ioHandler.activate();
			if (getOption().isSecure()) {
				try {
					// If the exchange still fails after its retries, the activated handler is
					// stopped before the error is rethrown, so it is not left running.
					exchangeSecurityKey(5);
				} catch (Exception e) {
					ioHandler.stop();
					throw e;
				}
			}
		} catch (Exception e) {
			throw new NpcCallException(e.getMessage() + " to " + getServerAddress(), e);
		}

	}

	public InvocationFuture invoke(String objectName, String methodName,
			Object... params) {
		return invoke(objectName, methodName, this.getDefaultCharset(), params);
	}
	/**
	 * Throws IllegalStateException after dispose and IllegalArgumentException for a null
	 * methodName. A null objectName is allowed and simply not set on the call.
	 */
	public InvocationFuture invoke(String objectName, String methodName, Charset charset,
			Object... params) {

		if (isDisposed) {
			throw new IllegalStateException(this.getClass().getSimpleName()
					+ " already dispoosed.");
		}
		if (methodName == null) {
			throw new IllegalArgumentException("methodName is null.");
		}

		final DefaultCall call = new DefaultCall();
		if (objectName != null) {
			call.setObjectName(objectName);
		}
		call.setMethodName(methodName);
		call.setParameters(params);

		final int transactionId = TRANSACTION_ID.getAndIncrement();

		InvocationFuture invocationFuture = null;
		// Stream mode gets a StreamFuture bound to this connector. Otherwise the future is a
		// DefaultInvocationFuture with the timeout and a LightWeightTimeoutHandler carrying the
		// address, call and id.
		if(isStreamMode) {
			invocationFuture = new StreamFuture(this, this.getTimeout());
		} else {
			invocationFuture = new DefaultInvocationFuture(this.getTimeout(), new LightWeightTimeoutHandler(this.getServerAddress(), call, transactionId));
		}
		ioHandler.writeMessage(call, transactionId, charset, invocationFuture);

		return invocationFuture;
	}

	public boolean isValid() {
		return ioHandler.isValid();
	}
	
	/**
	 * Synchronized and idempotent: the handler is stopped once, and later calls return at once.
	 */
	public void dispose() {
		synchronized (this) {
			if(isDisposed) {
				return;
			}
			ioHandler.stop();
			isDisposed = true;
		}
	}
	
	/**
	 * Stops the handler through its error path but does not set isDisposed, so invoke still passes
	 * its disposed check afterwards. Throws if dispose already ran.
	 */
	public void disposeByError() {
		if(isDisposed) {
			throw new IllegalStateException(this.getClass().getSimpleName()
					+ " already dispoosed.");
		}
		
		ioHandler.stopByError();
	}
	
	/**
	 * Retries with 500 ms pauses between failures. With retryCount 5 the loop catches six failures
	 * (attempts 0 to 5). After the sixth it makes one more call outside the try, whose exception
	 * goes to the caller, so there are at most seven tries.
	 */
	private void exchangeSecurityKey(int retryCount) throws NpcCallException {
		boolean okay = false;
		int attempts = 0;
		while (true) {
			try {
				exchangeSecurityKey();
				okay = true;
			} catch (Exception e) {
				try {
					Thread.sleep(500);
				} catch(Exception ie) {
					if(logger.isLoggable(Level.INFO)) {
						logger.log(Level.INFO, "Thread sleep interrupted. " + e.getMessage(), e);
					}
				}
				
				okay = false;
				
				if (attempts != retryCount) {
					attempts++;
					if (!okay)
						continue;
				}
			}
			if (!okay)
				exchangeSecurityKey();
			break;
		}

	}

	/**
	 * Makes two handshake round trips with message id 0: first the client's initial parameters,
	 * then key-exchange parameters built from the first reply. Each reply's first element must
	 * equal REPLY_RET_OK; otherwise its second element becomes the error text. The confirmed key
	 * is stored on the handler's secure processor as "sharedKeySpec".
	 */
	private void exchangeSecurityKey() throws NpcCallException {

		final KeyExchangerClient client = new KeyExchangerClient();
		Object reply = null;
		try {
			final Object[] parameters = client.getInitialParameters();
			final int msgId = 0;
			reply = send(msgId, parameters);

			if (!(reply instanceof Object[])) {
				throw new Exception("The server does not understand"
						+ " the secure connection handshake protocol.");
			}
			Object[] replyParams = (Object[]) reply;
			if (!replyParams[0]
						.equals(KeyExchangerServer.REPLY_RET_OK)) {
				throw new Exception((String) replyParams[1]);
			}
			final Object[] nextParameters = client
							.getKeyExchangeParameter(replyParams);
			reply = send(msgId, nextParameters);
			replyParams = (Object[]) reply;
			if (!replyParams[0]
						.equals(KeyExchangerServer.REPLY_RET_OK)) {
				throw new Exception((String) replyParams[1]);
			}
			ioHandler.getLightWeightSecureProcessor().setAttribute("sharedKeySpec", client.confirm());
			
		} catch (Exception e) {
			// Any failure becomes NpcCallException whose text ends with the last reply, which is
			// null if the first send failed.
			throw new NpcCallException(e + ": " + reply);
		}
	}

	/**
	 * Blocks on await until the future completes and returns its value. The transport control byte
	 * and filter status are set exactly as shown for these handshake messages.
	 */
	private Object send(int trxId, Object[] params) throws Exception {
		final DefaultNpcMessage message = new DefaultNpcMessage();
		message.setTransactionId(trxId);
		message
				.setTransportControl((byte) -128);
		message.setPayloadFilterStatus(1);

		message.setPayload(params);

		final InvocationFuture future = sendNpcMessage(message);

		future.await();
		return future.getReturnValue();
	}

	private InvocationFuture sendNpcMessage(NpcMessage message) {
		if (isDisposed) {
			throw new IllegalStateException(this.getClass().getSimpleName()
					+ " already dispoosed.");
		}
		// The handler gets a new id from TRANSACTION_ID, separate from the id already set on the
		// message.
		final int transactionId = TRANSACTION_ID.getAndIncrement();
		final InvocationFuture invocationFuture = new DefaultInvocationFuture(Long.valueOf(this.getTimeout()));
		ioHandler.writeMessage(message, transactionId, message.getPayloadCharset(), invocationFuture);

		return invocationFuture;
	}
}
