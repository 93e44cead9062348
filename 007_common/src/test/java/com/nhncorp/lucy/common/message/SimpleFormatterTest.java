/*
 * Pins the pattern letters of SimpleFormatter as the assertions show them: %p is the level label
 * (WARNING gives WARN, SEVERE gives FATAL), %S the short class name, %C the full class name, %M
 * the method, %m the message with its parameters filled in, and %n SimpleFormatter.SP. The second
 * test shows that the stack trace of a thrown exception follows the line and that a record with no
 * parameters keeps "{0}" literally.
 */
package com.nhncorp.lucy.common.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class SimpleFormatterTest {

    @Test
    public void formatsWithClassAndMethodOfTheRecord() {
        LogRecord record = new LogRecord(Level.WARNING, "{0} of {1} done");
        record.setParameters(new Object[] { 3, 4 });
        record.setSourceClassName("com.example.Worker");
        record.setSourceMethodName("run");

        // com.example.Worker gives Worker for %S, and parameters 3 and 4 fill "{0} of {1}".
        assertEquals("[WARN][Worker:run] 3 of 4 done" + SimpleFormatter.SP,
                new SimpleFormatter("[%p][%S:%M] %m%n").format(record));
        assertEquals("com.example.Worker.run" + SimpleFormatter.SP,
                new SimpleFormatter("%C.%M%n").format(record));
    }

    @Test
    public void appendsTheStackTraceOfTheThrown() {
        LogRecord record = new LogRecord(Level.SEVERE, "broken {0}");
        record.setThrown(new IllegalStateException("cause"));

        String formatted = new SimpleFormatter("%p %m%n").format(record);
        assertTrue(formatted, formatted.startsWith("FATAL broken {0}" + SimpleFormatter.SP
                + "java.lang.IllegalStateException: cause"));
    }
}
