/*
 * Collects the protocol's settings into three inner holders: the address and two flags, the
 * thread-pool and backlog options, and the monitor switch with its URI. init hands one
 * Configuration to each holder, and each holder reads its own keys, passing its current field
 * value as the fallback. Until init runs, every getter returns the built-in defaults. The holders
 * are inner, non-static classes, so each one exists only inside an outer instance.
 */
package com.nhncorp.lucy.bloc.npc;

import com.nhncorp.lucy.bloc.core.conf.Configuration;

public class NpcConfiguration {
	/**
	 * Property keys read by the holders' init methods; each key is looked up once per init call.
	 */
	public static final String URA_EXTEND = "bloc.protocol.npc.ura.extend";
	public static final String STACKTRACE_ON_EXCEPTION = "bloc.protocol.npc.stackTraceOnException";
	public static final String ADDRESS = "bloc.protocol.npc.address";

	public static final String BIS_ENABLE = "bloc.protocol.npc.bis.enable";
	public static final String BIS_URI = "bloc.protocol.npc.bis.uri";

	public static final String POOL_MAX = "bloc.protocol.npc.thread.max";
	public static final String POOL_MIN = "bloc.protocol.npc.thread.min";
	public static final String POOL_WAIT = "bloc.protocol.npc.thread.idleTimeout";
	public static final String BACKLOG = "bloc.protocol.npc.backlog";

	/**
	 * Created eagerly, so the getters never return null, even before init.
	 */
	private BisMonitor bisMonitor = new BisMonitor();
	private Protocol protocol = new Protocol();
	private Options options = new Options();

	public void init(Configuration conf) {
		protocol.init(conf);
		options.init(conf);
		bisMonitor.init(conf);
	}

	public BisMonitor getBisMonitor() {
		return bisMonitor;
	}

	public Protocol getProtocol() {
		return protocol;
	}

	public Options getOptions() {
		return options;
	}

	/**
	 * Nests each holder's own bracketed text, giving
	 * {protocol={address=...},options={...},bisMonitor={...}}.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		builder.append("protocol=").append(getProtocol()).append(",");
		builder.append("options=").append(getOptions()).append(",");
		builder.append("bisMonitor=").append(getBisMonitor());
		builder.append("}");
		return builder.toString();
	}

	public class BisMonitor {

		private boolean enable = false;
		private String bisUri = "";

		public void init(Configuration conf) {
			// The current field value is the fallback, so a second init call starts from whatever
			// the first call loaded.
			setEnable(conf.getBoolean(BIS_ENABLE, enable));
			setBisUri(conf.get(BIS_URI, bisUri));
		}

		public boolean isEnable() {
			return enable;
		}

		public void setEnable(boolean enable) {
			this.enable = enable;
		}

		public String getBisUri() {
			return bisUri;
		}

		public void setBisUri(String bisUri) {
			this.bisUri = bisUri;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("{");
			builder.append("enable=").append(isEnable()).append(",");
			builder.append("bisMonitor=").append(getBisUri());
			builder.append("}");
			return builder.toString();
		}

	}

	/**
	 * Thread-pool sizes, idle timeout and listen backlog; toString lists only the three pool
	 * values.
	 */
	public class Options {

		// pool config
		private int maxThreads = 256;
		/**
		 * Defaults are 256 maximum and 32 minimum threads, an idle timeout of 60 * 1000L = 60000,
		 * and a backlog of 50.
		 */
		private int minThreads = 32;
		private long idleTimeout = 60 * 1000L;
		private int backlog = 50;

		public void init(Configuration conf) {
			// pool config
			setMaxThreads(conf.getInt(POOL_MAX, maxThreads));
			setMinThreads(conf.getInt(POOL_MIN, minThreads));
			setIdleTimeout(conf.getLong(POOL_WAIT, idleTimeout));

			setBacklog(conf.getInt(BACKLOG, backlog));
		}

		public int getMaxThreads() {
			return maxThreads;
		}

		public void setMaxThreads(int maxThreads) {
			this.maxThreads = maxThreads;
		}

		public int getMinThreads() {
			return minThreads;
		}

		public void setMinThreads(int minThreads) {
			this.minThreads = minThreads;
		}

		public long getIdleTimeout() {
			return idleTimeout;
		}

		public void setIdleTimeout(long idleTimeout) {
			this.idleTimeout = idleTimeout;
		}

		public int getBacklog() {
			return backlog;
		}

		public void setBacklog(int backlog) {
			this.backlog = backlog;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("{");
			builder.append("maxThreads=").append(getMaxThreads()).append(",");
			builder.append("minThreads=").append(getMinThreads()).append(",");
			builder.append("idleTimeout=").append(getIdleTimeout());
			builder.append("}");
			return builder.toString();
		}
	}

	public class Protocol {

		/**
		 * The fallback passed for the address is null, so nothing in this class supplies a default
		 * address.
		 */
		private String address = null;
		private boolean uraExtend = true;
		private boolean stacktraceOn = true;

		public void init(Configuration conf) {
			setAddress(conf.get(ADDRESS, address));
			setUraExtend(conf.getBoolean(URA_EXTEND, uraExtend));
			setStacktraceOn(conf.getBoolean(STACKTRACE_ON_EXCEPTION, stacktraceOn));
		}

		public boolean isUraExtend() {
			return uraExtend;
		}

		/**
		 * Private, so after construction only init can change this flag.
		 */
		private void setUraExtend(boolean uraExtend) {
			this.uraExtend = uraExtend;
		}

		public boolean isStacktraceOn() {
			return stacktraceOn;
		}

		public void setStacktraceOn(boolean stacktraceOn) {
			this.stacktraceOn = stacktraceOn;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("{");
			builder.append("address=").append(getAddress());
			builder.append("}");
			return builder.toString();
		}
	}
}
