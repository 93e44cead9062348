/*
 * Tests the invoker side of lucy-net: FailoverInvoker over a SequentialCyclicIterator,
 * CompositeInvocationFuture, and how DefaultInvocationFuture turns a fault into a FailureException
 * carrying a rebuilt remote exception. ScriptedInvoker stands in for a remote endpoint: it records
 * each call and answers at once, with either a failed future or a ready value built from its first
 * parameter.
 */
package com.nhncorp.lucy.net.invoker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import com.nhncorp.lucy.net.call.DefaultFault;
import com.nhncorp.lucy.net.call.DefaultReturnValue;
import com.nhncorp.lucy.net.invoker.exception.FailureException;
import com.nhncorp.lucy.net.invoker.exception.UnreachableRemoteObjectException;

public class InvocationFutureTest {

    /** An invoker that records its calls and answers each with the next of its futures. */
    static class ScriptedInvoker implements Invoker {
        /**
         * Each entry is object and method plus the parameter count, for example "svc.echo1", so
         * the tests can count calls per invoker.
         */
        final List<String> calls = new ArrayList<String>();
        final boolean fails;

        ScriptedInvoker(boolean fails) {
            this.fails = fails;
        }

        public InvocationFuture invoke(String objectName, String methodName, Object... params) {
            calls.add(objectName + "." + methodName + params.length);
            if (fails) {
                return new FailedInvocationFuture(new IllegalStateException("down"));
            }
            DefaultInvocationFuture future = new DefaultInvocationFuture();
            // Reads params[0], so every call through a working invoker needs at least one
            // parameter.
            future.setReady(new DefaultReturnValue("ok:" + params[0]));
            return future;
        }

        public boolean isValid() {
            return true;
        }

        public void dispose() {
        }
    }

    @Test
    public void failoverRetriesThenMovesToTheNextInvoker() throws Exception {
        ScriptedInvoker down = new ScriptedInvoker(true);
        ScriptedInvoker up = new ScriptedInvoker(false);
        FailoverInvoker invoker = new FailoverInvoker(new SequentialCyclicIterator<Invoker>(down, up));
        invoker.setRetryCount(1);
        invoker.setRetryDelay(0);

        // With retryCount 1 the failing invoker gets the first call and one retry, 2 calls, before
        // the failover moves on to the working invoker for a single call that gives "ok:a".
        InvocationFuture future = invoker.invoke("svc", "echo", "a").await();

        assertEquals(2, down.calls.size());
        assertEquals(1, up.calls.size());
        assertEquals("ok:a", future.get());
    }

    @Test
    public void sequentialFailoverWrapsAroundWhenTheLastInvokerIsExcluded() throws Exception {
        ScriptedInvoker up = new ScriptedInvoker(false);
        FailoverInvoker invoker = new FailoverInvoker(new SequentialCyclicIterator<Invoker>(up, new ScriptedInvoker(true)));
        invoker.setRetryCount(0);
        // The working invoker comes first and the failing one last; switching on each invocation
        // sends the second call to the failing one, so after it fails the iterator must wrap
        // around to the first, and both calls end on up.
        invoker.setSwitchOnInvocation(true);

        assertEquals("ok:a", invoker.invoke("svc", "echo", "a").await().get());
        assertEquals("ok:b", invoker.invoke("svc", "echo", "b").await().get());
        assertEquals(2, up.calls.size());
    }

    @Test
    public void failoverWaitsTheRetryDelayAndLogsWhenEveryInvokerIsExcluded() throws Exception {
        final List<LogRecord> records = new ArrayList<LogRecord>();
        Logger logger = Logger.getLogger(FailoverInvocationFuture.class.getName());
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        logger.addHandler(handler);
        // Lowering the level lets records down to FINE reach the handler, which is removed right
        // after the call.
        logger.setLevel(Level.FINE);
        FailoverInvoker invoker = new FailoverInvoker(new SequentialCyclicIterator<Invoker>(new ScriptedInvoker(true)));
        invoker.setRetryCount(1);
        // The retry delay is left at its default, which the timing check and the logged "1 second"
        // expect to be one second; the single invoker always fails, so the call must end in
        // UnreachableRemoteObjectException, also logged as the last record.
        invoker.setCheckBackTime(0);

        long start = System.currentTimeMillis();
        InvocationFuture future = invoker.invoke("svc", "echo", "a").await();
        logger.removeHandler(handler);

        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertTrue(future.getException() instanceof UnreachableRemoteObjectException);
        assertEquals("Retrying in 1 second (1 of 1) ...", records.get(0).getMessage());
        assertEquals(future.getException(), records.get(records.size() - 1).getThrown());
    }

