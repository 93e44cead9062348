/*
 * Starts a container with the embedded web server and IDL pages enabled on a free loopback port.
 * It checks the status codes the server sends back, and checks that startup fails with the web
 * server's BlocException when the port is already taken.
 */
package com.nhncorp.lucy.bloc.core.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.conf.Configuration;
import com.nhncorp.lucy.bloc.core.test.TestContainer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;

/**
 * The container's embedded web server, enabled by bloc.web.* settings, on free loopback ports.
 */
public class EmbededWebServerTest {

    /**
     * The server and its IDL pages are enabled only through these bloc.web.* settings.
     */
    private static TestContainer container(int port) {
        Configuration config = new Configuration();
        config.set("bloc.web.enable", "true");
        config.set("bloc.web.idl.enable", "true");
        config.set("bloc.web.port", String.valueOf(port));
        return TestContainer.of("com.nhncorp.lucy.bloc.sample", config);
    }

    @Test
    public void servesHttpAndFailsStartOnABusyPort() throws Exception {
        int port;
        // Port 0 lets the system choose a free port. The probe socket is closed right away so the
        // container can bind that port.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        TestContainer container = container(port);
        container.start();
        try {
            HttpURLConnection idl = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/idl/thrift/sample")
                    .openConnection();
            // Both requests must get an HTTP response, here 404.
            assertEquals(404, idl.getResponseCode());
            HttpURLConnection other = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/status")
                    .openConnection();
            assertEquals(404, other.getResponseCode());
        } finally {
            container.stop();
        }

        // busy stays open during start(), so the bind fails and EmbededNettyWebServer's exception
        // must reach the caller.
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            container(busy.getLocalPort()).start();
            fail("the port is taken");
        } catch (BlocException e) {
            // the web server's own failure comes through the container's failure path unchanged
            assertTrue(e.getMessage(), e.getMessage().contains("embeded web server"));
        }
    }
}
