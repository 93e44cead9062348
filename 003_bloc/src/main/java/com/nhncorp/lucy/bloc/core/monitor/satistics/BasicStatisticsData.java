/*
 * Accumulates count, sum, mean, min and max of long values one at a time, and updates a running
 * sum of squared deviations so getVariance gives the population variance without keeping the
 * values.
 */
package com.nhncorp.lucy.bloc.core.monitor.satistics;

/**
 * 기본 통계 데이터를 저장/계산한다.
 * 
 */
public class BasicStatisticsData implements StatisticsData,
		BasicStatisticsDataMBean {

	private long count = 0;
	private long sum = 0;
	private double mean = 0.0;
	private double devSquareSum = 0.0;
	private long min = Long.MAX_VALUE;
	private long max = Long.MIN_VALUE;

	public void add(long value) {
		if (count > 0) {
			double dev = value - mean;
			// Uses the old count and mean, so it must run before they change: for 2 then 4, dev is
			// 2 and adds 1*4/2=2, and the variance becomes 2/2=1.
			devSquareSum += count * dev * dev / (count + 1);
		}
		count++;
		sum += value;
		mean = (double) sum / count;

		if (min > value)
			min = value;
		if (max < value)
			max = value;
	}

	public long getCount() {
		return count;
	}

	public long getSum() {
		return sum;
	}

	public double getMean() {
		return mean;
	}

	public double getVariance() {
		return (count == 0) ? Double.NaN : devSquareSum / count;
	}

	public long getMin() {
		return (count == 0) ? 0 : min;
	}

	public long getMax() {
		return (count == 0) ? 0 : max;
	}

}
