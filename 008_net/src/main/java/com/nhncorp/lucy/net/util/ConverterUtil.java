/*
 * Static helper that checks a host string and port, then resolves the host into an
 * InetSocketAddress, reporting every bad input as IllegalArgumentException.
 */
package com.nhncorp.lucy.net.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public final class ConverterUtil {

    private ConverterUtil() {
        // nothing
    }

    public static InetSocketAddress createInetSocketAddress(String hostAddress,
            int port) {
        final String hostName = hostAddress;
        // Blank or whitespace-only hosts are rejected before any lookup; port 0 passes the range
        // check.
        if (hostName == null || hostName.trim().length() == 0) {
            throw new IllegalArgumentException(
                    "Host Address hasn't any digit(s) or character(s).");
        }
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("port is out of range:" + port);
        }
        try {
            // getByName may perform a DNS lookup and block; an unresolvable host is rethrown as
            // IllegalArgumentException with the UnknownHostException as its cause.
            InetAddress hostAdd = InetAddress.getByName(hostName);
            return new InetSocketAddress(hostAdd, port);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
