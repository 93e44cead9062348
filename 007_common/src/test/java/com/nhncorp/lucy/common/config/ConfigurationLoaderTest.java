/*
 * Exercises ConfigurationLoader from start to end: initializing from classpath files, failing on a
 * missing file, and reloading a watched temporary file. The first test registers two
 * ConfigurationAware hooks, then reads from the shared RecordingPlugIn.EVENTS list the order in
 * which the hooks' build calls and the plug-ins' init and destroy calls happen. The reload test
 * depends on the object-watcher element that write puts into the file. Its finally block resets
 * the watcher singleton and ApplicationInfo so that later tests start without the watched file or
 * its project name.
 */
package com.nhncorp.lucy.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.nhncorp.lucy.common.config.model.ApplicationInfo;
import com.nhncorp.lucy.common.loader.LoaderException;
import com.nhncorp.lucy.common.reload.WatchedObject;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Node;

public class ConfigurationLoaderTest {

    @Before
    public void clear() {
        // EVENTS is static and is filled by plug-ins created inside initialize, so it must be
        // emptied before each test or the index-based checks below would see entries from earlier
        // runs.
        RecordingPlugIn.EVENTS.clear();
    }

    @Test
    public void startsTheIncludedStackInOrderAndDestroysInReverse() {
        ConfigurationLoader loader = new ConfigurationLoader();
        loader.addPreConfigurationAware(new Aware("pre"));
        loader.addConfigurationAware(new Aware("post"));
        // lucy-test.xml opens with a comment and a DOCTYPE, and includes lucy-test-stack.xml itself.
        loader.initialize("config/lucy-test.xml", "config/lucy-test-plugins.xml");
        try {
            assertEquals("common-test", ApplicationInfo.getProjectName());
            // The pre hook sees the root element before any plug-in starts, the three plug-ins
            // then init in declared order, and the post hook runs last, which gives five entries.
            assertEquals(Arrays.asList("pre lucy:configuration", "init first", "init second", "init third",
                    "post lucy:configuration"), RecordingPlugIn.EVENTS);
        } finally {
            loader.destroy();
        }
        // Indexes 5 to 7 are the entries appended after the five from initialization, so destroy
        // must run the plug-ins in the reverse of their init order.
        assertEquals(Arrays.asList("destroy third", "destroy second", "destroy first"),
                RecordingPlugIn.EVENTS.subList(5, 8));
    }

    @Test(expected = LoaderException.class)
    public void missingConfigurationFails() {
        // A path that resolves to nothing must surface as LoaderException rather than an empty
        // configuration.
        new ConfigurationLoader().initialize("config/no-such-file.xml");
    }

    @Test
    public void watcherKeepsTheConfigurationWhenAReloadFailsAndReloadsTheNextChange() throws Exception {
        File file = File.createTempFile("lucy-reload", ".xml");
        file.deleteOnExit();
        write(file, "first");
        ConfigurationLoader loader = new ConfigurationLoader();
        loader.initialize(file.getPath());
        try {
            Configuration loaded = loader.getConfiguration();
            // An unclosed tag makes the next parse fail, which lets the test check what a failed
            // reload does.
            FileUtils.writeStringToFile(file, "<lucy:configuration", "UTF-8");
            // The timestamp is moved ahead so the file counts as changed even if this rewrite
            // falls within the same timestamp unit as the first write.
            file.setLastModified(file.lastModified() + 10000);
            Thread.sleep(300);
            // A reload that fails to parse must leave the very same Configuration instance in
            // place.
            assertSame("kept after the failed reload", loaded, loader.getConfiguration());

            write(file, "second");
            // Moving 20000 ahead keeps this stamp later than the 10000 set for the broken write.
            file.setLastModified(file.lastModified() + 20000);
            // The loop polls for up to five seconds until the instance changes, instead of relying
            // on one fixed sleep.
            long deadline = System.currentTimeMillis() + 5000;
            while (loader.getConfiguration() == loaded && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertEquals("second", ApplicationInfo.getProjectName());
        } finally {
            loader.destroy();
            // Watching is global state, so it is cleared and switched off here for the tests that
            // follow.
            WatchedObject.getInstance().clear();
            WatchedObject.getInstance().setActive(false);
            ApplicationInfo.reset();
        }
    }

    /**
     * Builds a minimal configuration with the given project name and the object watcher switched
     * on, with a period and delay of 20.
     */
    private static void write(File file, String name) throws Exception {
        FileUtils.writeStringToFile(file, "<lucy:configuration xmlns:lucy='urn:lucy:configuration'>"
                + "<lucy:project><lucy:name>" + name + "</lucy:name></lucy:project>"
                + "<lucy:object-watcher use='true' period='20' delay='20'/></lucy:configuration>", "UTF-8");
    }

    /**
     * ConfigurationAware hook that logs its label and the root node name, showing when the loader
     * calls hooks relative to plug-in init.
     */
    static class Aware implements ConfigurationAware {
        private final String name;

        Aware(String name) {
            this.name = name;
        }

        public void build(Node root) {
            RecordingPlugIn.EVENTS.add(name + " " + root.getNodeName());
        }
    }
}
