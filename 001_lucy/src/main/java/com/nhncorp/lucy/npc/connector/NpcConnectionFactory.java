/*
 * Holds the settings used to build an NpcHessianConnector and is itself passed on as the
 * NpcConnectorOption. Each field starts from the constants in DefaultConnectorOption, and setters
 * or setOption then override them. Some setters reject null or non-positive values; the others
 * store whatever they are given. create hands this factory to a new connector, while connect uses
 * a copy when the target address differs. asImmutable wraps the current values in
 * ImmutableNpcConnectorOption.
 */
package com.nhncorp.lucy.npc.connector;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;

public class NpcConnectionFactory implements ConnectionFactory {

	/**
	 * Supplies the constant starting values for the factory's fields. getAddress throws because
	 * there is no default server.
	 */
	private static class DefaultConnectorOption implements NpcConnectorOption {

		private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

		/**
		 * Both timeouts are in milliseconds: 3000 ms to connect and 60000 ms to wait for an RPC
		 * reply.
		 */
		private static final long DEFAULT_CONNECTIONTIMEOUT = 3000;

		private static final long DEFAULT_TIMEOUT = 60000;

		private static final boolean DEFAULT_RECONNECTMODE = false;

		private static final boolean DEFAULT_SECUREMODE = false;

		private static final boolean DEFAULT_TRANSPORTPROTOCOLISTCP = true;

		private static final String DEFAULT_DIRECTORY_SERVICE = null;

		private static final boolean DEFAULT_ISLIGHTWEIGHT = false;

		/**
		 * Zero keeps NpcHessianConnector from choosing KeepAliveNpcHessianConnector, which it
		 * builds only when this value is above zero.
		 */
		private static final long DEFAULT_KEEPALIVETIME = 0;

		private static final long DEFAULT_TIMEOUT_MESSAGE_CLEAR_TIME = -1;

		public Charset getCharset() {
			return DEFAULT_CHARSET;
		}

		public long getConnectTimeout() {
			return DEFAULT_CONNECTIONTIMEOUT;
		}

		public long getTimeout() {
			return DEFAULT_TIMEOUT;
		}

		public boolean isAutoReconnect() {
			return DEFAULT_RECONNECTMODE;
		}

		public boolean isSecure() {
			return DEFAULT_SECUREMODE;
		}

		public boolean isTcp() {
			return DEFAULT_TRANSPORTPROTOCOLISTCP;
		}

		public InetSocketAddress getAddress() {
			throw new UnsupportedOperationException();
		}

		public String getBoxDirectoryServiceHostName() {
			return DEFAULT_DIRECTORY_SERVICE;
		}

		public long getKeepAliveTime() {
			return DEFAULT_KEEPALIVETIME;
		}

		public boolean isLightWeight() {
			return DEFAULT_ISLIGHTWEIGHT;
		}

		public long getTimeoutMessageClearTime() {
			return DEFAULT_TIMEOUT_MESSAGE_CLEAR_TIME;
		}

		/**
		 * Every value here is a constant, so this instance can serve as its own immutable form.
		 */
		public NpcConnectorOption asImmutable() {
			return this;
		}

		public boolean isStreamMode() {
			return false;
		}

	}

	private static final NpcConnectorOption DEFAULT_OPTION = new DefaultConnectorOption();

	private Charset charset = DEFAULT_OPTION.getCharset();

	private long connectionTimeout = DEFAULT_OPTION.getConnectTimeout();

	private long timeout = DEFAULT_OPTION.getTimeout();

	private boolean isAutoReconect = DEFAULT_OPTION.isAutoReconnect();

	private boolean isSecure = DEFAULT_OPTION.isSecure();

	private boolean isTcp = DEFAULT_OPTION.isTcp();

	/**
	 * isLightWeight is set in the constructor. isStreamMode keeps Java's default of false, which
	 * matches the default option.
	 */
	private boolean isLightWeight;

	private long keepAliveTime = DEFAULT_OPTION.getKeepAliveTime();

	private long timeoutMessageClearTime = DEFAULT_OPTION.getTimeoutMessageClearTime();

	private boolean isStreamMode;

	private InetSocketAddress serverAddress;

	/**
	 * Null by default. When it is non-null, NpcHessianConnector asks the directory service for
	 * server addresses and tries them in turn instead of using serverAddress.
	 */
	private String directoryServiceName;

	public NpcConnectionFactory() {
		isLightWeight = DEFAULT_OPTION.isLightWeight();
	}

	public void setTcp(boolean isTcp) {
		this.isTcp = isTcp;
	}

	public void setAutoReconnect(boolean autoReconnect) {
		this.isAutoReconect = autoReconnect;
	}

	public void setSecure(boolean secure) {
		this.isSecure = secure;
	}

	public void setCharset(Charset charset) {
		if (charset == null) {
			throw new IllegalArgumentException("charset is null.");
		}
		this.charset = charset;
	}

	/**
	 * Zero or a negative value throws, and setConnectTimeout follows the same rule, so both
	 * timeouts always stay positive.
	 */
	public void setTimeout(long timeout) {
		if (timeout <= 0) {
			throw new IllegalArgumentException();
		}
		this.timeout = timeout;
	}

