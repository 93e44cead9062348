/*
 * Builds a plain-text status report and writes it to a logger whose name comes from
 * MonitoringConfiguration. The report has an optional system/JVM section, read through the
 * platform MXBeans and through reflectively looked-up OS metrics, and an optional active-request
 * section built from an ActiveInvocations snapshot. That section is counted per protocol and per
 * module. initialize() must be called with the modules and protocol handlers before logging,
 * because only the names registered there appear in the per-protocol and per-module counts.
 * updateConfiguration() can switch sections on and off at any time.
 */
package com.nhncorp.lucy.bloc.core.monitor;

import com.nhncorp.lucy.bloc.core.conf.MonitoringConfiguration;
import com.nhncorp.lucy.bloc.core.module.ModuleInfo;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolHandler;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusLogWriter {

	private static final Logger logger = LoggerFactory.getLogger(StatusLogWriter.class);

	/**
	 * Both formats show at most two fraction digits with grouping, e.g. 0.1234 prints as "12.34%"
	 * and 1536.5 as "1,536.5".
	 */
	private static final NumberFormat PERCENT_FORMAT = NumberFormat.getPercentInstance();
	private static final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance();

	static {
		PERCENT_FORMAT.setMinimumFractionDigits(0);
		PERCENT_FORMAT.setMaximumFractionDigits(2);
		PERCENT_FORMAT.setMinimumIntegerDigits(1);
		PERCENT_FORMAT.setGroupingUsed(true);

		NUMBER_FORMAT.setMinimumFractionDigits(0);
		NUMBER_FORMAT.setMaximumFractionDigits(2);
		NUMBER_FORMAT.setMinimumIntegerDigits(1);
		NUMBER_FORMAT.setGroupingUsed(true);
	}

	private static final Method getSystemCpuLoad;
	private static final Method getFreePhysicalMemorySize;
	private static final Method getTotalPhysicalMemorySize;
	private static final Method getFreeSwapSpaceSize;
	private static final Method getTotalSwapSpaceSize;
	private static final Method getProcessCpuLoad;

	static {
		// These metrics are not on the standard OperatingSystemMXBean interface, so they are
		// looked up by name on the platform bean's runtime class. Each field stays null when the
		// lookup fails, and appendSystemStatus then reports 0 for that metric.
		Class<?> clazz = ManagementFactory.getOperatingSystemMXBean().getClass();
		Method method;
		{
			method = null;
			try {
				method = clazz.getMethod("getSystemCpuLoad");
				// Lets the later invoke() succeed even when the implementation class that declares
				// the public method is not itself public.
				method.setAccessible(true);
			} catch (RuntimeException | NoSuchMethodException e) {
				logger.info("CPU load is not available");
			}
			getSystemCpuLoad = method;
		}

		{
			method = null;
			try {
				method = clazz.getMethod("getFreePhysicalMemorySize");
				method.setAccessible(true);
			} catch (RuntimeException | NoSuchMethodException e) {
				logger.info("Free physical memory size is not available");
			}
			getFreePhysicalMemorySize = method;
		}

		{
			method = null;
			try {
				method = clazz.getMethod("getTotalPhysicalMemorySize");
				method.setAccessible(true);
			} catch (RuntimeException | NoSuchMethodException e) {
				logger.info("Total physical memory size is not available");
			}
			getTotalPhysicalMemorySize = method;
		}

		{
			method = null;
			try {
				method = clazz.getMethod("getFreeSwapSpaceSize");
				method.setAccessible(true);
			} catch (RuntimeException | NoSuchMethodException e) {
				logger.info("Free swap space size is not available");
			}
			getFreeSwapSpaceSize = method;
		}

		{
			method = null;
			try {
				method = clazz.getMethod("getTotalSwapSpaceSize");
				method.setAccessible(true);
			} catch (RuntimeException | NoSuchMethodException e) {
				logger.info("Total swap space size is not available");
			}
			getTotalSwapSpaceSize = method;
		}

		{
			method = null;
			try {
				method = clazz.getMethod("getProcessCpuLoad");
				method.setAccessible(true);
			} catch (RuntimeException | NoSuchMethodException e) {
				logger.info("Process CPU load is not available");
			}
			getProcessCpuLoad = method;
		}
	}

	private final Logger statusLogger;

	private final ActiveInvocations activeInvocations;

	private final List<String> moduleNames = new ArrayList<String>();

	private final Map<String, Integer> protocolMaxThreadMap = new HashMap<String, Integer>();

	/**
	 * Read on every log() call; updateConfiguration() can change them after construction.
	 */
	private boolean enable;
	private boolean logSystemStatus;
	private boolean logActiveRequests;
	private boolean logLongRunningRequestDetails;

	public StatusLogWriter(ActiveInvocations activeInvocations, MonitoringConfiguration conf) {
		this.activeInvocations = activeInvocations;
		statusLogger = LoggerFactory.getLogger(conf.getStatusLoggerName());
		updateConfiguration(conf);
	}

	public void updateConfiguration(MonitoringConfiguration conf) {
		enable = conf.isStatusLogEnable();
		logSystemStatus = conf.doesStatusLogIncludeSystem();
		logActiveRequests = conf.doesStatusLogIncludeActivesRequest();
		logLongRunningRequestDetails = conf.doesStatusLogIncludeLongRunningRequestDetails();
	}

	/**
	 * Appends on every call, so a second call duplicates module names and overwrites protocol
	 * entries with the latest maximum thread counts.
	 */
	public void initialize(List<ModuleInfo> modules, List<ProtocolHandler> handlers) {
		for (ModuleInfo module : modules) {
			moduleNames.add(module.getModuleName());
		}

		for (ProtocolHandler handler : handlers) {
			protocolMaxThreadMap.put(handler.getProtocolName(), handler.getMaxWorkerThread());
		}
	}

	public void log() {
		if (enable) {
			statusLogger.info(getLog());
		}
	}

	/**
	 * Sections are appended in a fixed order, system first, and each begins with a newline; with
	 * both disabled the result is an empty string.
	 */
	public String getLog() {
		StringBuilder builder = new StringBuilder();

		if (logSystemStatus) {
			appendSystemStatus(builder);
		}

		if (logActiveRequests) {
			appendActiveInvocations(builder);
		}

		return builder.toString();
	}

	private void appendSystemStatus(StringBuilder builder) {
		// system
		OperatingSystemMXBean systemMXBean = ManagementFactory.getOperatingSystemMXBean();

		// cpu
		double systemCpuLoad = 0.0;
		// Any failure of the reflective call is swallowed and leaves the 0.0 default, so a missing
		// metric shows as 0% rather than aborting the report.
		if (getSystemCpuLoad != null) {
			try {
				systemCpuLoad = (double) getSystemCpuLoad.invoke(systemMXBean);
			} catch (Exception e) {
				// ignore
			}
		}
		// The platform returns a negative value when the load average is unavailable, and it is
		// printed as is.
		double systemLoadAverage = systemMXBean.getSystemLoadAverage();

		builder.append("\n[SYSTEM] CPU: ");
		builder.append(PERCENT_FORMAT.format(systemCpuLoad));
		builder.append('(');
		builder.append(systemLoadAverage);
		builder.append(')');

		// memory
		long freeMem = 0;
		if (getFreePhysicalMemorySize != null) {
			try {
				freeMem = (long) getFreePhysicalMemorySize.invoke(systemMXBean);
			} catch (Exception e) {
				// ignore
			}
		}

		long totalMem = 0;
		if (getTotalPhysicalMemorySize != null) {
			try {
				totalMem = (long) getTotalPhysicalMemorySize.invoke(systemMXBean);
			} catch (Exception e) {
				// ignore
			}
		}

		// When both lookups are unavailable, used and total are 0, which appendSizeUsage prints as
		// "0B/0B (-)".
		long usedMem = totalMem - freeMem;
		builder.append(", MEM: ");
		appendSizeUsage(builder, usedMem, totalMem);

		// swap
		long freeSwap = 0;
		if (getFreeSwapSpaceSize != null) {
			try {
				freeSwap = (long) getFreeSwapSpaceSize.invoke(systemMXBean);
			} catch (Exception e) {
				// ignore
			}
		}

		long totalSwap = 0;
		if (getTotalSwapSpaceSize != null) {
			try {
				totalSwap = (long) getTotalSwapSpaceSize.invoke(systemMXBean);
			} catch (Exception e) {
				// ignore
			}
		}

		long usedSwap = totalSwap - freeSwap;
		builder.append(", SWAP: ");
		appendSizeUsage(builder, usedSwap, totalSwap);

		// jvm
		builder.append("\n[  VM  ] Up ");

		// uptime
		long upTime = ManagementFactory.getRuntimeMXBean().getUptime();
		appendTime(builder, upTime);

		// jvm cpu
		builder.append(", CPU: ");
		double jvmCpuLoad = 0.0;
		if (getProcessCpuLoad != null) {
			try {
				jvmCpuLoad = (double) getProcessCpuLoad.invoke(systemMXBean);
			} catch (Exception e) {
				// ignore
			}
		}
		builder.append(PERCENT_FORMAT.format(jvmCpuLoad));

		// heap memory
		MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
		MemoryUsage heap = memoryMXBean.getHeapMemoryUsage();

		long usedHeap = heap.getUsed();
		// MemoryUsage reports -1 when no maximum is defined; appendSize prints that as "-" and
		// appendSizeUsage prints "(-)" for the percentage.
		long maxHeap = heap.getMax();

		builder.append(", HEAP: ");
		appendSizeUsage(builder, usedHeap, maxHeap);

		// non heap memory
		MemoryUsage nonHeap = memoryMXBean.getNonHeapMemoryUsage();

		long usedNonHeap = nonHeap.getUsed();
		long maxNonHeap = nonHeap.getMax();

		builder.append(", NON-HEAP: ");
		appendSizeUsage(builder, usedNonHeap, maxNonHeap);

		// garbage collection
		builder.append(", GC [");
		// One entry per collector, e.g. "name(12 times, 3seconds) ", with the collection time
		// rounded down by appendTime.
		for (GarbageCollectorMXBean gcMXBean : ManagementFactory.getGarbageCollectorMXBeans()) {
			builder.append(gcMXBean.getName());
			builder.append('(');
			builder.append(gcMXBean.getCollectionCount());
			builder.append(" times, ");
			appendTime(builder, gcMXBean.getCollectionTime());
			builder.append(") ");
		}
		builder.append("]");
	}

	/**
	 * Prints "used/total (percent)"; a total of 0 or less avoids division and prints "-" for the
	 * percentage.
	 */
	private void appendSizeUsage(StringBuilder builder, long used, long total) {
		appendSize(builder, used);
		builder.append('/');
		appendSize(builder, total);
		builder.append(" (");
		if (total > 0) {
			builder.append(PERCENT_FORMAT.format((double) used / (double) total));
		} else {
			builder.append('-');
		}
		builder.append(')');
	}

	/**
	 * Walks the TimeUnit values from the largest down to SECONDS and uses the first unit whose
	 * truncated value is positive, e.g. 90,000 ms gives 0 days and 0 hours but 1 minute, so it
	 * prints "1minutes". Anything under one second falls through to "N ms".
	 */
	private void appendTime(StringBuilder builder, long millis) {
		final TimeUnit[] timeUnits = TimeUnit.values();
		for (int l = timeUnits.length - 1; l > TimeUnit.MILLISECONDS.ordinal(); l--) {
			TimeUnit unit = timeUnits[l];
			long val = unit.convert(millis, TimeUnit.MILLISECONDS);
			if (val > 0) {
				builder.append(val);
				builder.append(unit.toString().toLowerCase());
				return;
			}
		}

		builder.append(millis);
		builder.append(" ms");
	}

	private static final String[] SIZE_UNITS = { "GB", "MB", "KB" };
	private static final long INITIAL_BYTES;

	static {
		// Three units give 1024^3, the byte size of the largest unit, GB.
		long bytes = 1;
		for (int i = 0; i < SIZE_UNITS.length; i++) {
			bytes *= 1024;
		}
		INITIAL_BYTES = bytes;
	}

	/**
	 * Tries GB, MB, then KB, and uses the first unit whose quotient is strictly above 1. For
	 * example, 3,145,728 bytes gives 0.003 in GB and 3.0 in MB, so it prints "3MB". Exactly 1024
	 * bytes gives 1.0 in KB, which is not above 1, so it prints "1024B". A negative size prints
	 * "-".
	 */
	private void appendSize(StringBuilder builder, long size) {
		if (size < 0) {
			builder.append("-");
			return;
		}

		double bytes = INITIAL_BYTES;
		int index = 0;
		while (bytes > 1) {
			double val = size / bytes;
			if (val > 1.0) {
				builder.append(NUMBER_FORMAT.format(val));
				builder.append(SIZE_UNITS[index]);
				return;
			}
			index++;
			bytes = bytes / 1024;
		}

		builder.append(size);
		builder.append("B");
	}

	private void appendActiveInvocations(StringBuilder builder) {
		ActiveInvocations.Snapshot snapshot = activeInvocations.getSnapshot();

		builder.append("\n[Active Requests] Total: ");
		// Totals count every trace in the snapshot, while the per-protocol and per-module counts
		// below skip traces without procedure info.
		builder.append(snapshot.getAll().size());
		builder.append(", Long Running: ");
		builder.append(snapshot.getSlow().size());

		// Keys come only from initialize(). increase() skips a protocol or module not registered
		// there, such as the health check's "healthCheck"; get() is asked only for registered keys.
		CountMap<String> protocolCountMap = new CountMap<String>(protocolMaxThreadMap.keySet());
		CountMap<String> moduleCountMap = new CountMap<String>(moduleNames);

		for (RequestTrace trace : snapshot.getAll()) {
			// A trace gets its procedure only once one is set, and without it there is no module
			// name, so it is left out of the breakdown.
			if (trace.getProcedureInfo() != null) {
				String protocol = trace.getRawRequest().getProtocol();
				String module = trace.getProcedureInfo().getPath().getModuleName();

				protocolCountMap.increase(protocol);
				moduleCountMap.increase(module);
			}
		}

		CountMap<String> protocolSlowCountMap = new CountMap<String>(protocolMaxThreadMap.keySet());
		CountMap<String> moduleSlowCountMap = new CountMap<String>(moduleNames);

		for (RequestTrace trace : snapshot.getSlow()) {
			if (trace.getProcedureInfo() != null) {
				String protocol = trace.getRawRequest().getProtocol();
				String module = trace.getProcedureInfo().getPath().getModuleName();

				protocolSlowCountMap.increase(protocol);
				moduleSlowCountMap.increase(module);
			}
		}

		builder.append(", Protocol[ ");
		for (Entry<String, Integer> entry : protocolCountMap.getCountMap().entrySet()) {
			String protocol = entry.getKey();
			builder.append(protocol);
			builder.append(": ");
			builder.append(entry.getValue());
			builder.append('(');
			builder.append(protocolSlowCountMap.get(protocol));
			builder.append(')');

			// A maximum of 0 or less is left out, giving "name: active(slow) " without the "/max"
			// suffix.
			int maxThread = protocolMaxThreadMap.get(protocol);
			if (maxThread > 0) {
				builder.append('/');
				builder.append(maxThread);
			}

			builder.append(' ');
		}

		builder.append("], Module[ ");
		for (Entry<String, Integer> entry : moduleCountMap.getCountMap().entrySet()) {
			String module = entry.getKey();
			builder.append(module);
			builder.append(": ");
			builder.append(entry.getValue());
			builder.append('(');
			builder.append(moduleSlowCountMap.get(module));
			builder.append(") ");
		}

		builder.append(']');

		// Lists only slow traces that have procedure info, each with protocol, client address,
		// procedure path and the live stack of its thread.
		if (logLongRunningRequestDetails && !snapshot.getSlow().isEmpty()) {
			builder.append("\n\n[Long Running Requests]\n");
			for (RequestTrace invocation : snapshot.getSlow()) {
				if (invocation.getProcedureInfo() != null) {
					builder.append("- ");
					builder.append(invocation.getRawRequest().getProtocol());
					builder.append(' ');
					builder.append(invocation.getRawRequest().getClientAddress());
					builder.append(' ');
					builder.append(invocation.getProcedureInfo().getPath());
					builder.append("\n- Stack Trace:\n");

					// The trace can finish between this check and getThreadDump(), which then
					// returns null; the null check covers that case.
					if (invocation.isFinished()) {
						builder.append("No stack trace becuase this request is just finished");
					} else {
						StackTraceElement[] stackTrace = invocation.getThreadDump();
						if (stackTrace != null) {
							for (StackTraceElement element : stackTrace) {
								builder.append(element.toString());
								builder.append('\n');
							}
						}
					}

					builder.append("\n");
				}
			}
		}
	}

	/**
	 * Counter keyed by a fixed set of keys given at construction, so every registered key is
	 * reported even with a count of 0.
	 */
	private static class CountMap<T> {
		private final Map<T, Count> countMap = new HashMap<T, Count>();

		public CountMap(Collection<T> keys) {
			for (T key : keys) {
				countMap.put(key, new Count());
			}
		}

		public void increase(T key) {
			Count count = countMap.get(key);
			if (count != null) {
				count.count++;
			}
		}

		/**
		 * Returns a snapshot copy of the current counts as plain Integers; HashMap ordering means
		 * the printed protocol and module order is not fixed.
		 */
		public Map<T, Integer> getCountMap() {
			Map<T, Integer> map = new HashMap<T, Integer>();
			for (Entry<T, Count> entry : countMap.entrySet()) {
				map.put(entry.getKey(), entry.getValue().count);
			}
			return map;
		}

		public Integer get(T key) {
			return countMap.get(key).count;
		}

		private static final class Count {
			private int count = 0;
		}
	}
}
