/*
 * Reports the client host of a blocking Thrift socket by reading the remote address of the wrapped
 * java.net.Socket on each call.
 */
package com.nhncorp.lucy.bloc.thrift;

import java.net.InetSocketAddress;

import org.apache.thrift.transport.TSocket;

public class SocketRequestMetadata implements RequestMetadata {
    private final TSocket socket;
    
    public SocketRequestMetadata(TSocket socket) {
        this.socket = socket;
    }
    
    @Override
    public String getClientAddress() {
        // Nothing is caught here, unlike the nonblocking variant.
        InetSocketAddress address =  (InetSocketAddress) socket.getSocket().getRemoteSocketAddress();
        return address.getHostString();
    }
}
