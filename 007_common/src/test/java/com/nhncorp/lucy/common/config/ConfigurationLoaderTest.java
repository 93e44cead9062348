package com.nhncorp.lucy.common.config;

import static org.junit.Assert.assertEquals;

import com.nhncorp.lucy.common.config.model.ApplicationInfo;
import com.nhncorp.lucy.common.loader.LoaderException;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Node;

public class ConfigurationLoaderTest {

    @Before
    public void clear() {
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
            assertEquals(Arrays.asList("pre lucy:configuration", "init first", "init second", "init third",
                    "post lucy:configuration"), RecordingPlugIn.EVENTS);
        } finally {
            loader.destroy();
        }
        assertEquals(Arrays.asList("destroy third", "destroy second", "destroy first"),
                RecordingPlugIn.EVENTS.subList(5, 8));
    }

    @Test(expected = LoaderException.class)
    public void missingConfigurationFails() {
        new ConfigurationLoader().initialize("config/no-such-file.xml");
    }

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
