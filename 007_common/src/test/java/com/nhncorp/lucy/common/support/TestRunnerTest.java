/*
 * Runs SampleSuite through JUnitCore and checks RecordingAddon's event list. TestRunner must build
 * the suite from the package's classes plus SuiteClasses, less Excludes, and init the addon with
 * the parsed Properties. It then calls before, runs each case and calls after. The second test
 * builds a TestRunner directly to show that an '=' inside a property value is kept and that the
 * spaces around key and value are dropped.
 */
package com.nhncorp.lucy.common.support;

import static org.junit.Assert.assertEquals;

import com.nhncorp.lucy.common.support.suite.RecordingAddon;
import com.nhncorp.lucy.common.support.suite.SampleSuite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class TestRunnerTest {

    @Test
    public void runsTheSuiteNamedByItsAnnotations() {
        RecordingAddon.EVENTS.clear();
        Result result = JUnitCore.runClasses(SampleSuite.class);

        assertEquals(0, result.getFailureCount());
        List<String> events = RecordingAddon.EVENTS;
        // There are five events: init, before, two cases and after; SkippedCase is absent, and
        // FirstCase runs once although both the package and SuiteClasses name it.
        assertEquals(5, events.size());
        assertEquals(Arrays.asList("init {configFile=sample.xml}", "before"), events.subList(0, 2));
        // the suite's class order is not defined
        List<String> cases = new ArrayList<String>(events.subList(2, 4));
        Collections.sort(cases);
        assertEquals(Arrays.asList("FirstCase", "SecondCase"), cases);
        assertEquals("after", events.get(4));
    }

    @Test
    public void propertyValueKeepsItsEqualsSigns() throws Exception {
        RecordingAddon.EVENTS.clear();
        // Constructing the runner is enough to init the addon, so no run is needed to see the
        // properties.
        new TestRunner(EqualsInValue.class, new Class<?>[0]);
        assertEquals("init {url=http://h/p?a=b}", RecordingAddon.EVENTS.get(0));
    }

    @TestRunner.Works(RecordingAddon.class)
    @TestRunner.Properties("url = http://h/p?a=b")
    public static class EqualsInValue {
    }
}
