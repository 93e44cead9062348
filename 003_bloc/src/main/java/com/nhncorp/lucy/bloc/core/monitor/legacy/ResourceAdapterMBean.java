/*
 * Declares a resource bean's name plus its XML and JSON output.
 */
package com.nhncorp.lucy.bloc.core.monitor.legacy;

public interface ResourceAdapterMBean extends SPSMonitorMBean {

	String getName();

	String toXML() throws Exception;

	String toJSON() throws Exception;
}
