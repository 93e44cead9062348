/*
 * Drives ServerPool failover with two real listening sockets on loopback, closing them one at a
 * time. Each round calls validataAllNode and then setAliveNode before reading the current node.
 * The level-1 node is added after the level-2 node and is still chosen first, so the pick goes by
 * level rather than by insertion order. The second test shows that a second node of an already
 * used level is rejected.
 */
package com.nhncorp.lucy.common.failover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class ServerPoolTest {

    @Test
    public void movesToTheNextLiveNode() throws Exception {
        // Port 0 lets the system pick a free port, so the nodes below read the real port from the
        // socket.
        ServerSocket primary = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        ServerSocket secondary = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        try {
            ServerPool pool = new ServerPool();
            ServerNode second = new ServerNode(2, "127.0.0.1", secondary.getLocalPort());
            ServerNode first = new ServerNode(1, "127.0.0.1", primary.getLocalPort());
            pool.addServerNode(second);
            pool.addServerNode(first);

            pool.validataAllNode();
            pool.setAliveNode();
            assertSame(first, pool.getCurrentlyUsedServerNode());

            primary.close();
            pool.validataAllNode();
            pool.setAliveNode();
            assertSame(second, pool.getCurrentlyUsedServerNode());
            // The closed primary is now counted as the one dirty node.
            assertEquals(1, pool.getDirtyServerNodeList().size());

            secondary.close();
            pool.validataAllNode();
            pool.setAliveNode();
            // With no node accepting connections, no current node is left.
            assertNull(pool.getCurrentlyUsedServerNode());
        } finally {
            // Closing again in finally has no effect on an already closed socket and covers
            // failures before the in-test closes.
            primary.close();
            secondary.close();
        }
    }

    @Test(expected = AlreadyExistsException.class)
    public void rejectsASecondNodeOfTheSameLevel() throws Exception {
        ServerPool pool = new ServerPool();
        pool.addServerNode(new ServerNode(1, "127.0.0.1", 1));
        pool.addServerNode(new ServerNode(1, "127.0.0.1", 2));
    }
}
