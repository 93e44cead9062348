/*
 * Tests the monitor pieces that request processing feeds. These are the active-request count in
 * the status log around health checks and failed lookups, the slow-call judgment, the access log
 * for traces that lack a procedure or a result, and the per-second statistics windows. It also
 * checks that the JSON and XML views of modules are well formed. Two containers scan the same
 * sample package; their modules are gathered once before all tests and shared by monitors that are
 * built per test without being started.
 */
package com.nhncorp.lucy.bloc.core.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nhncorp.lucy.bloc.core.conf.Configuration;
import com.nhncorp.lucy.bloc.core.conf.MonitoringConfiguration;
import com.nhncorp.lucy.bloc.core.module.ModuleInfo;
import com.nhncorp.lucy.bloc.core.monitor.legacy.ContainerAdapter;
import com.nhncorp.lucy.bloc.core.monitor.satistics.Period;
import com.nhncorp.lucy.bloc.core.monitor.satistics.UnitStatistics;
import com.nhncorp.lucy.bloc.core.processor.BlocResult;
import com.nhncorp.lucy.bloc.core.processor.ContainerRequestProcessor;
import com.nhncorp.lucy.bloc.core.processor.ExactRequestProcessor;
import com.nhncorp.lucy.bloc.core.processor.HealthCheckInvoker;
import com.nhncorp.lucy.bloc.core.processor.Invoker;
import com.nhncorp.lucy.bloc.core.processor.ProcedureInvoker;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolHandler;
import com.nhncorp.lucy.bloc.core.test.TestContainer;
import com.nhncorp.lucy.bloc.core.test.TestMonitor;
import com.nhncorp.lucy.bloc.core.test.TestRequest;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The monitor parts the jobs feed: traces of health checks, the access log and the JMX views,
 * over two modules scanned from the sample package.
 */
public class MonitorTest {

    /**
     * Scans com.nhncorp.lucy.bloc.sample under the default name.
     */
    private static TestContainer sample;
    /**
     * Scans the same package again under the name "other" with an empty Configuration, giving a
     * second module with the same procedures.
     */
    private static TestContainer other;
    /**
     * Holds the modules of both containers, so every monitor built here sees two modules.
     */
    private static List<ModuleInfo> modules = new ArrayList<ModuleInfo>();

    @BeforeClass
    public static void start() {
        sample = TestContainer.of("com.nhncorp.lucy.bloc.sample");
        sample.start();
        other = TestContainer.of("other", "com.nhncorp.lucy.bloc.sample", new Configuration());
        other.start();
        modules.addAll(sample.getProcessor().getModules());
        modules.addAll(other.getProcessor().getModules());
    }

    @AfterClass
    public static void stop() {
        sample.stop();
        other.stop();
    }

    /**
     * Each setting is a "key=value" line, as Configuration.set takes it.
     */
    private static MonitoringConfiguration config(String... settings) {
        Configuration raw = new Configuration();
        raw.set(Arrays.asList(settings));
        return new MonitoringConfiguration(raw);
    }

    /** Initialized but not started: no MBeans are registered and no thread is running. */
    private static BasicMonitor monitor(MonitoringConfiguration config) {
        BasicMonitor monitor = new BasicMonitor(config);
        monitor.initialize(modules, Collections.<ProtocolHandler> emptyList());
        return monitor;
    }

    @Test
    public void healthCheckLeavesNoActiveRequest() throws Exception {
        // Active requests must be included in the settings, or the status log would not contain
        // the "[Active Requests]" line the test looks for.
        BasicMonitor basic = monitor(config("bloc.log.status.include.activeRequests=true"));
        ContainerRequestProcessor processor = sample.getProcessor();
        // The health check wraps sample/calc/alive, the procedure marked checkState = true in
        // Calc.
        HealthCheckInvoker healthCheck = new HealthCheckInvoker(basic,
                Arrays.asList((ProcedureInvoker) processor.getInvoker("sample/calc/alive")));

        TestRequest request = new TestRequest("ping", new Object[0]);
        BlocResult result = healthCheck.invoke(request, new RequestTrace(basic, 0, request));

        assertEquals("OK", result.getReturnValue());
        // After the call has returned, the health check's own request is no longer counted.
        assertTrue(basic.getStatusLog(), basic.getStatusLog().contains("[Active Requests] Total: 0,"));
    }

