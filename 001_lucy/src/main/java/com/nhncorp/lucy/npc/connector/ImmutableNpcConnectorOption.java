/*
 * Holds a fixed copy of a connector option. The constructor reads each setting from another
 * NpcConnectorOption once, and every getter returns the stored value. All fields are final and set
 * only there, so a connector can keep this object while the source option goes on being changed.
 */
package com.nhncorp.lucy.npc.connector;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;

class ImmutableNpcConnectorOption implements NpcConnectorOption {	
	private final InetSocketAddress serverAddress;
	private final Charset charset;
	private final long connectionTimeout;
	private final long timeout;
	private final boolean isAutoReconect;
	private final boolean isSecure;
	private final boolean isTcp;
	private final boolean isLightWeight;
	private final long keepAliveTime;
	private final long timeoutMessageClearTime;
	private final String boxDirectoryServiceHostName;
	
	private final boolean isStreamMode;
	
	/**
	 * Takes a snapshot at call time. A null option fails at its first getter with
	 * NullPointerException. The address and charset references are stored as given, so those
	 * objects are shared with the source.
	 */
	public ImmutableNpcConnectorOption(NpcConnectorOption option) {
		this.serverAddress = option.getAddress();
		this.charset = option.getCharset();
		this.connectionTimeout = option.getConnectTimeout();
		this.timeout = option.getTimeout();
		this.isAutoReconect= option.isAutoReconnect();
		this.isSecure = option.isSecure();
		this.isLightWeight = option.isLightWeight();
		this.keepAliveTime = option.getKeepAliveTime();
		this.timeoutMessageClearTime = option.getTimeoutMessageClearTime();
		this.isTcp = option.isTcp();
		this.boxDirectoryServiceHostName = option.getBoxDirectoryServiceHostName();
		this.isStreamMode = option.isStreamMode();
	}

	@Override
	public NpcConnectorOption asImmutable() {
		// Returns itself, since a further snapshot would hold the same values.
		return this;
	}

	@Override
	public InetSocketAddress getAddress() {
		return serverAddress;
	}

	@Override
	public Charset getCharset() {
		return charset;
	}

	@Override
	public long getConnectTimeout() {
		return connectionTimeout;
	}
	
	@Override
	public long getKeepAliveTime() {
		return keepAliveTime;
	}
	
	@Override
	public long getTimeoutMessageClearTime() {
		return timeoutMessageClearTime;
	}

	@Override
	public long getTimeout() {
		return timeout;
	}

	@Override
	public boolean isAutoReconnect() {
		return isAutoReconect;
	}

	@Override
	public boolean isLightWeight() {
		return isLightWeight;
	}

	@Override
	public boolean isSecure() {
		return isSecure;
	}
	
	@Override
	public boolean isTcp() {
		return isTcp;
	}

	@Override
	public String getBoxDirectoryServiceHostName() {
		return boxDirectoryServiceHostName;
	}

	@Override
	public boolean isStreamMode() {
		return isStreamMode;
	}
}
