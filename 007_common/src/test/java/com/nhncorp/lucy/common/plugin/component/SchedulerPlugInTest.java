/*
 * Starts the scheduler plug-in from config/scheduler.xml and waits up to ten seconds for
 * CountingJob to run at least once. The static latch is replaced before initialize so that a
 * count-down left from an earlier run cannot satisfy this wait.
 */
package com.nhncorp.lucy.common.plugin.component;

import static org.junit.Assert.assertTrue;

import com.nhncorp.lucy.common.config.ConfigurationLoader;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SchedulerPlugInTest {

    @Test
    public void firesTheJobOfTheJobsFile() throws Exception {
        CountingJob.fired = new CountDownLatch(1);
        ConfigurationLoader loader = new ConfigurationLoader();
        loader.initialize("config/scheduler.xml");
        try {
            assertTrue("job of quartz_jobs.xml did not run", CountingJob.fired.await(10, TimeUnit.SECONDS));
        } finally {
            // Destroying the loader stops its plug-ins, the scheduler among them.
            loader.destroy();
        }
    }
}
