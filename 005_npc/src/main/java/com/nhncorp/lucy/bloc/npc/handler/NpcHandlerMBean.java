/*
 * JMX standard MBean interface for NpcHandler, adding nothing to ProtocolHandlerMBean.
 */
package com.nhncorp.lucy.bloc.npc.handler;

import com.nhncorp.lucy.bloc.core.monitor.legacy.ProtocolHandlerMBean;

public interface NpcHandlerMBean extends ProtocolHandlerMBean {}
