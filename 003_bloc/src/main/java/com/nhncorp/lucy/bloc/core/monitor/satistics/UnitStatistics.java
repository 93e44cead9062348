/*
 * Accumulates long samples into an all-time total and, when periods are given, into a current
 * bucket. Each tick closes the bucket and hands it to the last PeriodStatisticsData. add feeds
 * both, tick rotates the bucket, and isSlow tests a new value against the all-time total. The
 * objects register as JMX MBeans on the platform server under a caller-given name, plus one
 * ",period=" name per period.
 */
package com.nhncorp.lucy.bloc.core.monitor.satistics;

import com.nhncorp.lucy.bloc.core.BlocException;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.commons.math3.stat.inference.TestUtils;

/**
 *
 * 통계를 뽑을 단위의 데이터를 다루는 클래스
 *
 */
public class UnitStatistics {

    /**
     * Open bucket for samples since the last tick; null when no periods were given.
     */
    private BasicStatisticsData current;
    
    private final PeriodStatisticsData[] periodStats;
    
    /**
     * Last entry of periodStats; each completed bucket is added to it.
     */
    private final PeriodStatisticsData top;
    
    /**
     * Never replaced, so it collects every value passed to add.
     */
    private final BasicStatisticsData overall = new BasicStatisticsData();

    /**
     * With no periods, only overall is kept: tick does nothing and getPeriodic returns null.
     */
    public UnitStatistics(Period... periods) {
        if (periods.length == 0) {
            current = null;
            periodStats = null;
            top = null;
        } else {
            current = new BasicStatisticsData();
            periodStats = PeriodStatisticsData.of(periods);
            top = periodStats[periodStats.length - 1];
        }
    }

    public void tick() {
        if (current == null) {
            return;
        }
        // A fresh bucket is swapped in before the finished one is handed on, so later adds go to
        // the new bucket.
        BasicStatisticsData completed = current;
        current = new BasicStatisticsData();
        top.add(completed);
    }

    public void add(long value) {
        if (current != null) {
            current.add(value);
        }
        overall.add(value);
    }

    /**
     * Needs at least 30 overall samples, and the && makes values at or below the mean return false
     * without running the test.
     */
    public boolean isSlow(long value, double significanceLevel) {
        // 표본이 30개 미만이면 판정하지 않는다
        if (overall.getCount() < 30) {
            return false;
        }
        // Two-sided one-sample t-test: true when value is above the mean of overall and differs
        // from it at significanceLevel. Commons-math rejects a level outside (0, 0.5].
        StatisticalSummaryAdapter summary = new StatisticalSummaryAdapter(overall);
        return value > summary.getMean() && TestUtils.tTest(value, summary, significanceLevel);
    }

    public BasicStatisticsData getOverall() {
        return overall;
    }

    /**
     * Indexes the array built from the constructor's periods; returns null when none were given.
     */
    public PeriodStatisticsData getPeriodic(int ordinal) {
        return periodStats == null ? null : periodStats[ordinal];
    }

    public void registerMBeans(String objectNamePrefix) throws BlocException {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try {
            // Overall registers under the bare prefix, so the prefix must itself be a valid
            // ObjectName such as "domain:key=value".
            server.registerMBean(overall, new ObjectName(objectNamePrefix));
            if (periodStats != null) {
                for (PeriodStatisticsData stat : periodStats) {
                    String objectName = objectNamePrefix + ",period=" + stat.getPeriod().getName();
                    server.registerMBean(stat, new ObjectName(objectName));
                }
            }
        } catch (InstanceAlreadyExistsException e) {
            // Each JMX failure is wrapped in BlocException; beans registered before the failing
            // one stay registered.
            throw new BlocException("Fail to register MBean", e);
        } catch (MBeanRegistrationException e) {
            throw new BlocException("Fail to register MBean", e);
        } catch (NotCompliantMBeanException e) {
            throw new BlocException("Fail to register MBean", e);
        } catch (MalformedObjectNameException e) {
            throw new BlocException("Fail to register MBean", e);
        }
    }

    public void unregisterMBeans(String objectNamePrefix) throws BlocException {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try {
            // Names are rebuilt exactly as registerMBeans made them, and removal stops at the
            // first failure.
            server.unregisterMBean(new ObjectName(objectNamePrefix));
            if (periodStats != null) {
                for (PeriodStatisticsData stat : periodStats) {
                    String objectName = objectNamePrefix + ",period=" + stat.getPeriod().getName();
                    server.unregisterMBean(new ObjectName(objectName));
                }
            }
        } catch (InstanceNotFoundException e) {
            throw new BlocException("Fail to unregister MBean", e);
        } catch (MBeanRegistrationException e) {
            throw new BlocException("Fail to unregister MBean", e);
        } catch (MalformedObjectNameException e) {
            throw new BlocException("Fail to unregister MBean", e);
        }
    }

}
