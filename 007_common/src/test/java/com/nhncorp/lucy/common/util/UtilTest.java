/*
 * Unit tests for several lucy-common utilities, each building its input inline and asserting one
 * behaviour: reflective construction, the caller named in a log line, implementation lookup, XML
 * serialization and parsing, a timing helper and a blocking queue. The only state the tests share
 * is the log4j logger of LogUtil, to which one test adds an appender.
 */
package com.nhncorp.lucy.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class UtilTest {

    @Test
    public void createsAnInstanceFromASubtypeArgument() {
        // The argument's runtime class is ArrayList while the matching constructor declares
        // Collection, so the lookup must accept a subtype; the new list is a copy equal to ["a"].
        List<String> list = new ArrayList<String>(Collections.singletonList("a"));
        assertEquals(list, ReflectionUtil.createInstance("java.util.ArrayList", list));
    }

    @Test
    public void logLineNamesTheCallerOfLogging() {
        StringWriter out = new StringWriter();
        // SimpleLayout writes each event the LogUtil logger receives into the StringWriter, so the
        // assertion can search the text.
        Logger.getLogger(LogUtil.class).addAppender(new WriterAppender(new SimpleLayout(), out));
        LogUtil.logging(LogUtil.LOGLEVEL.WARN, "text");
        // Expects this test's class and method, the code that called logging, in brackets and
        // followed by a colon.
        assertTrue(out.toString(), out.toString().contains("[" + UtilTest.class.getName() + "(logLineNamesTheCallerOfLogging:"));
    }

    @Test
    public void implementationNameIsReadWithoutItsLineEnd() {
        // Expects exactly "java.util.ArrayList", so any line end after the name in the text it is
        // read from must be stripped.
        assertEquals("java.util.ArrayList", ImplementationFinder.find("lucy.test.implementation", null));
    }

    @Test
    public void serializesWithoutIndentingWhenAskedTo() throws Exception {
        StringWriter out = new StringWriter();
        Map<String, Object> properties = new HashMap<String, Object>();
        // With indenting off, the output must end with the input markup unchanged; endsWith leaves
        // room for an XML declaration before it.
        properties.put("indenting", Boolean.FALSE);
        XMLSerializer.create(out, properties).serialize(
                XMLDOMUtil.loading(ConvertUtil.stringToInputStream("<a><b/></a>", "UTF-8")));
        assertTrue(out.toString(), out.toString().endsWith("<a><b/></a>"));
    }

    @Test
    public void readsTheRootElementAfterAComment() throws Exception {
        // A comment precedes the root, so both readers must skip to the first element: xml2map
        // maps the root's attribute x to "1", and convert gives a root whose one child is b.
        String xml = "<!-- c --><a x=\"1\"><b/></a>";
        assertEquals("1", ConvertUtil.xml2map(ConvertUtil.stringToInputStream(xml, "UTF-8")).get("x"));
        assertEquals(1, ConvertUtil.convert(ConvertUtil.stringToInputStream(xml, "UTF-8")).children().size());
    }

    @Test
    public void simpleParserReadsQuotedUrlsCdataAndTextBeforeAComment() throws Exception {
        // One document covers three cases: a single-quoted attribute holding ':', '/', '?' and
        // '=', CDATA whose '<' must stay text, and element text followed by a comment that must
        // not join the value.
        SimpleXMLParser.StringElement root = new SimpleXMLParser().parse(new StringReader(
                "<a href='http://h/p?k=v'><b><![CDATA[x<y]]></b><c>t<!-- c --></c></a>"));
        assertEquals("http://h/p?k=v", root.evaluate("@href"));
        assertEquals("[x<y]", root.select("b").valueAll().toString());
        assertEquals("[t]", root.select("c").valueAll().toString());
    }

    @Test(timeout = 10000)
    public void performanceCountsATaskThatThrowsAnError() throws Exception {
        // The task throws an Error rather than an Exception; the test expects index 0 of the
        // result to stay 0 and index 1 to be positive, so the failure is counted instead of ending
        // the 50 ms run.
        int[] result = TestTemplate.performance(new Callable<Object>() {
            public Object call() {
                throw new AssertionError("measured failure");
            }
        }, 1).warmup(0).test(50, TimeUnit.MILLISECONDS);
        assertEquals(0, result[0]);
        assertTrue(result[1] > 0);
    }

    @Test(timeout = 10000)
    public void putAllWakesEveryWaitingPull() throws Exception {
        // Both pullers must be blocked in pull before putAll, which the loop below waits for;
        // otherwise an item could arrive before a pull and no waiter would need waking.
        Queue<String> queue = new Queue<String>();
        List<Thread> pullers = new ArrayList<Thread>();
        for (int i = 0; i < 2; i++) {
            Thread puller = new Thread(queue::pull);
            puller.start();
            pullers.add(puller);
        }
        while (pullers.get(0).getState() != Thread.State.WAITING || pullers.get(1).getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        // Two items for two waiting pullers: each must be woken and take one, leaving the queue
        // empty, or join hangs until the timeout fails the test.
        queue.putAll("a", "b");
        for (Thread puller : pullers) {
            puller.join();
        }
        assertTrue(queue.isEmpty());
    }
}