    @Test
    public void statusLogDuringAHealthCheck() throws Exception {
        final List<String> logs = new ArrayList<String>();
        // submit is overridden to capture the status log at the moment a trace is handed in,
        // before the base class handles it.
        BasicMonitor basic = new BasicMonitor(config("bloc.log.status.include.activeRequests=true")) {
            @Override
            public void submit(RequestTrace trace) {
                logs.add(getStatusLog());
                super.submit(trace);
            }
        };
        basic.initialize(modules, Collections.<ProtocolHandler> emptyList());
        HealthCheckInvoker healthCheck = new HealthCheckInvoker(basic,
                Arrays.asList((ProcedureInvoker) sample.getProcessor().getInvoker("sample/calc/alive")));

        TestRequest request = new TestRequest("ping", new Object[0]);
        assertEquals("OK", healthCheck.invoke(request, new RequestTrace(basic, 0, request)).getReturnValue());
        // The first captured log comes from the health check's trace, which still counts as active
        // when submit is called, so the total is 1.
        assertTrue(logs.toString(), logs.get(0).contains("[Active Requests] Total: 1,"));
    }

    @Test
    public void callRightAfterTheStartIsNotSlow() throws Exception {
        TestRequest request = new TestRequest("sample/calc/add", new Object[0]);
        // The monitor is new and has no recorded calls, so a 5 ms call has nothing to be compared
        // against.
        RequestTrace trace = new RequestTrace(monitor(config()), 0, request);
        Thread.sleep(5);
        trace.finish(BlocResult.ofSuccess(1));
        assertFalse(trace.isSlow());
    }

    @Test
    public void failedLookupEndsItsTrace() {
        BasicMonitor basic = monitor(config("bloc.log.status.include.activeRequests=true"));
        // The invoker and module maps are empty, so every lookup fails.
        ContainerRequestProcessor processor = new ContainerRequestProcessor(new HashMap<String, Invoker>(),
                new HashMap<String, ModuleInfo>(), basic);

        // 101 is the unknown-module code. The active count drops back to 0 afterwards, which shows
        // the failed lookup still ended its trace.
        assertEquals(101, processor.process(new TestRequest("nosuch/calc/add", new Object[0])).getCode());
        assertTrue(basic.getStatusLog(), basic.getStatusLog().contains("[Active Requests] Total: 0,"));
    }

    @Test
    public void accessLogWritesATraceWithoutProcedure() {
        // "healthCheck" is not a module/resource/procedure path. The test passes as long as
        // write() throws nothing with results and parameters enabled.
        RequestTrace trace = new RequestTrace(new TestMonitor(), 0, new TestRequest("healthCheck", new Object[0]));
        trace.finish(BlocResult.ofSuccess("OK"));
        new AccessLogWriter(config("bloc.log.access.enable=true", "bloc.log.access.result=true",
                "bloc.log.access.params=true")).write(trace);
    }

    @Test
    public void periodMinimumSkipsEmptySeconds() {
        // The first Period is the per-second unit and the second is a window of 3 seconds.
        UnitStatistics statistics = new UnitStatistics(new Period(1, "1 sec"), new Period(3, "3 sec"));
        statistics.add(50);
        // Each tick closes the current second. After four ticks the window holds the last three
        // seconds, so 50 from the first second has already left it.
        statistics.tick();
        statistics.add(60);
        statistics.tick();
        statistics.tick();
        statistics.tick();
        // the 3 sec window holds 60 and two empty seconds
        assertEquals(60, statistics.getPeriodic(1).getMin());
    }

