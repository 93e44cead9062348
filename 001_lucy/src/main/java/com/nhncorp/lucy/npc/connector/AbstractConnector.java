package com.nhncorp.lucy.npc.connector;

import com.nhncorp.lucy.net.invoker.InvocationFuture;
import com.nhncorp.lucy.net.invoker.Invoker;
import com.nhncorp.lucy.npc.Constant;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the connectors: keeps a fixed copy of the options they were made with and the response
 * timeout, which can be changed later.
 */
public abstract class AbstractConnector implements Invoker {

	public static final Charset DEFAULT_CHARSET = Constant.DEFAULT_PAYLOAD_CHARSET;

	/**
	 * Transaction ids of every connector. It starts at 1 because the secure handshake sends id 0.
	 */
	protected static final AtomicInteger TRANSACTION_ID = new AtomicInteger(1);

	private final NpcConnectorOption option;

	private volatile long timeout;

	AbstractConnector(NpcConnectorOption option) {
		if (option == null) {
			throw new NullPointerException("option");
		}
		this.option = option.asImmutable();
		this.timeout = this.option.getTimeout();
	}

	AbstractConnector(InetSocketAddress address, long keepAliveTime, long timeoutMillis, Charset charset) {
		this(createOption(address, keepAliveTime, timeoutMillis, charset));
	}

	private static NpcConnectorOption createOption(InetSocketAddress address, long keepAliveTime,
			long timeoutMillis, Charset charset) {
		NpcConnectionFactory factory = new NpcConnectionFactory();
		factory.setAddress(address);
		factory.setKeepAliveTime(keepAliveTime);
		factory.setTimeout(timeoutMillis);
		factory.setCharset(charset);
		return factory;
	}

	public abstract InvocationFuture invoke(String objectName, String methodName, Charset charset,
			Object... params);

	NpcConnectorOption getOption() {
		return option;
	}

	public InetSocketAddress getServerAddress() {
		return option.getAddress();
	}

	/**
	 * Resolves the host name again, so a reconnect follows a changed address.
	 */
	InetSocketAddress getHostAddress(InetSocketAddress address) {
		return new InetSocketAddress(address.getHostString(), address.getPort());
	}

	public boolean isTcp() {
		return option.isTcp();
	}

	public boolean isAutoReconnect() {
		return option.isAutoReconnect();
	}

	public Charset getDefaultCharset() {
		return option.getCharset();
	}

	public long getConnectTimeout() {
		return option.getConnectTimeout();
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
}
