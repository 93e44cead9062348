/*
 * Starts a Quartz scheduler while the plug-in is initialized and stops it on destroy. init takes
 * the scheduler from the default StdSchedulerFactory configuration, schedules the jobs read by
 * JobSchedulingDataProcessor, and then starts it. Any failure is wrapped in a PlugInException.
 */
package com.nhncorp.lucy.common.plugin.component;

import com.nhncorp.lucy.common.plugin.AbstractPlugIn;
import com.nhncorp.lucy.common.plugin.PlugInException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.xml.JobSchedulingDataProcessor;

/**
 * Quartz 스케쥴러 생성
 * 
 */
public class SchedulerPlugIn extends AbstractPlugIn {

    private static Log log = LogFactory.getLog(SchedulerPlugIn.class);

    private Scheduler sched;

    /**
     * Scheduler 실행
     * @throws PlugInException Scheduler 실행 예외처리
     */
    @Override
    public void init() throws PlugInException {
        try {
            StdSchedulerFactory sf = new StdSchedulerFactory();
            sched = sf.getScheduler();

            JobSchedulingDataProcessor processor = new JobSchedulingDataProcessor(true, false, false);
            // Jobs are loaded and scheduled before start, so they are in place when the scheduler
            // begins firing.
            processor.processFileAndScheduleJobs(sched, true);

            sched.start();
            log.info("Scheduler initialized");

        } catch (Exception except) {
            throw new PlugInException(except);
        }
    }

    /**
     * SchedulerPlugIn 을 종료
     */
    @Override
    public void destroy() throws PlugInException {
        try {
            if (sched != null) {
                // Clearing the field after shutdown makes a repeated destroy a no-op.
                sched.shutdown();
                sched = null;
            }
        } catch (Exception except) {
            throw new PlugInException(except);
        }
    }

}
