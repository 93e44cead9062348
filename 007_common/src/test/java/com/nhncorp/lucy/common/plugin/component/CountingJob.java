package com.nhncorp.lucy.common.plugin.component;

import java.util.concurrent.CountDownLatch;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * The job of quartz_jobs.xml: counts down when it runs.
 */
public class CountingJob implements Job {
    static volatile CountDownLatch fired = new CountDownLatch(1);

    public void execute(JobExecutionContext context) {
        fired.countDown();
    }
}
