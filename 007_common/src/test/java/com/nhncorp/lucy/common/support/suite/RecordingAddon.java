/*
 * Addon that appends each lifecycle call to the static EVENTS list, with init recording the
 * property map's toString, so TestRunnerTest can check order and parsed properties. Callers must
 * clear EVENTS first because it lives across tests.
 */
package com.nhncorp.lucy.common.support.suite;

import com.nhncorp.lucy.common.support.Addon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecordingAddon implements Addon {
    public static final List<String> EVENTS = new ArrayList<String>();

    public void init(Map<String, String> properties) {
        EVENTS.add("init " + properties);
    }

    public void before() {
        EVENTS.add("before");
    }

    public void after() {
        EVENTS.add("after");
    }
}