    @Test
    public void compositeGathersEveryResultInOrder() throws Exception {
        DefaultInvocationFuture first = new DefaultInvocationFuture();
        DefaultInvocationFuture second = new DefaultInvocationFuture();
        CompositeInvocationFuture composite = new CompositeInvocationFuture(first, second);
        Exception failure = new Exception("late");

        // The second future completes first, with an Exception as its value; the composite must
        // stay not ready until the first completes too, then give both values in constructor
        // order, the exception as a plain element.
        second.setReady(failure);
        assertTrue(!composite.isReady());
        first.setReady("one");

        composite.await();
        assertArrayEquals(new Object[] {"one", failure}, composite.getReturnValue());
    }

    @Test
    public void faultBecomesFailureExceptionWithTheRemoteTrace() throws Exception {
        DefaultInvocationFuture future = new DefaultInvocationFuture();
        // The fault made from a Throwable carries its printed trace; get() must rebuild an
        // IllegalArgumentException with its message, its ArithmeticException cause, and a top
        // frame naming this test class and a file.
        future.setReady(new DefaultFault(new IllegalArgumentException("bad value", new ArithmeticException("zero"))));

        try {
            future.get();
            fail();
        } catch (FailureException e) {
            assertEquals(DefaultFault.DEFAULT_CODE, e.getCode());
            assertEquals("bad value", e.getMessage());
            Throwable remote = e.getCause();
            assertTrue(remote instanceof IllegalArgumentException);
            assertEquals("bad value", remote.getMessage());
            assertTrue(remote.getCause() instanceof ArithmeticException);
            assertEquals(getClass().getName(), remote.getStackTrace()[0].getClassName());
            assertNotNull(remote.getStackTrace()[0].getFileName());
        }
    }

    /** A class with a public String constructor that is not a Throwable. */
    public static class NotAThrowable {
        /**
         * Counts constructor runs, so the test can check that rebuilding a trace never constructs
         * a class that is not a Throwable.
         */
        static int made;

        public NotAThrowable(String message) {
            made++;
        }
    }

    @Test
    public void remoteTraceWithAClassThatIsNoThrowableAndAFrameWithoutLineNumber() {
        DefaultInvocationFuture future = new DefaultInvocationFuture();
        // The trace names NotAThrowable as the exception class and has one frame with a file name
        // but no line number.
        String trace = NotAThrowable.class.getName() + ": odd\n\tat foo.Bar.baz(Bar.java)\n";
        future.setReady(new DefaultFault("500", "odd", Collections.singletonMap("stacktrace", trace)));

        try {
            future.get();
            fail();
        } catch (FailureException e) {
            // Expects NotAThrowable never constructed, a cause whose message is "odd" run straight
            // into "realException: " and the class name, and -1, the StackTraceElement value for
            // an unknown line, for the frame given without a number.
            assertEquals(0, NotAThrowable.made);
            assertEquals("oddrealException: " + NotAThrowable.class.getName(), e.getCause().getMessage());
            StackTraceElement frame = e.getCause().getStackTrace()[0];
            assertEquals("Bar.java", frame.getFileName());
            assertEquals(-1, frame.getLineNumber());
        }
    }

    @Test
    public void faultWithPlainDetailKeepsCodeAndDetail() {
        DefaultInvocationFuture future = new DefaultInvocationFuture();
        // A detail that is not a map carries no trace; the code and detail must reach the
        // FailureException unchanged.
        future.setReady(new DefaultFault("103", "no procedure", "m/r/p"));

        try {
            future.get();
            fail();
        } catch (FailureException e) {
            assertEquals("103", e.getCode());
            assertEquals("m/r/p", e.getDetail());
        }
    }

    @Test(timeout = 5000)
    public void timeoutSetsTheHandlersException() throws Exception {
        // Nothing ever completes this future, so await must return within the 5 s test limit,
        // after the 50 given to the constructor, with an exception whose message is "Timeout".
        DefaultInvocationFuture future = new DefaultInvocationFuture(50L);
        assertEquals("Timeout", future.await().getException().getMessage());
    }
}
