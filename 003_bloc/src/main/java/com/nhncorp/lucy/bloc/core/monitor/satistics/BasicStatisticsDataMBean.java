package com.nhncorp.lucy.bloc.core.monitor.satistics;

/**
 * Declares nothing of its own; everything comes from StatisticsMBean.
 */
public interface BasicStatisticsDataMBean extends StatisticsMBean {
	// default 는 StatisticsMBean 의 것을 따른다.
}
