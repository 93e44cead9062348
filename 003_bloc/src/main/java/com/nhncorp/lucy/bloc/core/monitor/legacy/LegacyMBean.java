/*
 * Supplies the JMX ObjectName under which LegacyMBeans registers and unregisters each adapter.
 */
package com.nhncorp.lucy.bloc.core.monitor.legacy;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public interface LegacyMBean {
    public ObjectName getObjectName() throws MalformedObjectNameException;
}
