/*
 * Lets ThriftHandler register as a standard MBean, adding no attributes.
 */
package com.nhncorp.lucy.bloc.thrift;

import com.nhncorp.lucy.bloc.core.monitor.legacy.ProtocolHandlerMBean;

public interface ThriftHandlerMBean extends ProtocolHandlerMBean {
}
