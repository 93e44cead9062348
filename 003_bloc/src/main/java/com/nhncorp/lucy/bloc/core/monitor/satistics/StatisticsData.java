package com.nhncorp.lucy.bloc.core.monitor.satistics;

/**
 * 통계 데이터 집합.
 *
 */
public interface StatisticsData {

    /**
     * 측정된 통계 데이터의 총 갯수
     *
     * @return 통계 데이터 갯수
     */
    long getCount();

    /**
     * 모든 통계 데이터의 합.
     *
     * @return 모든 통계 데이터 합
     */
    long getSum();

    /**
     * 통계 데이터 평균
     *
     * @return 통계 데이터 평균
     */
    double getMean();

    /**
     * 통계 데이터 분산값
     *
     * @return 분산값
     */
    double getVariance();

    /**
     * 최소 통계 데이터
     *
     * @return 최소 통계 데이터
     */
    long getMin();

    /**
     * 최대 통계 데이터
     *
     * @return 최대 통계 데이터
     */
    long getMax();

}
