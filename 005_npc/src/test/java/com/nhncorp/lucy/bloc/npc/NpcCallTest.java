/*
 * Makes NPC client calls to one container that stays up, on a free loopback port, for the whole
 * class. It covers the NIO, light-weight, keep-alive, stream-mode, secure and URA connectors, the
 * NpcCaller helper and the handler MBean. Calls go to methods of the sample/echo object: hello
 * returns a greeting, fail raises a user exception, rows returns that many rows, and slow replies
 * late. Connectors are disposed in finally blocks so that no test leaves a connection open. The
 * auto-reconnect test restarts the container and reassigns the shared field, so later tests use
 * the new instance on the same port.
 */
package com.nhncorp.lucy.bloc.npc;

import com.nhncorp.lucy.bloc.core.processor.ResultCode;
import com.nhncorp.lucy.bloc.core.test.TestContainer;
import com.nhncorp.lucy.bloc.npc.util.NpcCaller;
import com.nhncorp.lucy.net.invoker.InvocationFuture;
import com.nhncorp.lucy.net.invoker.exception.FailureException;
import com.nhncorp.lucy.npc.NpcTimeoutException;
import com.nhncorp.lucy.npc.connector.KeepAliveNpcHessianConnector;
import com.nhncorp.lucy.npc.connector.NpcConnectionFactory;
import com.nhncorp.lucy.npc.connector.NpcHessianConnector;
import com.nhncorp.lucy.npc.stream.StreamList;
import com.nhncorp.lucy.npc.stream.StreamMap;

import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The NPC jobs against one running container with the sample module. */
public class NpcCallTest {

    private static final String ECHO = "sample/echo";
    /**
     * Fault codes arrive as strings, so the numeric user-exception code is kept in text form.
     */
    private static final String USER_EXCEPTION = String.valueOf(ResultCode.USER_EXCEPTION.getCode());

    private static int port;
    private static InetSocketAddress address;
    private static TestContainer container;

    @BeforeClass
    public static void startContainer() throws Exception {
        port = NpcTestSupport.freePort();
        address = new InetSocketAddress("127.0.0.1", port);
        container = NpcTestSupport.start(port);
    }

    @AfterClass
    public static void stopContainer() {
        container.stop();
    }

    /**
     * A fresh factory for each test, aimed at the container, so options set in one test do not
     * carry over to another.
     */
    private static NpcConnectionFactory factory() {
        NpcConnectionFactory factory = new NpcConnectionFactory();
        factory.setAddress(address);
        return factory;
    }

    /**
     * Waits for the call and requires a FailureException with exactly the given code; a normal
     * result fails the test.
     */
    private static void assertFault(InvocationFuture future, String code) throws Exception {
        try {
            future.await().get();
            fail("expected a fault");
        } catch (FailureException e) {
            assertEquals(code, e.getCode());
        }
    }

    @Test
    public void plainCallOverNioConnector() throws Exception {
        NpcHessianConnector connector = new NpcHessianConnector(address, true);
        try {
            assertEquals("Hello, sync", connector.invoke(ECHO, "hello", "sync").await().get());

            // The listener runs on another thread, so the reply passes through a one-slot queue;
            // poll waits up to ten seconds and returns null on timeout, which fails the equals.
            final BlockingQueue<Object> replies = new ArrayBlockingQueue<Object>(1);
            connector.invoke(ECHO, "hello", "listener").addListener(future -> replies.add(future.get()));
            assertEquals("Hello, listener", replies.poll(10, TimeUnit.SECONDS));

            assertFault(connector.invoke(ECHO, "fail", "boom"), USER_EXCEPTION);
            // A method name the object lacks gives the INVALID_PROCEDURE code.
            assertFault(connector.invoke(ECHO, "nosuch"), String.valueOf(ResultCode.INVALID_PROCEDURE.getCode()));
        } finally {
            connector.dispose();
        }
    }

    @Test
    public void lightWeightConnector() throws Exception {
        NpcConnectionFactory factory = factory();
        factory.setLightWeight(true);
        NpcHessianConnector connector = factory.create();
        try {
            assertEquals("Hello, light", connector.invoke(ECHO, "hello", "light").await().get());
            assertFault(connector.invoke(ECHO, "fail", "boom"), USER_EXCEPTION);
            // a parameter the encoder can't write fails that call alone
            try {
                connector.invoke(ECHO, "hello", new Object()).await().get();
                fail();
            } catch (Exception expected) {
            }
            // A later call still succeeds, showing that the failed encode left the connection
            // usable.
            assertEquals("Hello, again", connector.invoke(ECHO, "hello", "again").await().get());
        } finally {
            connector.dispose();
        }
    }

