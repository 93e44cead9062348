/*
 * Keeps sliding-window statistics for several nested periods. of builds a tree whose leaves are
 * BaseStatistics ring buffers of per-slot data and whose upper levels are BundleStatistics over
 * consecutive lower nodes, and returns the first node of each level. An item added to a node is
 * pushed through its children in order, each handing on what it evicted, so items move like a
 * shift register until they leave the window. Each node updates count, sum, variance, min and max
 * incrementally from the added and removed items.
 */
package com.nhncorp.lucy.bloc.core.monitor.satistics;

import java.util.Arrays;

/**
 * 주어진 기간 동안의 통계 데이터를 저장/계산한다.
 * 
 */
public abstract class PeriodStatisticsData implements StatisticsData,
		PeriodStatisticsDataMBean {

	/**
	 * Periods must run shortest first, each length dividing the next, since counts come from
	 * integer division. For 10, 60 and 3600 seconds this builds 360 leaves of 10 slots, 60 bundles
	 * of 6 leaves, and one bundle of 60 bundles.
	 */
	public static PeriodStatisticsData[] of(Period... periods) {
		if (periods.length == 0)
			return new PeriodStatisticsData[0];

		final int unitDuration = periods[0].getSeconds();
		final int topDuration = periods[periods.length - 1].getSeconds();
		final int unitCount = topDuration / unitDuration;

		PeriodStatisticsData[] heads = new PeriodStatisticsData[periods.length];
		PeriodStatisticsData[] lowerLevel = new BaseStatistics[unitCount];
		for (int i = 0; i < unitCount; i++) {
			lowerLevel[i] = new BaseStatistics(periods[0]);
		}
		// Each head is the first node of its level and also lies inside the head above, so an item
		// added at the top head reaches every level and each head shows its own period's window.
		heads[0] = lowerLevel[0];
		int lowerLevelDuration = unitDuration;

		for (int i = 1; i < periods.length; i++) {
			int duration = periods[i].getSeconds();
			int itemPerStat = duration / lowerLevelDuration;
			int count = topDuration / duration;
			PeriodStatisticsData[] currentLevel = new PeriodStatisticsData[count];

			for (int j = 0, to = 0; j < count; j++) {
				int from = to;
				to = from + itemPerStat;
				// copyOfRange copies only the references, so the bundle shares its children with
				// the lower level.
				currentLevel[j] = new BundleStatistics(periods[i],
						Arrays.copyOfRange(lowerLevel, from, to));
			}
			heads[i] = currentLevel[0];
			lowerLevelDuration = duration;
			lowerLevel = currentLevel;
		}

		return heads;
	}

	private final Period period;

	private long count = 0;
	private long sum = 0;
	private double variance = 0;
	private long min = Long.MAX_VALUE;
	private long max = Long.MIN_VALUE;

	private PeriodStatisticsData(Period period) {
		this.period = period;
	}

	protected abstract StatisticsData[] items();

	protected abstract StatisticsData pushItem(StatisticsData item);

	public Period getPeriod() {
		return period;
	}

	public double getMean() {
		return (count == 0) ? 0 : (double) sum / count;
	}

	public double getVariance() {
		return variance;
	}

	public long getMin() {
		return (count == 0) ? 0 : min;
	}

	public long getMax() {
		return (count == 0) ? 0 : max;
	}

	public StatisticsData add(StatisticsData add) {
		StatisticsData remove = pushItem(add);

		long oldCount = count;
		long oldSum = sum;
		// Read before count and sum change, because getMean computes from them.
		double oldMean = getMean();
		double oldVariance = variance;

		count = oldCount - remove.getCount() + add.getCount();
		sum = oldSum - remove.getSum() + add.getSum();
		double mean = getMean();
		// Rebuilds the squared-deviation total from the old window, the removed item and the added
		// item, without rescanning items: each part's sum of squares is count * variance + mean * sum.
		double varianceCount = oldVariance * oldCount - devSquareSum(remove)
				+ devSquareSum(add)
				+ oldMean * oldSum - remove.getMean() * remove.getSum()
				+ add.getMean() * add.getSum() - mean * sum;
		variance = (count == 0) ? 0 : varianceCount / count;
		updateMax(add, remove);
		updateMin(add, remove);

		return remove;
	}

	/**
	 * An empty item's variance is NaN, so it adds 0 instead.
	 */
	private static double devSquareSum(StatisticsData item) {
		return (item.getCount() == 0) ? 0 : item.getVariance() * item.getCount();
	}

	/**
	 * Takes a larger added max at once; otherwise it rescans items only when the removed item held
	 * the current max.
	 */
	private void updateMax(StatisticsData add, StatisticsData remove) {
		if (add.getMax() > max) {
			max = add.getMax();
			return;
		}
		if (remove.getMax() != max)
			return;
		long max = Long.MIN_VALUE;
		for (StatisticsData item : items()) {
			if (item != null && item.getMax() > max) {
				max = item.getMax();
			}
		}
		this.max = max;
	}

	/**
	 * Keeps min. It rescans items only when the removed item held the current min and the added
	 * item is not below it. Empty items, whose getMin() is 0, do not count.
	 */
	private void updateMin(StatisticsData add, StatisticsData remove) {
		if (add.getCount() > 0 && add.getMin() < min) {
			min = add.getMin();
			return;
		}
		if (remove.getMin() != min)
			return;
		long min = Long.MAX_VALUE;
		for (StatisticsData item : items()) {
			if (item != null && item.getCount() > 0 && item.getMin() < min) {
				min = item.getMin();
			}
		}
		this.min = min;
	}

	@Override
	public long getCount() {
		return count;
	}

	@Override
	public long getSum() {
		return sum;
	}

	private static final class BaseStatistics extends PeriodStatisticsData {

		private final StatisticsData[] items;
		private int position = 0;

		public BaseStatistics(Period period) {
			super(period);
			// One slot per second of the period, prefilled with empty data so the first pushes
			// evict empty items.
			this.items = new BasicStatisticsData[period.getSeconds()];
			for (int i = 0; i < items.length; i++) {
				items[i] = new BasicStatisticsData();
			}
		}

		@Override
		protected StatisticsData pushItem(StatisticsData item) {
			StatisticsData remove = items[position];
			items[position] = item;
			// Wraps to 0 after the last slot, so the slot overwritten next always holds the oldest
			// item.
			position = (position == items.length - 1) ? 0 : position + 1;
			return remove;
		}

		@Override
		protected StatisticsData[] items() {
			return items;
		}
	}

	private static final class BundleStatistics extends PeriodStatisticsData {

		private final PeriodStatisticsData[] items;

		public BundleStatistics(Period period, PeriodStatisticsData[] items) {
			super(period);
			this.items = items;
		}

		@Override
		protected StatisticsData pushItem(StatisticsData newItem) {
			// Each child adds the item and passes on what it evicted, so the bundle evicts
			// whatever falls out of its last child.
			StatisticsData pass = newItem;
			for (PeriodStatisticsData item : items) {
				pass = item.add(pass);
			}
			return pass;
		}

		@Override
		protected StatisticsData[] items() {
			return items;
		}
	}
}
