/*
 * Read-only view of connector settings: transport, reconnect, SSL, charset, timeouts, keep-alive,
 * mode flags, server address and directory host. NpcConnectionFactory implements it mutably.
 */
package com.nhncorp.lucy.npc.connector;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;

public interface NpcConnectorOption {
	public boolean isTcp();

	public boolean isAutoReconnect();

	public boolean isSecure();

	public Charset getCharset();

	public long getTimeout();

	public long getConnectTimeout();

	public long getKeepAliveTime();

	public boolean isLightWeight();

	public boolean isStreamMode();

	public InetSocketAddress getAddress();

	public String getBoxDirectoryServiceHostName();

	public long getTimeoutMessageClearTime();

	public NpcConnectorOption asImmutable();
}