    /** The Hessian call of this 8147-character name ends exactly at the end of the 8192-byte send buffer. */
    @Test
    public void lightWeightCallWhoseBodyFillsTheSendBuffer() throws Exception {
        NpcConnectionFactory factory = factory();
        factory.setLightWeight(true);
        // A timeout keeps a stalled send from hanging the test.
        factory.setTimeout(5000);
        NpcHessianConnector connector = factory.create();
        try {
            char[] name = new char[8147];
            Arrays.fill(name, 'x');
            assertEquals("Hello, " + new String(name), connector.invoke(ECHO, "hello", new String(name)).await().get());
        } finally {
            connector.dispose();
        }
    }

    @Test
    public void lightWeightConnectorWithAutoReconnectConnectsAgainAfterRestart() throws Exception {
        NpcConnectionFactory factory = factory();
        factory.setLightWeight(true);
        factory.setAutoReconnect(true);
        NpcHessianConnector connector = factory.create();
        try {
            assertEquals("Hello, before", connector.invoke(ECHO, "hello", "before").await().get());
            container.stop();
            // Waits until the connector sees the closed connection, so the next call must
            // reconnect to the new container.
            NpcTestSupport.waitUntil(() -> !connector.isValid());
            // Replaces the shared field, so stopContainer stops this new instance.
            container = NpcTestSupport.start(port);
            assertEquals("Hello, after", connector.invoke(ECHO, "hello", "after").await().get());
        } finally {
            connector.dispose();
        }
    }

    @Test
    public void keepAliveConnectorConnectsOnCallClosesWhenIdleAndReconnects() throws Exception {
        final KeepAliveNpcHessianConnector connector = new KeepAliveNpcHessianConnector(address, 300);
        try {
            // No connection exists before the first call; after the call the test waits for the
            // idle close, then checks that another call opens a connection again.
            assertFalse(connector.isOnConnect());
            assertEquals("Hello, first", connector.invoke(ECHO, "hello", "first").await().get());
            assertTrue(connector.isOnConnect());

            NpcTestSupport.waitUntil(() -> !connector.isOnConnect());

            assertEquals("Hello, again", connector.invoke(ECHO, "hello", "again").await().get());
            assertTrue(connector.isOnConnect());
        } finally {
            connector.dispose();
        }
    }

    @Test
    public void keepAliveConnectorDisposedBeforeAnyCallStaysShutDown() throws Exception {
        KeepAliveNpcHessianConnector connector = new KeepAliveNpcHessianConnector(address, 300);
        // Disposed before any call; the later invoke must fault without connecting, and the second
        // dispose in finally must not throw.
        connector.dispose();
        try {
            connector.invoke(ECHO, "hello", "late").await().get();
            fail("expected a fault");
        } catch (FailureException e) {
            assertFalse(connector.isOnConnect());
        } finally {
            connector.dispose();
        }
    }

    @Test
    public void streamModeReplyIsReadThroughStreamListAndStreamMap() throws Exception {
        NpcConnectionFactory factory = factory();
        factory.setLightWeight(true);
        factory.setStreamMode(true);
        NpcHessianConnector connector = factory.create();
        try {
            // In stream mode the result is a StreamList whose rows are StreamMaps; each row's name
            // is "row" plus its index, so 3 gives row0, row1 and row2.
            Object rows = connector.invoke(ECHO, "rows", 3).await().get();
            assertTrue(String.valueOf(rows), rows instanceof StreamList);
            List<?> list = (List<?>) rows;
            int count = 0;
            for (; count < list.size(); count++) {
                Object row = list.get(count);
                assertTrue(row instanceof StreamMap);
                assertEquals("row" + count, ((Map<?, ?>) row).get("name"));
            }
            assertEquals(3, count);
        } finally {
            connector.dispose();
        }
    }

    @Test
    public void streamListReadsAheadPastNestedMapsAndStepsBack() throws Exception {
        NpcConnectionFactory factory = factory();
        factory.setLightWeight(true);
        factory.setStreamMode(true);
        NpcHessianConnector connector = factory.create();
        try {
            List<?> list = (List<?>) connector.invoke(ECHO, "rows", 3).await().get();
            // Reading index 2 first makes the list read ahead past the two earlier nested maps.
            assertEquals("row2", ((Map<?, ?>) list.get(2)).get("name"));

            ListIterator<?> iterator = list.listIterator();
            Object first = iterator.next();
            // Stepping back and forward must return the same instance each time.
            assertSame(first, iterator.previous());
            assertSame(first, iterator.next());
        } finally {
            connector.dispose();
        }
    }

    @Test
    public void secureHandshakeThenCall() throws Exception {
        NpcConnectionFactory factory = factory();
        // The secure handshake happens before the first call; the reply must match a plain call's.
        factory.setSecure(true);
        NpcHessianConnector connector = factory.create();
        try {
            assertEquals("Hello, secret", connector.invoke(ECHO, "hello", "secret").await().get());
        } finally {
            connector.dispose();
        }
    }

