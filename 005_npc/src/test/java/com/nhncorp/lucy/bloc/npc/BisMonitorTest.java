/*
 * Checks the NPC handler's BIS monitor against a BisServerStub. It starts a container with BIS
 * enabled and the BIS URI pointing at the stub, and waits for a host report. It checks the
 * reported ports and kind, makes the stub forget its hosts, and waits for a fresh registration
 * under a new key. After the container stops, no thread named BISMonitor may remain.
 */
package com.nhncorp.lucy.bloc.npc;

import com.nhncorp.lucy.bloc.core.test.TestContainer;
import com.nhncorp.lucy.stubs.npc.BisServerStub;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The handler's BIS monitor against the BIS server stand-in. */
public class BisMonitorTest {

    /**
     * True once some host other than hostkey has status normal; null accepts any host, and after
     * forget the new entry must appear under a key different from the old one.
     */
    private static boolean reported(BisServerStub bis, String hostkey) {
        for (String key : bis.getHosts().keySet()) {
            if (!key.equals(hostkey) && "normal".equals(bis.getHosts().get(key).status)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void registersThenReportsStatusAndRegistersAgainWhenForgotten() throws Exception {
        int bisPort = NpcTestSupport.freePort();
        int port = NpcTestSupport.freePort();
        BisServerStub bis = new BisServerStub(bisPort);
        TestContainer container = NpcTestSupport.start(port, NpcConfiguration.BIS_ENABLE + "=true",
                NpcConfiguration.BIS_URI + "=npc://127.0.0.1:" + bisPort);
        try {
            NpcTestSupport.waitUntil(() -> reported(bis, null));
            // Takes the first key, which is the only one reported so far.
            String hostkey = bis.getHosts().keySet().iterator().next();
            BisServerStub.Host host = bis.getHosts().get(hostkey);
            // Exactly one port entry, pairing the container's NPC port with 0.
            assertEquals(Collections.singletonList(Arrays.asList(port, 0)), host.ports);
            assertEquals("BLOC", host.kind);

            // Clears the stub's hosts so the monitor has to register again.
            bis.forget();
            NpcTestSupport.waitUntil(() -> reported(bis, hostkey));
        } finally {
            container.stop();
            bis.close();
        }
        // the monitor stops with the handler
        NpcTestSupport.waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("BISMonitor")));
    }
}
