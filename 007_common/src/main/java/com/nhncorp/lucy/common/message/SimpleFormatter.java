/*
 * Adapts java.util.logging records to a log4j-style pattern layout. format turns each LogRecord
 * into a LoggingEvent: it fills in the message from its MessageFormat parameters, maps the JUL
 * level to a log4j level, and uses a throwaway Category to carry the logger name. The layout
 * renders that event, and format then appends the stack trace of any attached throwable. The
 * pattern is fixed when the formatter is constructed.
 */
package com.nhncorp.lucy.common.message;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.log4j.Category;
import org.apache.log4j.Layout;

/**
 * logging용 formatter
 * 
 */
public class SimpleFormatter extends Formatter {
	public static final String SP = Layout.LINE_SEP;
	public static final String DEFAULT_PATTERN = "%m%n";
	public static final String DEBUG_PATTERN = "%d{yyyy-MM-dd HH:mm:ss} [%-5p][%S:%M] %m%n";
	public static final String APACHE_PATTERN = "%d{yyyy-MM-dd HH:mm:ss} [%-5p][%-7t] %m%n";

	/**
	 * CONFIG shares INFO, and FINE and FINER both become DEBUG; a level missing from this map
	 * falls back to INFO in convertLevel.
	 */
	private static final Map<Level, org.apache.log4j.Level> LEVEL_MAP = new HashMap<Level, org.apache.log4j.Level>();
	static {
		LEVEL_MAP.put(Level.OFF, org.apache.log4j.Level.OFF);
		LEVEL_MAP.put(Level.SEVERE, org.apache.log4j.Level.FATAL);
		LEVEL_MAP.put(Level.WARNING, org.apache.log4j.Level.WARN);
		LEVEL_MAP.put(Level.INFO, org.apache.log4j.Level.INFO);
		LEVEL_MAP.put(Level.CONFIG, org.apache.log4j.Level.INFO);
		LEVEL_MAP.put(Level.FINE, org.apache.log4j.Level.DEBUG);
		LEVEL_MAP.put(Level.FINER, org.apache.log4j.Level.DEBUG);
		LEVEL_MAP.put(Level.FINEST, org.apache.log4j.Level.TRACE);
		LEVEL_MAP.put(Level.ALL, org.apache.log4j.Level.ALL);
	}

	/**
	 * The pattern decides both the output text and whether source class and method are copied into
	 * each event.
	 */
	private final PatternLayout layout;

	/**
	 * constructor
	 */
	public SimpleFormatter() {
		this.layout = new PatternLayout(DEFAULT_PATTERN);
	}

	/**
	 * constructor
	 * 
	 * @param pattern
	 */
	public SimpleFormatter(String pattern) {
		this.layout = new PatternLayout(pattern);
	}

	/**
	 * @see java.util.logging.Formatter#format(java.util.logging.LogRecord)
	 */
	@Override
	public String format(LogRecord record) {
		LoggingEvent event = covertRecord(record);

		String formatted = layout.format(event);
		// Without a throwable, the layout text is the whole result.
		if (record.getThrown() == null) {
			return formatted;
		}

		// The stack trace goes to an in-memory buffer and is appended directly after the layout
		// text, with nothing added between them.
		StringWriter sw = new StringWriter();
		// Failures while printing the trace are ignored, and whatever the buffer already holds is
		// still appended.
		try {
			PrintWriter pw = new PrintWriter(sw);
			record.getThrown().printStackTrace(pw);
			pw.close();
		} catch (Exception ex) {
			// ignore
		}
		return formatted + sw.toString();
	}

	private LoggingEvent covertRecord(LogRecord record) {
		String message = getParameterizedMessage(record);

		// A new Category is made per record only to carry the logger name into the event.
		Category category = new DummyCategory(record.getLoggerName());

		LoggingEvent event = new LoggingEvent(SimpleFormatter.class.getName() + ".", category, record.getMillis(),
				convertLevel(record.getLevel()), message, record.getThrown());

		// Source class and method are copied only when the layout asks for location info.
		if (layout.needLocationInfo()) {
			event.setClassName(record.getSourceClassName());
			event.setMethodName(record.getSourceMethodName());
		}

		return event;
	}

	private String getParameterizedMessage(LogRecord record) {
		Object[] parameters = record.getParameters();
		// With no parameters the message is returned untouched, so braces and apostrophes stay
		// literal. With parameters, "load {0}" and [3] give "load 3".
		if (parameters == null || parameters.length == 0) {
			return record.getMessage();
		}
		return MessageFormat.format(record.getMessage(), parameters);
	}

	private org.apache.log4j.Level convertLevel(Level level) {
		org.apache.log4j.Level apacheLevel = LEVEL_MAP.get(level);
		// A custom Level that is not in the map, for example, is logged as INFO instead of
		// failing.
		if (apacheLevel == null) {
			return org.apache.log4j.Level.INFO;
		}
		return apacheLevel;
	}

	/**
	 * Subclassing is needed because log4j's Category constructor is protected.
	 */
	private class DummyCategory extends Category {
		/**
		 * constructor
		 * 
		 * @param name
		 */
		public DummyCategory(String name) {
			super(name);
		}
	}
}
