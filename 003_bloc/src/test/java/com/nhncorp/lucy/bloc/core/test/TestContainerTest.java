/*
 * Runs the sample module's procedures through TestContainer and ContainerRequestProcessor the way
 * a caller would. The tests cover paths, argument conversion, validation, default values, filters
 * and interceptors, warm-up, custom error codes, the health check alias and result normalization.
 * One container is started before all tests and stopped after them. Some tests depend on state
 * left by startup: warm-up has already called hit, so hits returns 6. The last tests use
 * Normalizer, ProcedureMethodInvokerGenerator and ServiceContainerMock directly.
 */
package com.nhncorp.lucy.bloc.core.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nhncorp.lucy.bloc.core.module.ModuleInfo;
import com.nhncorp.lucy.bloc.core.module.ProcedureInfo;
import com.nhncorp.lucy.bloc.core.module.ResourceInfo;
import com.nhncorp.lucy.bloc.core.module.ServicePath;
import com.nhncorp.lucy.bloc.core.params.Normalizer;
import com.nhncorp.lucy.bloc.core.processor.BlocResult;
import com.nhncorp.lucy.bloc.core.processor.ContainerRequestProcessor;
import com.nhncorp.lucy.bloc.core.processor.ProcedureMethodInvokerGenerator;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolSpec;
import com.nhncorp.lucy.bloc.mock.ServiceContainerMock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the container, run the way a module author runs them: TestContainer over the sample
 * module in com.nhncorp.lucy.bloc.sample, with module.properties from the working directory.
 */
public class TestContainerTest {

    private static TestContainer container;
    /**
     * The processor of the shared container, used by every call() below.
     */
    private static ContainerRequestProcessor processor;

    @BeforeClass
    public static void start() {
        container = TestContainer.of("com.nhncorp.lucy.bloc.sample");
        container.start();
        processor = container.getProcessor();
    }

    @AfterClass
    public static void stop() {
        container.stop();
    }

    /**
     * Positional arguments, or a single Map for named ones; the path is
     * "module/resource/procedure".
     */
    private static BlocResult call(String path, Object... args) {
        return processor.process(new TestRequest(path, args));
    }

    private static void assertSuccess(Object expected, BlocResult result) {
        // The fail cause serves as the assertion message, so a failure shows why the call did not
        // return 100.
        assertEquals(String.valueOf(result.getFailCause()), 100, result.getCode());
        assertEquals(expected, result.getReturnValue());
    }

    @Test
    public void invokesWithPositionalAndNamedArguments() {
        assertSuccess(5, call("sample/calc/add", 2, 3));
        // A leading slash is accepted, and "2" and 3L are converted to the int parameters.
        assertSuccess(5, call("/sample/calc/add", "2", 3L));

        Map<String, Object> named = new HashMap<String, Object>();
        named.put("b", 3);
        named.put("a", 2);
        // Named arguments are matched by parameter name, not by the order in the map.
        assertSuccess(5, call("sample/calc/add", named));
    }

    @Test
    public void unknownModuleResourceProcedureAndMalformedPath() {
        // 101 is an unknown module, 102 an unknown resource and 103 an unknown procedure. 104 is a
        // path with only two parts.
        assertEquals(101, call("nosuch/calc/add", 1, 2).getCode());
        assertEquals(102, call("sample/nosuch/add", 1, 2).getCode());
        assertEquals(103, call("sample/calc/nosuch", 1, 2).getCode());
        assertEquals(104, call("sample/calc", 1, 2).getCode());
    }

    @Test
    public void badArgumentTypeAndBrokenRules() {
        // 104 is also returned when an argument cannot be converted, here a List given for an int.
        assertEquals(104, call("sample/calc/add", Arrays.asList(1), 2).getCode());
        // @Validation(StringLength [1~5]) on label, ranges [1~10] on count
        assertEquals(112, call("sample/calc/repeat", "toolong", 2).getCode());
        // 11 is outside the count range [1~10], so the call is rejected with the same 112 as the
        // StringLength failure.
        assertEquals(112, call("sample/calc/repeat", "ab", 11).getCode());
        assertSuccess("abab", call("sample/calc/repeat", "ab", 2));
    }

    @Test
    public void validatorReturningFalseRejects() {
        // 112 is returned for a validator that returns false, as it is for a broken range.
        assertEquals(112, call("sample/calc/agree", "no").getCode());
        ServicePath agree = ServicePath.ofProcedure("sample", "calc", "agree");
        // Calling through the exact processor for the resolved path goes through the same
        // validation.
        assertEquals(112, processor.getExactProcessor(agree)
                .process(new TestRequest(agree, new Object[] { "no" })).getCode());
    }

