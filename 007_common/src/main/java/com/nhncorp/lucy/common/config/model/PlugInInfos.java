/*
 * Keeps plugin entries keyed by name, in the order they were first added.
 */
package com.nhncorp.lucy.common.config.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * plugin 정보를 담고 있는 객체.
 */
public class PlugInInfos {
    
    private Map<String, PlugInInfo> plugInInfos;
    
    public PlugInInfos() {
        plugInInfos = new LinkedHashMap<String, PlugInInfo>();
    }
    
    /**
     * Returns a new list, so callers cannot change the map through it.
     */
    public final List<PlugInInfo> getPlugInInfos() {
        return new ArrayList<PlugInInfo>(plugInInfos.values());
    }

    /**
     * A later entry with the same name replaces the earlier one but keeps its original position.
     */
    public void addPlugInInfo(PlugInInfo plugInInfo) {
        plugInInfos.put(plugInInfo.getName(), plugInInfo);
    }



}
