/*
 * Resolves "host:port" strings into socket addresses and fails on the first entry that is
 * malformed or cannot be resolved. A wildcard host fans out to one address per local IPv4 address,
 * so the result can be longer than the input.
 */
package com.nhncorp.lucy.bloc.core.util;

import com.nhncorp.lucy.bloc.core.BlocException;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    public static List<InetSocketAddress> toInetSocketAddresses(List<String> addresses) {
        List<InetSocketAddress> converted = new ArrayList<InetSocketAddress>(addresses.size());
        for (String address : addresses) {
            // The host ends at the first colon, and everything after it must parse as an integer
            // port. So "db1:5432" works, while "db1" and "db1:x" throw IllegalArgumentException.
            int colon = address.indexOf(':');
            if (colon == -1) {
                throw new IllegalArgumentException("Invalid address: " + address);
            }

            String host = address.substring(0, colon);
            int port;
            try {
                port = Integer.parseInt(address.substring(colon + 1));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid address: " + address);
            }

            // a wildcard host expands to every IPv4 address of every local interface
            if (host.indexOf('*') != -1) {
                Enumeration<NetworkInterface> interfaces;
                try {
                    interfaces = NetworkInterface.getNetworkInterfaces();
                } catch (SocketException e) {
                    throw new BlocException("Fail to get network interfaces for hostname discovery", e);
                }

                // Any '*' in the host leads here, so "10.*:80" expands just as "*:80" does. IPv4
                // loopback addresses are included and IPv6 addresses are skipped.
                while (interfaces.hasMoreElements()) {
                    NetworkInterface network = interfaces.nextElement();
                    Enumeration<InetAddress> inets = network.getInetAddresses();
                    while (inets.hasMoreElements()) {
                        InetAddress next = inets.nextElement();
                        if (next instanceof Inet4Address) {
                            converted.add(new InetSocketAddress(next.getHostAddress(), port));
                        }
                    }
                }
            } else {
                try {
                    // The name lookup happens here, so an unknown host fails with BlocException.
                    // InetSocketAddress itself rejects ports outside 0 to 65535.
                    converted.add(new InetSocketAddress(InetAddress.getByName(host), port));
                } catch (UnknownHostException e) {
                    throw new BlocException("Fail to get ip from hostname: " + host, e);
                }
            }
        }

        return converted;
    }
}
