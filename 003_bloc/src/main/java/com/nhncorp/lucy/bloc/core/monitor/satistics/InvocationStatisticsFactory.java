/*
 * Turns the configured period lengths in seconds into Period objects once, and hands the same
 * array to every InvocationStatistics it creates.
 */
package com.nhncorp.lucy.bloc.core.monitor.satistics;

import com.nhncorp.lucy.bloc.core.conf.MonitoringConfiguration;

/**
 * 모니터링 설정의 통계 기간 값에 따라 InvocationStatistics를 생성하는 공장
 * 
 */
public final class InvocationStatisticsFactory {
	private final Period[] periods;

	private InvocationStatisticsFactory(Period[] periods) {
		this.periods = periods;
	}

	public InvocationStatistics newInstance() {
		return new InvocationStatistics(periods);
	}

	public static InvocationStatisticsFactory of(MonitoringConfiguration config) {
		int[] periodsInSeconds = config.getStatisticsPeriods();
		Period[] periods = new Period[periodsInSeconds.length];
		for (int i = 0; i < periodsInSeconds.length; i++) {
			periods[i] = toPeriod(periodsInSeconds[i]);
		}
		return new InvocationStatisticsFactory(periods);
	}

	/**
	 * Below a minute the seconds stay exact; longer values round down to whole minutes or hours,
	 * so 90 gives 60 labeled "1 min" and 5400 gives 3600 labeled "1 hour".
	 */
	private static Period toPeriod(int seconds) {
		if (seconds < 60) {
			return new Period(seconds, seconds + " sec");
		} else if (seconds < 3600) {
			int minutes = seconds / 60;
			return new Period(minutes * 60, minutes + " min");
		} else {
			int hours = seconds / 60 / 60;
			return new Period(hours * 60 * 60, hours + " hour");
		}
	}
}
