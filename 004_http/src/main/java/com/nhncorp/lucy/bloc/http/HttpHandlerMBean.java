package com.nhncorp.lucy.bloc.http;

import com.nhncorp.lucy.bloc.core.monitor.legacy.ProtocolHandlerMBean;

/**
 * MBean interface of http protocol handler
 * 
 * 
 */
public interface HttpHandlerMBean extends ProtocolHandlerMBean {

}
