package com.nhncorp.lucy.bloc.core.monitor.satistics;

/**
 * A statistics window: its length in seconds and the label used in MBean names, e.g. "5 min".
 */
public final class Period {
	private final int seconds;
	private final String name;

	public Period(int seconds, String name) {
		this.seconds = seconds;
		this.name = name;
	}

	public int getSeconds() {
		return seconds;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
