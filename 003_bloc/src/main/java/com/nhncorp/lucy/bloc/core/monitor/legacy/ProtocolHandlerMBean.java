/*
 * Declares a protocol handler's management view: protocol name, thread info, bound addresses and
 * object name, plus calls that register and unregister its beans and may throw BlocException.
 */
package com.nhncorp.lucy.bloc.core.monitor.legacy;

import com.nhncorp.lucy.bloc.core.BlocException;

import java.util.List;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public interface ProtocolHandlerMBean {
    String getProtocol();

    String getThreadInfo();

    List<String> getAddresses();

    ObjectName getObjectName() throws MalformedObjectNameException;

    void registerMBeans() throws BlocException;

    void unregisterMBeans() throws BlocException;

}
