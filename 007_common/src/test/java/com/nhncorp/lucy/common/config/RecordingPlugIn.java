package com.nhncorp.lucy.common.config;

import com.nhncorp.lucy.common.plugin.AbstractPlugIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records its init and destroy calls, under the label set from its plug-in parameter.
 */
public class RecordingPlugIn extends AbstractPlugIn {
    static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    private String label;

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public void init() {
        EVENTS.add("init " + label);
    }

    @Override
    public void destroy() {
        EVENTS.add("destroy " + label);
    }
}
