/*
 * Adapts one resource's descriptor and statistics to a management bean, keyed by the module name
 * and resource name joined with a slash. That joined path feeds both the object name and every
 * stat key. The descriptor writes the XML or JSON output into a builder.
 */
package com.nhncorp.lucy.bloc.core.monitor.legacy;

import com.nhncorp.lucy.bloc.core.module.ResourceInfo;
import com.nhncorp.lucy.bloc.core.monitor.satistics.ResourceStatistics;
import com.nhncorp.lucy.bloc.core.monitor.satistics.UnitStatistics;

import java.util.HashMap;
import java.util.Map;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class ResourceAdapter implements ResourceAdapterMBean, LegacyMBean {
    private final ResourceInfo resourceInfo;
    private final ResourceStatistics stat;

    public ResourceAdapter(ResourceInfo resourceInfo, ResourceStatistics stat) {
        this.resourceInfo = resourceInfo;
        this.stat = stat;
    }

    @Override
    public ObjectName getObjectName() throws MalformedObjectNameException {
        // For module shop and resource Cart, the name is
        // bloc:type=resource,name=Cart,location=/shop/Cart,monitor=SPS. Unquoted values containing
        // commas, colons, equals signs or quotes make the constructor throw.
        return new ObjectName("bloc:type=resource,name=" + resourceInfo.getResourceName()
                + ",location=/" + resourceInfo.getModuleName() + "/" + resourceInfo.getResourceName()
                + ",monitor=SPS");
    }

    @Override
    public Map<String, String> stat() {
        Map<String, String> result = new HashMap<String, String>();
        // Unlike the object name, the stat path has no leading slash, so keys read like
        // BLOC#ReqTime#shop/Cart#A.
        String path = resourceInfo.getModuleName() + "/" + resourceInfo.getResourceName();
        
        result.put("BLOC#ReqCount#" + path + "#A", String.valueOf(stat.getCount()));
        result.put("BLOC#ReqTime#" + path + "#A", String.valueOf(stat.getSum()));
        
        Map<Integer, UnitStatistics> failOverall = stat.getFailStatMap();
        // Each failure code adds a key holding its overall count. Codes absent from the map get no
        // entry.
        for (Map.Entry<Integer, UnitStatistics> entry : failOverall.entrySet()) {
            result.put("BLOC#E_BLOC_" + entry.getKey().toString().trim() + "#" + path + "#A", 
                    String.valueOf(entry.getValue().getOverall().getCount()));
        }
        return result;
    }

    @Override
    public String getName() {
        return resourceInfo.getResourceName();
    }

    @Override
    public String toJSON() throws Exception {
        StringBuilder builder = new StringBuilder();
        resourceInfo.toJSON(builder);
        return builder.toString();
    }

    @Override
    public String toXML() throws Exception {
        final int INITIAL_DEPTH = 0;
        
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append('\n');
        
        resourceInfo.toXML(builder, INITIAL_DEPTH);
        
        return builder.toString();
    }
}