    @Test
    public void periodVarianceOverSecondsAndEmptySeconds() {
        // The empty second adds nothing to the variance: ((5 - 6)^2 + (7 - 6)^2) / 2 = 1.
        UnitStatistics statistics = new UnitStatistics(new Period(1, "1 sec"), new Period(3, "3 sec"));
        statistics.add(5);
        statistics.tick();
        statistics.add(7);
        statistics.tick();
        // 5, 7 and an empty second: mean 6, variance 1
        assertEquals(1.0, statistics.getPeriodic(1).getVariance(), 1e-9);
        statistics.add(9);
        statistics.tick();
        statistics.tick();
        // 5 has fallen out: 7, 9 and an empty second
        assertEquals(1.0, statistics.getPeriodic(1).getVariance(), 1e-9);
    }

    @Test
    public void onlyCallsAboveTheMeanAreSlow() {
        UnitStatistics statistics = new UnitStatistics();
        // i % 2 * 10 gives 0 or 10, so the calls alternate between 100 and 110, with a mean of
        // 105.
        for (int i = 0; i < 30; i++) {
            statistics.add(100 + i % 2 * 10);
        }
        // 1 is far below the mean of 105 and 200 is far above it; only the second counts as slow.
        assertFalse(statistics.isSlow(1, 0.05));
        assertTrue(statistics.isSlow(200, 0.05));
    }

    @Test
    public void accessLogWritesANullResult() throws Exception {
        final List<RequestTrace> finished = new ArrayList<RequestTrace>();
        // Records each finished trace instead of handling it, so the trace can be given to the
        // access log afterwards.
        TestMonitor recording = new TestMonitor() {
            @Override
            public void submit(RequestTrace trace) {
                finished.add(trace);
            }
        };
        ExactRequestProcessor find = new ExactRequestProcessor(recording,
                (ProcedureInvoker) sample.getProcessor().getInvoker("sample/calc/find"));

        // "cup" is not in stock, so find succeeds with code 100 and returns null.
        BlocResult result = find.process(new TestRequest("sample/calc/find", new Object[] { "cup" }));
        assertEquals(100, result.getCode());
        assertNull(result.getReturnValue());

        AccessLogWriter writer = new AccessLogWriter(config("bloc.log.access.enable=true",
                "bloc.log.access.result=true", "bloc.log.access.params=true"));
        // The access log must write a trace whose return value is null without throwing.
        writer.write(finished.get(0));
    }

    @Test
    public void containerViewsAreValidJsonAndXml() throws Exception {
        MonitoringConfiguration config = config();
        // Built from a monitor over the two shared modules.
        ContainerAdapter adapter = new ContainerAdapter(monitor(config), config);

        JsonNode json = new ObjectMapper().readTree(adapter.toJSON());
        JsonNode moduleList = json.get("mdlList");
        assertEquals(2, moduleList.size());
        JsonNode resources = moduleList.get(0).get("rscList");
        assertEquals(2, resources.size());
        int procedures = resources.get(0).get("prcList").size() + resources.get(1).get("prcList").size();
        // calc has 10 procedures and clock has 1, giving 11 for one module.
        assertEquals(11, procedures);

        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(adapter.toXML())));
        // Each of the two modules has two resources, giving 4 in all, and 2 x 11 = 22 procedures.
        assertEquals(2, xml.getElementsByTagName("module").getLength());
        assertEquals(4, xml.getElementsByTagName("resource").getLength());
        assertEquals(22, xml.getElementsByTagName("procedure").getLength());
    }

    @Test
    public void moduleXmlOfARecordThatReachesItself() throws Exception {
        // The linked package holds Chain, whose length procedure takes a Link whose field is again
        // a Link.
        TestContainer linked = TestContainer.of("linked", "com.nhncorp.lucy.bloc.linked", new Configuration());
        linked.start();
        try {
            // Writing the module XML must end even though the parameter type refers to itself, and
            // the output must parse.
            String xml = linked.getProcessor().getModules().iterator().next().toXML(new StringBuilder(), 0).toString();
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
            // Chain has a single procedure, length.
            assertEquals(1, document.getElementsByTagName("procedure").getLength());
        } finally {
            linked.stop();
        }
    }
}