	public void setConnectTimeout(long connectionTimeout) {
		if (connectionTimeout <= 0) {
			throw new IllegalArgumentException();
		}
		this.connectionTimeout = connectionTimeout;
	}

	public void setAddress(InetSocketAddress serverAddress) {
		if (serverAddress == null) {
			throw new IllegalArgumentException("serverAddress is null.");
		}
		this.serverAddress = serverAddress;
	}

	/**
	 * Null is accepted here and turns directory lookup off.
	 */
	public void setBoxDirectoryServiceHostName(String directoryServiceName) {
		this.directoryServiceName = directoryServiceName;
	}

	public void setLightWeight(boolean isLightWeight) {
		this.isLightWeight = isLightWeight;
	}

	public void setKeepAliveTime(long keepAliveTime) {
		this.keepAliveTime = keepAliveTime;
	}

	public void setTimeoutMessageClearTime(long timeoutMessageClearTime) {
		this.timeoutMessageClearTime = timeoutMessageClearTime;
	}

	public void setStreamMode(boolean isStreamMode) {
		this.isStreamMode = isStreamMode;
	}

	/**
	 * Copies address and charset only when the source has them set, and copies every other setting
	 * unconditionally. The directory host name is not copied. A non-positive timeout in the source
	 * throws after address and charset have already been applied.
	 */
	public NpcConnectionFactory setOption(NpcConnectorOption npcConnectorOption) {
		if (npcConnectorOption == null) {
			throw new IllegalArgumentException("npcConnectorOption is null");
		}

		if (npcConnectorOption.getAddress() != null) {
			this.setAddress(npcConnectorOption.getAddress());
		}

		if (npcConnectorOption.getCharset() != null) {
			this.setCharset(npcConnectorOption.getCharset());
		}

		this.setConnectTimeout(npcConnectorOption.getConnectTimeout());
		this.setTimeout(npcConnectorOption.getTimeout());
		this.setAutoReconnect(npcConnectorOption.isAutoReconnect());
		this.setLightWeight(npcConnectorOption.isLightWeight());
		this.setSecure(npcConnectorOption.isSecure());
		this.setTcp(npcConnectorOption.isTcp());
		this.setKeepAliveTime(npcConnectorOption.getKeepAliveTime());
		this.setTimeoutMessageClearTime(npcConnectorOption.getTimeoutMessageClearTime());
		this.setStreamMode(npcConnectorOption.isStreamMode());
		return this;
	}

	public boolean isTcp() {
		return isTcp;
	}

	/**
	 * get-prefixed aliases that return the same flags as the matching is-methods.
	 */
	public boolean getTcp() {
		return this.isTcp();
	}

	public boolean isSecure() {
		return isSecure;
	}

	public boolean getSecure() {
		return this.isSecure();
	}

	public boolean isAutoReconnect() {
		return isAutoReconect;
	}

	public boolean getAutoReconnect() {
		return this.isAutoReconnect();
	}

	public Charset getCharset() {
		return charset;
	}

	public long getTimeout() {
		return timeout;
	}

	public long getConnectTimeout() {
		return connectionTimeout;
	}

	public InetSocketAddress getAddress() {
		return serverAddress;
	}

	public String getBoxDirectoryServiceHostName() {
		return directoryServiceName;
	}

	public boolean isLightWeight() {
		return this.isLightWeight;
	}

	public long getKeepAliveTime() {
		return this.keepAliveTime;
	}

	public long getTimeoutMessageClearTime() {
		return timeoutMessageClearTime;
	}

	public boolean isStreamMode() {
		return isStreamMode;
	}

	/**
	 * Returns a new factory on each call, so a caller who changes the result affects no other
	 * caller.
	 */
	public static NpcConnectorOption getDefaultOption() {
		return new NpcConnectionFactory();
	}

	public NpcHessianConnector create() throws NpcCallException {
		return new NpcHessianConnector(this);
	}

	/**
	 * If remoteAddress equals this factory's address, the factory itself is used. Otherwise a copy
	 * with the new address is used and this factory is left unchanged. For example, with a
	 * configured port of 8080, connect to port 9090 builds a copy.
	 */
	public NpcHessianConnector connect(InetSocketAddress remoteAddress) throws NpcCallException {
		if (remoteAddress == null) {
			throw new IllegalArgumentException("remoteAddress");
		}

		NpcConnectorOption npcConnectorOption = null;
		if (remoteAddress.equals(this.getAddress())) {
			npcConnectorOption = this;
		} else {
			NpcConnectionFactory newFactory = new NpcConnectionFactory();
			newFactory.setOption(this);
			newFactory.setAddress(remoteAddress);
			npcConnectorOption = newFactory;
		}

		return new NpcHessianConnector(npcConnectorOption);
	}

	/**
	 * Each call wraps the current state of this factory in a new ImmutableNpcConnectorOption.
	 */
	public NpcConnectorOption asImmutable() {
		return new ImmutableNpcConnectorOption(this);
	}
}
