/*
 * Records each request trace into layered UnitStatistics: every trace goes into total, successes
 * into success and, if marked slow, also into slow, while failures go into fail and a
 * per-result-code entry. Per-code entries are created on the first failure with that code and
 * registered as MBeans at once under the fail name saved by registerMBeans, so registerMBeans is
 * expected before failures arrive. tick forwards to every entry, and the NSightStatistics getters
 * read the overall figures of total, fail and slow.
 */
package com.nhncorp.lucy.bloc.core.monitor.satistics;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.monitor.RequestTrace;
import com.nhncorp.lucy.bloc.core.monitor.legacy.NSightStatistics;

import java.util.HashMap;
import java.util.Map;

/**
 * 요청 호출에 대한 전체/성공/실패/지연 통계를 관리한다.
 * 
 */
public class InvocationStatistics implements NSightStatistics {

	private final UnitStatistics total;
	private final UnitStatistics success;
	private final UnitStatistics fail;
	private final UnitStatistics slow;
	/**
	 * Keyed by the trace result code; it gains an entry for each new failure code and is not
	 * cleared here.
	 */
	private final Map<Integer, UnitStatistics> failStatMap = new HashMap<Integer, UnitStatistics>();

	private String failObjectName;

	public InvocationStatistics(Period[] periods) {
        total = new UnitStatistics(periods);
		success = new UnitStatistics(periods);
		fail = new UnitStatistics(periods);
        slow = new UnitStatistics(periods);
	}

	public void tick() {
        total.tick();
		success.tick();
		fail.tick();
        slow.tick();
        for (UnitStatistics stat : failStatMap.values()) {
			stat.tick();
		}
	}

	public void add(RequestTrace callLog) {
        long time = callLog.getTotalTime();
		total.add(time);

		if (callLog.isSuccess()) {
			success.add(time);
            // Only successful requests can be counted as slow; a slow failure lands only in fail.
            if(callLog.isSlow()) {
                slow.add(time);
            }
		} else {
			addFailStat(callLog);
		}
	}

    /**
     * Compares the time against the statistics of the same outcome, success or fail, at the given
     * significance level.
     */
    public boolean isSlow(RequestTrace callLog, double significanceLevel) {
        if (callLog.isSuccess()) {
            return success.isSlow(callLog.getTotalTime(), significanceLevel);
        } else {
            return fail.isSlow(callLog.getTotalTime(), significanceLevel);
        }
    }

	private void addFailStat(RequestTrace trace) {
		fail.add(trace.getTotalTime());
		int code = trace.getResult().getCode();
		UnitStatistics stat = failStatMap.get(code);
		if (stat == null) {
			stat = new UnitStatistics();
			stat.registerMBeans(failObjectName + ",cause=" + code);
			failStatMap.put(code, stat);
		}
		stat.add(trace.getTotalTime());
	}

    public UnitStatistics getTotalStats() {
        return total;
    }

    public UnitStatistics getSuccessStats() {
        return success;
    }

    public UnitStatistics getFailStats() {
        return fail;
    }

    public UnitStatistics getSlowStats() {
        return slow;
    }

    public Map<Integer, UnitStatistics> getFailStatMap() {
		return failStatMap;
	}

	public void registerMBeans(String objectNamePrefix) throws BlocException {
        total.registerMBeans(objectNamePrefix);
		success.registerMBeans(objectNamePrefix + ",result=success");
        slow.registerMBeans(objectNamePrefix + ",result=slow");
        String failObjectName = objectNamePrefix + ",result=fail";
		fail.registerMBeans(failObjectName);
		// Kept for addFailStat, which names per-code MBeans as this name plus ",cause=" and the
		// code.
		this.failObjectName = failObjectName;
	}

	public void unregisterMBeans(String objectNamePrefix) throws BlocException {
        total.unregisterMBeans(objectNamePrefix);
		success.unregisterMBeans(objectNamePrefix + ",result=success");
        slow.unregisterMBeans(objectNamePrefix + ",result=slow");
        String failObjectName = objectNamePrefix + ",result=fail";
		fail.unregisterMBeans(failObjectName);

		// Per-code entries are unregistered under the same names addFailStat built for them.
		for (Map.Entry<Integer, UnitStatistics> entry : failStatMap.entrySet()) {
			entry.getValue().unregisterMBeans(
					failObjectName + ",cause=" + entry.getKey());
		}
	}

	@Override
	public long getRequestCount() {
		return total.getOverall().getCount();
	}

    @Override
    public long getErrorCount() {
        return fail.getOverall().getCount();
    }

    @Override
    public long getSlowCount() {
        return slow.getOverall().getCount();
    }

	@Override
	public long getTotalTime() {
		return total.getOverall().getSum();
	}

    @Override
    public long getAvgTime() {
        // The mean is truncated toward zero, so 2.7 becomes 2.
        return (long)total.getOverall().getMean();
    }

    @Override
    public long getMinTime() {
        return total.getOverall().getMin();
    }

    @Override
    public long getMaxTime() {
        return total.getOverall().getMax();
    }


}
