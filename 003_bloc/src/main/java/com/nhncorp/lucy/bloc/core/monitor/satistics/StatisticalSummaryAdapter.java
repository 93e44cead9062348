/*
 * Exposes a BasicStatisticsData through commons-math's StatisticalSummary, so library routines
 * such as the t-test in UnitStatistics can read it. Every getter reads from the wrapped data on
 * each call, so the view follows later additions rather than holding a snapshot.
 */
package com.nhncorp.lucy.bloc.core.monitor.satistics;

import org.apache.commons.math3.stat.descriptive.StatisticalSummary;
import org.apache.commons.math3.util.FastMath;

/**
 * StatisticsData 인터페이스를 {@link StatisticalSummary} 인터페이스로 어댑팅하는
 * 어댑터.
 *
 */
public class StatisticalSummaryAdapter implements StatisticalSummary {

    private final BasicStatisticsData base;

    /**
     * 생성자
     *
     * @param base 어댑팅할 통계 데이터
     */
    public StatisticalSummaryAdapter(BasicStatisticsData base) {
        this.base = base;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getMean() {
        return base.getMean();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getVariance() {
        return base.getVariance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getStandardDeviation() {
        // Gives NaN with no samples and 0 with one sample. Otherwise it is the square root of the
        // wrapped variance, so a variance of 4.0 gives 2.0.
        if (base.getCount() == 0) {
            return Double.NaN;
        }
        if (base.getCount() == 1) {
            return 0.0;
        }
        return FastMath.sqrt(getVariance());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getMax() {
        return base.getMax();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getMin() {
        return base.getMin();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getN() {
        return base.getCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getSum() {
        return base.getSum();
    }

}
