/*
 * Shared helpers for the npc tests: a free loopback port, a configuration binding npc to it, a
 * TestContainer running the sample module, and a polling wait.
 */
package com.nhncorp.lucy.bloc.npc;

import com.nhncorp.lucy.bloc.core.conf.Configuration;
import com.nhncorp.lucy.bloc.core.test.TestContainer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Starts the test container with npc on loopback and the sample module. */
final class NpcTestSupport {

    static final String SAMPLE = "com.nhncorp.lucy.bloc.npc.sample";

    private NpcTestSupport() {
    }

    /**
     * Binding port 0 lets the system pick a free port. The socket is then closed, so the port
     * stays free only until another bind takes it.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    static Configuration configuration(int port, String... settings) {
        Configuration conf = new Configuration();
        conf.set(NpcConfiguration.ADDRESS, "npc://127.0.0.1:" + port);
        conf.set(NpcConfiguration.POOL_MIN, "4");
        // The caller's settings are set after the address and the pool minimum.
        conf.set(Arrays.asList(settings));
        return conf;
    }

    static TestContainer start(int port, String... settings) {
        TestContainer container = TestContainer.of(SAMPLE, configuration(port, settings));
        container.start();
        return container;
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 15 seconds, then asserts the condition once more, so a
        // condition still false at the deadline fails the test.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
