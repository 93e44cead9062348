/*
 * Case named in SampleSuite's Excludes; an entry from it in RecordingAddon.EVENTS would mean it
 * ran.
 */
package com.nhncorp.lucy.common.support.suite;

import org.junit.Test;

public class SkippedCase {
    @Test
    public void runs() {
        RecordingAddon.EVENTS.add("SkippedCase");
    }
}
