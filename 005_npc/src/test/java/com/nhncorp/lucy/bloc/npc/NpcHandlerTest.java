/*
 * Builds NpcHandler instances over a ContainerRequestProcessor with empty invoker and module maps
 * and a configuration from NpcTestSupport, then drives them with start and stop. One test checks
 * that isRunning and the platform MBean registration under bloc:type=handler,name=NPC hold after a
 * start that binds its port and are cleared by stop. The other sends a call through an
 * NpcHessianConnector to a handler whose processor throws, and checks the fault code and message
 * the client receives.
 */
package com.nhncorp.lucy.bloc.npc;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.processor.BlocRequest;
import com.nhncorp.lucy.bloc.core.processor.BlocResult;
import com.nhncorp.lucy.bloc.core.processor.ContainerRequestProcessor;
import com.nhncorp.lucy.bloc.core.processor.Invoker;
import com.nhncorp.lucy.bloc.core.module.ModuleInfo;
import com.nhncorp.lucy.bloc.core.test.TestMonitor;
import com.nhncorp.lucy.bloc.npc.handler.NpcHandler;
import com.nhncorp.lucy.net.invoker.exception.FailureException;
import com.nhncorp.lucy.npc.connector.NpcHessianConnector;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;

import javax.management.ObjectName;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The handler's start/stop state and its answer when processing a call throws. */
public class NpcHandlerTest {

    /**
     * Built once when the class loads. Both tests check registration under this name on the
     * platform MBean server.
     */
    private static final ObjectName MBEAN_NAME = name();

    /**
     * The ObjectName constructor declares a checked exception, which a static field initializer
     * cannot throw, so it is rethrown unchecked.
     */
    private static ObjectName name() {
        try {
            return new ObjectName("bloc:type=handler,name=NPC");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The handler is only initialized here and each test calls start itself, so a start that fails
     * can be observed.
     */
    private static NpcHandler handler(int port, ContainerRequestProcessor processor) {
        NpcHandler handler = new NpcHandler(processor);
        handler.initialize(NpcTestSupport.configuration(port));
        return handler;
    }

    /**
     * With no invokers or modules registered, this processor serves no procedure; it is enough for
     * the start and stop checks.
     */
    private static ContainerRequestProcessor processor() {
        return new ContainerRequestProcessor(new HashMap<String, Invoker>(), new HashMap<String, ModuleInfo>(),
                new TestMonitor());
    }

    @Test
    public void runningOnlyBetweenSuccessfulStartAndStop() throws Exception {
        // Holding a bound loopback socket makes the handler's own bind on the same port fail. The
        // try-with-resources keeps the socket held until the failure has been checked.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            NpcHandler failed = handler(taken.getLocalPort(), processor());
            try {
                failed.start();
                fail("the port is taken");
            } catch (BlocException e) {
                // expected
            }
            // A start that threw must leave the handler not running and its MBean unregistered.
            assertFalse(failed.isRunning());
            assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(MBEAN_NAME));
        }

        // freePort closes its probe socket before returning, so this port is free only until
        // something else binds it.
        NpcHandler handler = handler(NpcTestSupport.freePort(), processor());
        handler.start();
        assertTrue(handler.isRunning());
        assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(MBEAN_NAME));
        // stop must both clear the running flag and unregister the MBean, which the two asserts
        // after it check.
        handler.stop();
        assertFalse(handler.isRunning());
        assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(MBEAN_NAME));
    }

    @Test
    public void exceptionWhileProcessingIsAnsweredWithAFault() throws Exception {
        int port = NpcTestSupport.freePort();
        // An anonymous subclass whose process throws for every request, so any call that reaches
        // the processor fails.
        NpcHandler handler = handler(port, new ContainerRequestProcessor(new HashMap<String, Invoker>(),
                new HashMap<String, ModuleInfo>(), new TestMonitor()) {
            @Override
            public BlocResult process(BlocRequest req) {
                throw new IllegalStateException("processor failed");
            }
        });
        handler.start();
        NpcHessianConnector connector = new NpcHessianConnector(new InetSocketAddress("127.0.0.1", port), true);
        try {
            long started = System.currentTimeMillis();
            try {
                // process throws before the path sample/echo is ever looked up. await().get()
                // blocks for the answer and surfaces the fault as FailureException.
                connector.invoke("sample/echo", "hello", "x").await().get();
                fail("expected a fault");
            } catch (FailureException e) {
                // The handler answers the unchecked exception with a fault whose code is 500 and
                // whose text is the exception's message.
                assertEquals("500", e.getCode());
                assertEquals("processor failed", e.getMessage());
            }
            // The fault must arrive within ten seconds, not after a long wait.
            assertTrue(System.currentTimeMillis() - started < 10000);
        } finally {
            // Runs in finally, so the port and the MBean registration are released even when an
            // assertion fails.
            connector.dispose();
            handler.stop();
        }
    }
}
