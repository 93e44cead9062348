package com.nhncorp.lucy.bloc.npc;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * lisener ip/port 구조를 가진 object
 * 
 * 
 */
public class NetworkAddress {

	private String protocol;
	private InetAddress host;
	private int port;

	protected void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	protected void setHost(InetAddress host) {
		this.host = host;
	}

	protected void setPort(int port) {
		this.port = port;
	}

	public NetworkAddress(String protocol, InetAddress host, int port) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;
	}

	public String toString() {
		// host must be non-null; a null protocol prints as "null".
		return new StringBuilder(String.valueOf(protocol)).append("://").append(host.getHostAddress()).append(":").append(port).toString();
	}

	public String getProtocol() {
		return protocol;
	}

	public InetAddress getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public static List<NetworkAddress> getAddressList(String addressProp) throws Exception {
		List<NetworkAddress> masked = new ArrayList<NetworkAddress>();

		for (String address : addressProp.split(",")) {
			address = address == null ? address : address.trim();
			if (address == null || address.length() == 0)
				continue;

			int portIx = address.lastIndexOf(':');
			int hostIx = address.indexOf("://");
			String protocol = address.substring(0, hostIx);
			String host = address.substring(hostIx + 3, portIx);
			int port = Integer.valueOf(address.substring(portIx + 1));

			// A '*' anywhere replaces the host with every address of every network interface, all
			// sharing this protocol and port.
			if (address.indexOf('*') >= 0) {
				for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces
						.hasMoreElements();) {
					NetworkInterface network = interfaces.nextElement();
					for (Enumeration<InetAddress> inets = network.getInetAddresses(); inets.hasMoreElements();)
						masked.add(new NetworkAddress(protocol, inets.nextElement(), port));
				}
			} else
				masked.add(new NetworkAddress(protocol, InetAddress.getByName(host), port));
		}

		return masked;
	}

}
