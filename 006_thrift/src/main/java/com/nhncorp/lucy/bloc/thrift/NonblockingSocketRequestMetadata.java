/*
 * Reports the client host of a nonblocking Thrift connection by asking the socket's channel for
 * its remote address each time it is queried.
 */
package com.nhncorp.lucy.bloc.thrift;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.thrift.transport.TNonblockingSocket;

public class NonblockingSocketRequestMetadata implements RequestMetadata {
    private final TNonblockingSocket socket;
    
    public NonblockingSocketRequestMetadata(TNonblockingSocket socket) {
        this.socket = socket;
    }
    
    @Override
    public String getClientAddress() {
        try {
            InetSocketAddress address =  (InetSocketAddress) socket.getSocketChannel().getRemoteAddress();
            // getHostString gives the host name or literal address already held, without a reverse
            // lookup.
            return address.getHostString();
        } catch(IOException e) {
            // An I/O failure while querying the channel yields a fixed placeholder string instead
            // of an exception.
            return "UNKONWON";
        }
    }
}
