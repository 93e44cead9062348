/*
 * Presents several NSightStatistics as one by recomputing each figure over the held collection on
 * every call. Counts, times and error and slow counts are summed, the average is total time over
 * request count, and min and max are taken across members. The collection is kept as given, so
 * later changes to it show in the results.
 */
package com.nhncorp.lucy.bloc.core.monitor.satistics;

import com.nhncorp.lucy.bloc.core.monitor.legacy.NSightStatistics;

import java.util.Collection;

public class CollectiveNSightStatistics implements NSightStatistics {

	private final Collection<NSightStatistics> datas;

	public CollectiveNSightStatistics(Collection<NSightStatistics> datas) {
		this.datas = datas;
	}

	@Override
	public long getRequestCount() {
		long count = 0;
		for (NSightStatistics data : datas) {
			count += data.getRequestCount();
		}
		return count;
	}

	@Override
	public long getTotalTime() {
		long sum = 0;
		for (NSightStatistics data : datas) {
			sum += data.getTotalTime();
		}
		return sum;
	}

	@Override
	public long getAvgTime() {
		long count = getRequestCount();
		if (count == 0)
			return 0;
		long sum = getTotalTime();
		// Integer division truncates: 25 total time over 10 requests gives 2.
		return sum / count;
	}

	@Override
	public long getMinTime() {
		long count = 0;
		long min = Long.MAX_VALUE;
		for (NSightStatistics data : datas) {
			long dataCount = data.getRequestCount();
			count += dataCount;
			// 요청이 없는 항목의 최소값(0)은 제외한다.
			if (dataCount > 0)
				min = Math.min(min, data.getMinTime());
		}
		// With no requests anywhere, min would still be Long.MAX_VALUE, so 0 is returned instead.
		return (count == 0) ? 0 : min;
	}

	@Override
	public long getMaxTime() {
		long count = 0;
		long max = Long.MIN_VALUE;
		for (NSightStatistics data : datas) {
			count += data.getRequestCount();
			max = Math.max(max, data.getMaxTime());
		}
		return (count == 0) ? 0 : max;
	}

	@Override
	public long getErrorCount() {
		long count = 0;
		for (NSightStatistics data : datas) {
			count += data.getErrorCount();
		}
		return count;
	}

	@Override
	public long getSlowCount() {
		long count = 0;
		for (NSightStatistics data : datas) {
			count += data.getSlowCount();
		}
		return count;
	}
}