    @Test
    public void uraCallAndUraFault() throws Exception {
        NpcHessianConnector connector = new NpcHessianConnector(address, true);
        try {
            // URA calls name the URA 1.0 object and a path-style method; the reply is a map of
            // StatusCode, StatusMessage and ReturnValue rather than a bare result.
            Map<?, ?> ok = connector.invoke("URA 1.0", "/sample/echo.hello", "ura").await().get();
            assertEquals(0, ok.get("StatusCode"));
            assertEquals("Processed", ok.get("StatusMessage"));
            assertEquals("Hello, ura", ok.get("ReturnValue"));

            // A fault also arrives as a normal reply, with StatusCode 500 and the fault code
            // inside the ReturnValue map.
            Map<?, ?> fault = connector.invoke("URA 1.0", "/sample/echo.fail", "bad").await().get();
            assertEquals(500, fault.get("StatusCode"));
            assertEquals(USER_EXCEPTION, ((Map<?, ?>) fault.get("ReturnValue")).get("code"));
        } finally {
            connector.dispose();
        }
    }

    @Test
    public void connectionFactoryOptionsSetOnceForCreateAndConnect() throws Exception {
        // Options are set once and then used both by connect with an explicit address and by
        // create after setAddress; both connectors must report the 5000 ms timeout.
        NpcConnectionFactory factory = new NpcConnectionFactory();
        factory.setTimeout(5000);
        factory.setLightWeight(true);

        NpcHessianConnector connected = factory.connect(address);
        try {
            assertEquals("Hello, connect", connected.invoke(ECHO, "hello", "connect").await().get());
            assertEquals(5000, connected.getTimeout());
        } finally {
            connected.dispose();
        }

        factory.setAddress(address);
        NpcHessianConnector created = factory.create();
        try {
            assertEquals("Hello, create", created.invoke(ECHO, "hello", "create").await().get());
            assertEquals(5000, created.getTimeout());
        } finally {
            created.dispose();
        }
    }

    /**
     * Each timeoutMessageClearTime policy (keep until the reply, drop at the timeout, drop later):
     * the call times out, the late reply does not change it, and the next call gets its own reply.
     */
    @Test
    public void callOutlivingTheTimeoutAndTheLateReply() throws Exception {
        // -1, 0 and 200 are, in order, the three clear-time policies described above.
        for (long clearTime : new long[] {-1L, 0L, 200L}) {
            NpcConnectionFactory factory = factory();
            factory.setTimeout(300);
            factory.setTimeoutMessageClearTime(clearTime);
            NpcHessianConnector connector = factory.create();
            try {
                // The slow call answers later than the 300 ms timeout, so await ends with an
                // NpcTimeoutException rather than a result.
                InvocationFuture slow = connector.invoke(ECHO, "slow", 1000).await();
                assertTrue(String.valueOf(slow.getException()), slow.getException() instanceof NpcTimeoutException);

                // Sleeping 1200 ms lets the late reply arrive; the future must still hold the
                // timeout, and the next call must get its own reply, not the stale one.
                Thread.sleep(1200);
                assertTrue(slow.getException() instanceof NpcTimeoutException);
                assertEquals("Hello, after", connector.invoke(ECHO, "hello", "after").await().get());
            } finally {
                connector.dispose();
            }
        }
    }

    @Test
    public void npcCallerAndHealthCheck() throws Exception {
        assertEquals("Hello, caller", NpcCaller.call("127.0.0.1", port, ECHO, "hello", "caller"));
        // A null object name with the method healthCheck reaches the health check, which answers
        // OK.
        assertEquals("OK", NpcCaller.call("127.0.0.1", port, null, "healthCheck"));
        try {
            NpcCaller.call("127.0.0.1", port, ECHO, "fail", "boom");
            fail("expected a fault");
        } catch (Exception e) {
            // A fault becomes an exception whose message starts with the fault map, code first.
            assertTrue(e.getMessage(), e.getMessage().startsWith("NPC fault {code=" + USER_EXCEPTION + ","));
        }
    }

    @Test
    public void handlerMBean() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("bloc:type=handler,name=NPC");
        // The handler MBean must report NPC as its protocol, its one listen address as an npc URI,
        // and thread info ending in /256.
        assertEquals("NPC", server.getAttribute(name, "Protocol"));
        assertEquals(Collections.singletonList("npc://127.0.0.1:" + port), server.getAttribute(name, "Addresses"));
        assertTrue(((String) server.getAttribute(name, "ThreadInfo")).endsWith("/256"));
    }
}
