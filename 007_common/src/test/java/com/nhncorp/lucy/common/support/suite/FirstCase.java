/*
 * Suite case that records its class name in RecordingAddon.EVENTS when its single test runs.
 */
package com.nhncorp.lucy.common.support.suite;

import org.junit.Test;

public class FirstCase {
    @Test
    public void runs() {
        RecordingAddon.EVENTS.add("FirstCase");
    }
}
