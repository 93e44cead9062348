package com.nhncorp.lucy.bloc.core.monitor.satistics;

/**
 * Declares nothing of its own; everything comes from StatisticsMBean.
 */
public interface PeriodStatisticsDataMBean extends StatisticsMBean {
	// default 는 StatisticsMBean 의 것을 따른다.
}
