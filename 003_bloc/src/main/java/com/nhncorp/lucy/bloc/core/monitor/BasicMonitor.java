/*
 * Ties request monitoring together. Each request gets a numbered trace that is held among the
 * active invocations; when it finishes, it goes to a queue drained by a background thread that
 * updates statistics and writes access logs. start registers management beans, starts that thread
 * and schedules a once-a-second timer task that writes the status log every configured number of
 * seconds. stop cancels the timer, stops the thread and removes the beans. Configuration changes
 * are applied to each part on the thread that uses it.
 */
package com.nhncorp.lucy.bloc.core.monitor;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.conf.MonitoringConfiguration;
import com.nhncorp.lucy.bloc.core.module.ModuleInfo;
import com.nhncorp.lucy.bloc.core.monitor.legacy.LegacyMBeans;
import com.nhncorp.lucy.bloc.core.monitor.satistics.ContainerStatistics;
import com.nhncorp.lucy.bloc.core.processor.BlocRequest;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolHandler;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BasicMonitor implements Monitor {
    private final MonitoringConfiguration config;
    private final ActiveInvocations activeInvocations;
    private final FinishedRequestTraceHandler finishedRequestTraceHandler;
    private final ContainerStatistics statistics;
    private final StatusLogWriter statusLogWriter;
    private final LegacyMBeans legacyMBeans;
    /**
     * incrementAndGet makes the first trace id 1.
     */
    private final AtomicInteger idGenerator = new AtomicInteger();
    private final Timer timer = new Timer("BLOC Monitoring Timer");
    /**
     * Starts true so that the first timer run loads the status log settings and period before
     * deciding whether to log.
     */
    private final AtomicBoolean updateStatusLoggerConfiguration = new AtomicBoolean(true);

    public BasicMonitor(MonitoringConfiguration config) {
        this.config = config;
        this.statistics = new ContainerStatistics();
        this.finishedRequestTraceHandler = new FinishedRequestTraceHandler(config, statistics);
        this.activeInvocations = new ActiveInvocations(config);
        this.statusLogWriter = new StatusLogWriter(activeInvocations, config);
        this.legacyMBeans = new LegacyMBeans(this, config);
    }

    @Override
    public void initialize(List<ModuleInfo> modules, List<ProtocolHandler> protocolHandlers) {
        statistics.initialize(modules, protocolHandlers, config);
        statusLogWriter.initialize(modules, protocolHandlers);
        legacyMBeans.initialize(activeInvocations, statistics, modules, protocolHandlers);
    }

    @Override
    public void updateConfiguration() {
        finishedRequestTraceHandler.updateConfiguration();
        // Status log settings are applied on the timer thread at its next run rather than here,
        // just as the trace handler applies its own settings on its worker thread.
        updateStatusLoggerConfiguration.set(true);
        activeInvocations.updateConfiguration();
    }

    @Override
    public void start() throws BlocException {
        // The MBeans come first, so if registration throws, neither the handler thread nor the
        // timer has started.
        registerMBeans();

        finishedRequestTraceHandler.start();

        timer.schedule(new TimerTask() {
            private int statusLogPeriod;
            private int seconds = 0;

            @Override
            public void run() {
                // Loops in case another update arrives while one is being applied; each applied
                // update restarts the second count.
                while (updateStatusLoggerConfiguration.getAndSet(false)) {
                    statusLogWriter.updateConfiguration(config);
                    statusLogPeriod = config.getStatusLogPeriod();
                    seconds = 0;
                }

                if (config.isStatusLogEnable()) {
                    // Counts timer runs, one per second; with period 5, the status log is written
                    // on every fifth run, the first about five seconds after start. Disabling
                    // resets the count, so after re-enabling the next log waits a full period.
                    if (++seconds == statusLogPeriod) {
                        statusLogWriter.log();
                        seconds = 0;
                    }
                } else {
                    seconds = 0;
                }
            }
        }, 1000, 1000);
    }

    @Override
    public void stop() throws BlocException {
        // A cancelled Timer cannot schedule tasks again, so this monitor cannot be started again
        // after stop.
        timer.cancel();

        // Returns once the handler thread has exited, before the MBeans are removed.
        finishedRequestTraceHandler.stop();

        unregisterMBeans();
    }

    private void registerMBeans() throws BlocException {
        statistics.registerMBeans();
        legacyMBeans.registerMBeans();
    }

    private void unregisterMBeans() throws BlocException {
        statistics.unregisterMBeans();
        legacyMBeans.unregisterMBeans();
    }

    @Override
    public RequestTrace newInvocation(BlocRequest request) {
        // The trace is registered as active before it is returned; it must later be passed to
        // submit to be removed and logged.
        RequestTrace trace = new RequestTrace(this, idGenerator.incrementAndGet(), request);
        activeInvocations.add(trace);
        return trace;
    }

    @Override
    public void submit(RequestTrace trace) {
        activeInvocations.remove(trace);
        finishedRequestTraceHandler.submit(trace);
    }

    public String getStatusLog() {
        return statusLogWriter.getLog();
    }

    public StringBuilder toXML(StringBuilder builder, int initialDepth) throws Exception {
        return legacyMBeans.toXML(builder, initialDepth);
    }

    public StringBuilder toJSON(StringBuilder builder) throws Exception {
        return legacyMBeans.toJSON(builder);
    }

    public List<String> getModuleNames() {
        return legacyMBeans.getModuleNames();
    }

    public Map<String, String> getAccessStatus() {
        return finishedRequestTraceHandler.getAccessStatus();
    }

}
