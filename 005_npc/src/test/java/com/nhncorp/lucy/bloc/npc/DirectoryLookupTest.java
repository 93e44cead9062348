/*
 * Checks connectors that find their server by box directory host name through a
 * BoxDirectoryServerStub. Setup writes a properties file pointing both directory servers at the
 * stub's loopback port, names that file in a system property, and then starts one container on a
 * free port. Each test registers entries for a box name in the stub, builds a connector for that
 * name and checks which address the lookup picked. The stub and the container are shared by all
 * tests and closed once at the end.
 */
package com.nhncorp.lucy.bloc.npc;

import com.nhncorp.lucy.bloc.core.test.TestContainer;
import com.nhncorp.lucy.npc.connector.NpcCallException;
import com.nhncorp.lucy.npc.connector.NpcConnectionFactory;
import com.nhncorp.lucy.npc.connector.NpcHessianConnector;
import com.nhncorp.lucy.stubs.npc.BoxDirectoryServerStub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A connector built with a box directory host name, looked up in the directory stand-in. The
 * stand-in's loopback port reaches lucy-npc through a lucy-npc properties file written on the test
 * class path and named by the "lucy-npc.config.path" system property, before lucy-npc reads it.
 */
public class DirectoryLookupTest {

    private static BoxDirectoryServerStub directory;
    private static TestContainer container;
    /**
     * The container's address, which a successful lookup must resolve to.
     */
    private static InetSocketAddress address;

    @BeforeClass
    public static void start() throws Exception {
        directory = new BoxDirectoryServerStub();
        Properties properties = new Properties();
        properties.setProperty("boxDirectoryServer", "127.0.0.1:" + directory.getPort());
        // Primary and standby both point at the one stub, so either lookup reaches it.
        properties.setProperty("boxDirectoryStandbyServer", "127.0.0.1:" + directory.getPort());
        // The test classes directory, found from this class's code source.
        File classes = new File(DirectoryLookupTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (OutputStream out = new FileOutputStream(new File(classes, "lucy-npc-directory-test.properties"))) {
            properties.store(out, null);
        }
        // Set before any connector is built, and before the container is started.
        System.setProperty("lucy-npc.config.path", "lucy-npc-directory-test.properties");

        int port = NpcTestSupport.freePort();
        address = new InetSocketAddress("127.0.0.1", port);
        container = NpcTestSupport.start(port);
    }

    @AfterClass
    public static void stop() throws Exception {
        container.stop();
        directory.close();
    }

    /**
     * Only the directory host name is set, so the server address must come from the lookup; create
     * throws NpcCallException when no address can be used.
     */
    private static NpcHessianConnector connect(String loadHost) throws NpcCallException {
        NpcConnectionFactory factory = new NpcConnectionFactory();
        factory.setBoxDirectoryServiceHostName(loadHost);
        return factory.create();
    }

    @Test
    public void connectorReachesTheServerTheDirectoryNames() throws Exception {
        // One entry pointing at the container; the call must reach it and the stub must record a
        // lookup for sample-box.
        directory.add("sample-box", "box1", "127.0.0.1", address.getPort(), 4);
        NpcHessianConnector connector = connect("sample-box");
        try {
            assertEquals(address, connector.getServerAddress());
            assertEquals("Hello, box", connector.invoke("sample/echo", "hello", "box").await().get());
            assertTrue(directory.getLookups().contains("sample-box"));
        } finally {
            connector.dispose();
        }
    }

    /** A reply that also carries the trailing host list, as the full directory reply does. */
    @Test
    public void lookupReplyWithTrailingHostList() throws Exception {
        directory.add("listed-box", "box1", "127.0.0.1", address.getPort(), 4);
        // Reset in finally because the stub is shared, and the other tests expect the reply
        // without the host list.
        directory.setWithHostList(true);
        try {
            NpcHessianConnector connector = connect("listed-box");
            try {
                assertEquals(address, connector.getServerAddress());
            } finally {
                connector.dispose();
            }
        } finally {
            directory.setWithHostList(false);
        }
    }

    /** Only NPC TCP ports are used, a dead address is skipped, and no live address is an error. */
    @Test
    public void lookupSkipsOtherPortTypesAndDeadAddresses() throws Exception {
        int dead = NpcTestSupport.freePort();
        // box1 uses port type 2, which must be skipped, box2 has type 4 but no listener, and box3
        // is the live container, so box3 must be chosen.
        directory.add("mixed-box", "box1", "127.0.0.1", NpcTestSupport.freePort(), 2);
        directory.add("mixed-box", "box2", "127.0.0.1", dead, 4);
        directory.add("mixed-box", "box3", "127.0.0.1", address.getPort(), 4);
        NpcHessianConnector connector = connect("mixed-box");
        try {
            assertEquals(address, connector.getServerAddress());
        } finally {
            connector.dispose();
        }

        // A box whose only entry has no listener, so create must throw NpcCallException.
        directory.add("dead-box", "box2", "127.0.0.1", dead, 4);
        try {
            connect("dead-box").dispose();
            fail("no live address");
        } catch (NpcCallException e) {
            // expected
        }
    }
}
