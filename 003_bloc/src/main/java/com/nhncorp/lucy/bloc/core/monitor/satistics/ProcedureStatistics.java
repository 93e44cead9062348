/*
 * Wraps one InvocationStatistics for a single procedure: add, isSlow and tick forward to it,
 * MBeans are named by appending ",procedure=" and the procedure name to the given prefix, and
 * getCount, getSum and getMax read the overall figures of its total statistics.
 */
package com.nhncorp.lucy.bloc.core.monitor.satistics;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.module.ProcedureInfo;
import com.nhncorp.lucy.bloc.core.monitor.RequestTrace;

import java.util.Map;

/**
 * procedure 별 통계 정보를 제공한다.
 * 
 */
public class ProcedureStatistics {

	private final ProcedureInfo procedure;
	private final InvocationStatistics stat;

	public ProcedureStatistics(ProcedureInfo procedure,
			InvocationStatistics stat) {
		this.procedure = procedure;
		this.stat = stat;
	}

	public void tick() {
		stat.tick();
	}

	public void add(RequestTrace callLog) {
		stat.add(callLog);
	}

    public boolean isSlow(RequestTrace callLog, double significanceLevel) {
        return stat.isSlow(callLog, significanceLevel);
    }

	public ProcedureInfo getProcedure() {
		return procedure;
	}

	public void registerMBeans(String objectNamePrefix) throws BlocException {
		String subObjectNamePrefix = objectNamePrefix + ",procedure="
				+ procedure.getProcedureName();
		stat.registerMBeans(subObjectNamePrefix);
	}

	public void unregisterMBeans(String objectNamePrefix) throws BlocException {
		String subObjectNamePrefix = objectNamePrefix + ",procedure="
				+ procedure.getProcedureName();
		stat.unregisterMBeans(subObjectNamePrefix);
	}

	/**
	 * Counts every request, successful or failed, since it reads the total statistics.
	 */
	public long getCount() {
		return stat.getTotalStats().getOverall().getCount();
	}

	public long getSum() {
		return stat.getTotalStats().getOverall().getSum();
	}

	public long getMax() {
		return stat.getTotalStats().getOverall().getMax();
	}

    /**
     * Returns the live map, keyed by failure result code, not a copy.
     */
    public Map<Integer, UnitStatistics> getFailStatMap() {
        return stat.getFailStatMap();
    }
}