    @Test
    public void reserveFillsAnAbsentPrimitive() {
        // An explicit null and an absent argument both get the reserve value "3" for count, so
        // "ab" is repeated three times.
        assertSuccess("ababab", call("sample/calc/repeat", "ab", null));
        assertSuccess("ababab", call("sample/calc/repeat", "ab"));
    }

    @Test
    public void filterAndModuleInterceptorStack() {
        // The Negate filter turns the returned 4 into -4.
        assertSuccess(-4, call("sample/calc/negated", 4));
        // shout returns "HEY". The "!" is added by the interceptor stack configured in
        // module.properties.
        assertSuccess("HEY!", call("sample/calc/shout", "hey"));
        // the stack is exclusive: it applies only to the included procedure
        assertSuccess("ab", call("sample/calc/repeat", "ab", 1));
    }

    @Test
    public void warmUpRunsConfiguredCalls() {
        // 2 threads x 3 rounds of sample/calc/hit
        assertSuccess(6, call("sample/calc/hits"));
    }

    @Test
    public void warmUpThreadsEnd() throws Exception {
        // Every thread whose name starts with "WarmUpHandler" must have ended within 5 seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("WarmUpHandler")) {
                thread.join(5000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    @Test
    public void customErrorCarriesItsOwnCode() {
        BlocResult result = call("sample/calc/sell", "apple");
        // 7001 comes from @CustomError on OutOfStock. The exception message is found one level
        // below the fail cause.
        assertEquals(7001, result.getCode());
        assertEquals("out of stock: apple", result.getFailCause().getCause().getMessage());
    }

    @Test
    public void healthCheckAndDefaultResourceAlias() {
        // "ping" is answered by the health check with "OK".
        assertSuccess("OK", call("ping"));
        // A bare procedure name, with or without a slash, resolves to sample/calc.
        assertSuccess(7, call("add", 3, 4));
        assertSuccess(7, call("/add", 3, 4));
    }

    @Test
    public void beanResultIsNormalizedToMap() {
        Map<String, Object> expected = new HashMap<String, Object>();
        expected.put("name", "pen");
        expected.put("quantity", 2);
        // The Item bean becomes a map of its getter properties, name and quantity.
        assertSuccess(expected, call("sample/calc/find", "pen"));
    }

    /**
     * A bean whose list property can point back to an earlier bean, forming a cycle.
     */
    public static class Node {
        private final List<Node> next = new ArrayList<Node>();

        public List<Node> getNext() {
            return next;
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void beansPointingBackThroughAListAreNormalized() {
        Node a = new Node();
        Node b = new Node();
        a.getNext().add(b);
        // a -> b -> a: the two beans form a cycle through their lists.
        b.getNext().add(a);

        Map<String, Object> normalized = (Map<String, Object>) Normalizer.normalize(ProtocolSpec.SUPPORT_ALL, a);
        Map<String, Object> normalizedB = ((List<Map<String, Object>>) normalized.get("next")).get(0);
        // When a is reached again through b, the map already built for a is reused.
        assertSame(normalized, ((List<Object>) normalizedB.get("next")).get(0));
    }

    @Test
    public void invokerIsGeneratedTwiceForOneProcedure() {
        ModuleInfo module = processor.getModules().iterator().next();
        ResourceInfo calc = module.getResourceInfo("calc");
        ProcedureInfo add = calc.getProcedureInfo("add");
        ProcedureMethodInvokerGenerator generator = new ProcedureMethodInvokerGenerator(module.getClassLoader());
        // Generating an invoker a second time for the same procedure must not throw.
        generator.generate(calc, add);
        generator.generate(calc, add);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void serviceContainerMockInvokesTheSameProcedure() throws Exception {
        ServiceContainerMock mock = new ServiceContainerMock("sample");
        try {
            // invoke returns an array; asList turns it into a list so it can be compared with [5].
            assertEquals(Arrays.<Object>asList(5), Arrays.asList(mock.invoke("sample", "calc", "add", 2, 3)));
            try {
                mock.invoke("sample", "calc", "sell", "pen");
                throw new AssertionError("sell must fail");
            } catch (Exception e) {
                // The OutOfStock message sits two causes below the exception thrown by the mock.
                assertTrue(e.getCause().getCause().getMessage().contains("out of stock"));
            }
        } finally {
            mock.shutdown();
        }
    }
}
