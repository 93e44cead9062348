/*
 * Adapts one procedure's descriptor and its statistics to a management bean. Both the object name
 * and the stat keys are built from the procedure's service path, which tells one procedure's
 * entries apart from another's. Counts and times are read from the statistics object on each call,
 * and the descriptor writes the XML or JSON output into a builder.
 */
package com.nhncorp.lucy.bloc.core.monitor.legacy;

import com.nhncorp.lucy.bloc.core.module.ProcedureInfo;
import com.nhncorp.lucy.bloc.core.module.ServicePath;
import com.nhncorp.lucy.bloc.core.monitor.satistics.ProcedureStatistics;
import com.nhncorp.lucy.bloc.core.monitor.satistics.UnitStatistics;

import java.util.HashMap;
import java.util.Map;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class ProcedureAdapter implements ProcedureAdapterMBean, LegacyMBean {
    private final ProcedureInfo procedureInfo;
    private final ProcedureStatistics stat;

    public ProcedureAdapter(ProcedureInfo procedureInfo, ProcedureStatistics stat) {
        this.procedureInfo = procedureInfo;
        this.stat = stat;
    }
    
    @Override
    public ObjectName getObjectName() throws MalformedObjectNameException {
        // Key values are not quoted, so a name or path containing a comma, equals sign, colon or
        // quote makes the constructor throw MalformedObjectNameException.
        return new ObjectName("bloc:type=procedure,name="
                + procedureInfo.getProcedureName() + ",location=/" + procedureInfo.getPath()
                + ",monitor=SPS");
    }

    @Override
    public Map<String, String> stat() {
        Map<String, String> result = new HashMap<String, String>();
        ServicePath path = procedureInfo.getPath();
        
        // Request count and summed time get fixed keys. For example, a path whose string form is
        // mod/res/proc with 7 calls yields BLOC#ReqCount#mod/res/proc#A mapped to "7".
        result.put("BLOC#ReqCount#" + path + "#A", String.valueOf(stat.getCount()));
        result.put("BLOC#ReqTime#" + path + "#A", String.valueOf(stat.getSum()));
        
        Map<Integer, UnitStatistics> failOverall = stat.getFailStatMap();
        // Adds one key per failure code, holding that code's overall count. Code 500 seen 3 times
        // gives BLOC#E_BLOC_500#<path>#A mapped to "3"; an empty fail map adds nothing.
        for (Map.Entry<Integer, UnitStatistics> entry : failOverall.entrySet()) {
            result.put("BLOC#E_BLOC_" + entry.getKey().toString().trim() + "#" + path + "#A", 
                    String.valueOf(entry.getValue().getOverall().getCount()));
        }
        return result;
    }
    
    @Override
    public long getRequestCount() {
        return stat.getCount();
    }

    @Override
    public long getRequestTime() {
        return stat.getSum();
    }

    @Override
    public long getSlowestTime() {
        return stat.getMax();
    }

    @Override
    public String getErrorLog() {
        return null;
    }

    @Override
    public String getInterceptorInfo() {
        // A null interceptor list yields a fixed message instead of a NullPointerException.
        if (procedureInfo.getInterceptors() == null) {
            return "Interceptor info is not initialized.";
        }

        return procedureInfo.getInterceptors().toString();
    }

    @Override
    public String toXML() throws Exception {
        final int INITIAL_DEPTH = 0;
        
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append('\n');
        
        // Depth starts at 0 below the declaration line, and the descriptor appends the document
        // body.
        procedureInfo.toXML(builder, INITIAL_DEPTH);
        
        return builder.toString();
    }

    @Override
    public String toJSON() throws Exception {
        StringBuilder builder = new StringBuilder();
        procedureInfo.toJSON(builder);
        return builder.toString();
    }
}
