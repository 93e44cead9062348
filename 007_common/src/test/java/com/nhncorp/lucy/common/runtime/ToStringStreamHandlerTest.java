/*
 * Runs real child processes through sh and cat to check that ToStringStreamHandler gathers stdout
 * and stderr as strings and pumps given input into the process. The setter names follow the
 * process's view: setProcessInputStream takes the stream the process reads, and
 * setProcessOutputStream the one it writes. In the first test a Watchdog destroys a process that
 * would otherwise sleep for 30 seconds, and output written before the kill must be kept. In the
 * second, cat echoes "in\n" and can only exit if the handler closes its input.
 */
package com.nhncorp.lucy.common.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ToStringStreamHandlerTest {

    @Test
    public void capturesTheOutputOfAChildProcessStoppedByTheWatchdog() throws Exception {
        // exec replaces the shell with sleep, so destroy ends the sleeping process itself.
        final Process process = new ProcessBuilder("sh", "-c", "echo out; echo err >&2; exec sleep 30").start();
        ToStringStreamHandler handler = new ToStringStreamHandler("UTF-8");
        handler.setProcessInputStream(process.getOutputStream());
        handler.setProcessOutputStream(process.getInputStream());
        handler.setProcessErrorputStream(process.getErrorStream());
        handler.start();

        final CountDownLatch timedOut = new CountDownLatch(1);
        Watchdog watchdog = new Watchdog(300);
        // On timeout the observer kills the process and releases the latch the test waits on.
        watchdog.addTimeoutObserver(new TimeoutObserver() {
            public void timeoutOccured(Watchdog watchdog) {
                process.destroy();
                timedOut.countDown();
            }
        });
        watchdog.start();

        assertTrue("watchdog did not fire", timedOut.await(10, TimeUnit.SECONDS));
        // Waiting for exit lets the streams reach their end before the handler is stopped and
        // read.
        process.waitFor();
        handler.stop();
        assertEquals("out\n", handler.getOutputString());
        assertEquals("err\n", handler.getErrorString());
    }

    @Test
    public void feedsTheInputToTheProcessAndClosesIt() throws Exception {
        Process process = new ProcessBuilder("cat").start();
        ToStringStreamHandler handler = new ToStringStreamHandler("UTF-8");
        handler.setInputStream(new ByteArrayInputStream("in\n".getBytes("UTF-8")));
        handler.setProcessInputStream(process.getOutputStream());
        handler.setProcessOutputStream(process.getInputStream());
        handler.setProcessErrorputStream(process.getErrorStream());
        handler.start();
        // waitFor with a timeout returns false if cat is still running.
        assertTrue("cat still waits for input", process.waitFor(10, TimeUnit.SECONDS));
        handler.stop();
        assertEquals("in\n", handler.getOutputString());
    }
}
