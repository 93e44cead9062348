package com.nhncorp.lucy.common.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogUtil {
	private static Log log = LogFactory.getLog(LogUtil.class);

	public static enum LOGLEVEL {
		DEBUG {
			@Override
			public void log(String message) {
				log.debug(message);
			}
		}, ERROR {
			@Override
			public void log(String message) {
				log.error(message);
			}
		}, FATAL {
			@Override
			public void log(String message) {
				log.fatal(message);
			}
		}, INFO {
			@Override
			public void log(String message) {
				log.info(message);
			}
		}, WARN {
			@Override
			public void log(String message) {
				log.warn(message);
			}
		};

		public abstract void log(String message);
	}

	/**
	 * The name must match a constant exactly, e.g. "WARN"; otherwise Enum.valueOf throws
	 * IllegalArgumentException.
	 */
	public static LOGLEVEL valueOf(String logLevel) {
		return LOGLEVEL.valueOf(logLevel);
	}

	public static void logging(LOGLEVEL logLevel, String message) {
		logLevel.log(createMessage(message));
	}

	/**
	 * Prefixes the message with class, method and line taken from a fresh stack trace, e.g.
	 * "[a.B(run:42)] text". Frames of LogUtil itself are skipped, so when reached through
	 * logging() it names the caller of logging.
	 */
	public static String createMessage(String message) {
		Throwable dummyException = new Throwable();
		StackTraceElement[] locations = dummyException.getStackTrace();
		String cname = "unknown";
		String method = "unknown";
		int line = 0;
		if (locations.length >= 1) {
			int index = 1;
			while (locations[index].getClassName().equals(LogUtil.class.getName())) {
				index++;
			}
			StackTraceElement caller = locations[index];
			cname = caller.getClassName();
			method = caller.getMethodName();
			line = caller.getLineNumber();
		}
		return "[" + cname + "(" + method + ":" + line + ")] " + message;
	}
}
