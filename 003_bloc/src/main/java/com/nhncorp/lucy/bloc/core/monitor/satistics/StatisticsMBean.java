package com.nhncorp.lucy.bloc.core.monitor.satistics;

/**
 * 통계 데이터와 최대, 최소, 평균, 갯수를 외부에 노출하는 MBean 인터페이스
 *
 */
public interface StatisticsMBean {

    /**
     * The getter names define the JMX attributes Count, Mean, Min and Max.
     */
    long getCount();

    double getMean();

    long getMin();

    long getMax();

}
