/*
 * Gives typed access to the http protocol settings held in the raw Configuration. Each getter
 * reads its key on every call, and most supply a default. The thread-count getters also replace
 * out-of-range values, and the size limits feed the codec and aggregator set up in
 * HttpChannelInitializer.
 */
package com.nhncorp.lucy.bloc.http;

import com.nhncorp.lucy.bloc.core.conf.Configuration;

import io.netty.util.NetUtil;

import java.util.List;

/**
 * Configuration class for http protocol handler
 * 
 * 
 */
public class HttpConfiguration {

    /**
     * Every key shares the bloc.protocol.http prefix.
     */
    public static final String SSL_SESSION_TIMEOUT =
            "bloc.protocol.http.ssl.session.timeout";
    public static final String SSL_SESSION_CACHE_SIZE =
            "bloc.protocol.http.ssl.session.cacheSize";
    public static final String SSL_CERTIFICATE_PASSWORD =
            "bloc.protocol.http.ssl.certificate.password";
    public static final String SSL_KEYSTORE_PASSWORD =
            "bloc.protocol.http.ssl.keyStore.password";
    public static final String SSL_ENABLE = "bloc.protocol.http.ssl.enable";
    public static final String SSL_KEY_STORE_PATH =
            "bloc.protocol.http.ssl.keyStore.path";
    public static final String URI_ENCODING = "bloc.protocol.http.uriEncoding";
    public static final String TCP_NO_DELAY = "bloc.protocol.http.socket.tcpNoDelay";
    public static final String SO_LINGER = "bloc.protocol.http.socket.linger";
    public static final String BACKLOG = "bloc.protocol.http.socket.backlog";
    public static final String MAX_CONTENT_LENGTH =
            "bloc.protocol.http.maxContentLength";
    public static final String MAX_CHUNK_SIZE = "bloc.protocol.http.maxChunkSize";
    public static final String MAX_HEADER_SIZE = "bloc.protocol.http.maxHeaderSize";
    public static final String MAX_INITIAL_LINE_LENGTH =
            "bloc.protocol.http.maxInitialLineLength";
    public static final String USE_POOLED_BUFFER = "bloc.protocol.http.buffer.pooled";
    public static final String WORKER_THREAD = "bloc.protocol.http.thread.worker";
    public static final String SELECTOR_THREAD = "bloc.protocol.http.thread.selector";
    public static final String ACCEPTOR_THREAD = "bloc.protocol.http.thread.acceptor";
    public static final String ADDRESS = "bloc.protocol.http.address";
    public static final String RESULT_FORM = "bloc.protocol.http.resultForm";
    public static final String STACKTRACE_ON_EXCEPTION =
            "bloc.protocol.http.stackTraceOnException";

    /**
     * The only resultForm value that selects the service-JSON response writer; the comparison is
     * exact and case-sensitive.
     */
    private static final String HTTP_SERVICE_JSON = "HTTPServiceJSON";
    private static final String DEFAULT_RESULT_FORM = "http";
    private static final int DEFAULT_ACCEPTOR_THREAD = 1;
    /**
     * With 4 processors this gives 4 - 1 = 3 selector threads, and the worker default below gives
     * 4 * 8 = 32.
     */
    private static final int DEFAULT_SELECTOR_THREAD =
            Runtime.getRuntime().availableProcessors() - 1;
    private static final int DEFAULT_WORKER_THREAD =
            Runtime.getRuntime().availableProcessors() * 8;

    public final Configuration raw;

    public HttpConfiguration(Configuration raw) {
        this.raw = raw;
    }

    /**
     * An unset resultForm defaults to "http", which does not match, so HttpHandler picks the
     * normal writer factory.
     */
    public boolean isServiceJson() {
        return raw.get(RESULT_FORM, DEFAULT_RESULT_FORM).equals(HTTP_SERVICE_JSON);
    }

    /**
     * Off by default; HttpHandler passes it to NormalResponseWriterFactory.
     */
    public boolean isStacktraceOn() {
        return raw.getBoolean(STACKTRACE_ON_EXCEPTION, false);
    }

    public List<String> getAddresses() {
        return raw.getList(ADDRESS, ",");
    }

    public int getAcceptorThread() {
        int val = raw.getInt(ACCEPTOR_THREAD, DEFAULT_ACCEPTOR_THREAD);
        // Zero or negative values fall back to one acceptor thread.
        return val > 0 ? val : DEFAULT_ACCEPTOR_THREAD;
    }

    public int getSelectorThread() {
        int val = raw.getInt(SELECTOR_THREAD, DEFAULT_SELECTOR_THREAD);
        // Non-positive values fall back to the processor-based default.
        return val > 0 ? val : DEFAULT_SELECTOR_THREAD;
    }

    public int getWorkerThread() {
        int val = raw.getInt(WORKER_THREAD, DEFAULT_WORKER_THREAD);
        // Unlike the other thread counts, zero is kept here; only a negative value such as -1
        // becomes the default (32 on 4 processors).
        return val >= 0 ? val : DEFAULT_WORKER_THREAD;
    }

    public boolean usePooledBuffer() {
        return raw.getBoolean(USE_POOLED_BUFFER, true);
    }

    public int getMaxInitialLineLength() {
        return raw.getInt(MAX_INITIAL_LINE_LENGTH, 4096);
    }

    public int getMaxHeaderSize() {
        return raw.getInt(MAX_HEADER_SIZE, 8192);
    }

    public int getMaxChunkSize() {
        return raw.getInt(MAX_CHUNK_SIZE, 8192);
    }

    public int getMaxContentLength() {
        // 2 * 1024 * 1024 = 2,097,152 bytes, the aggregator's limit on a full request body.
        return raw.getInt(MAX_CONTENT_LENGTH, 2 * 1024 * 1024);
    }

    public int getBacklog() {
        // Defaults to the accept-queue limit Netty reads from the operating system.
        return raw.getInt(BACKLOG, NetUtil.SOMAXCONN);
    }

    public int getSoLinger() {
        // Defaults to -1, which Java socket options treat as linger disabled.
        return raw.getInt(SO_LINGER, -1);
    }

    public boolean isTcpNoDelay() {
        return raw.getBoolean(TCP_NO_DELAY, true);
    }

    public String getUriEncoding() {
        // Returned as a charset name string, not a Charset, so it is not checked here.
        return raw.get(URI_ENCODING, "UTF-8");
    }

    public boolean isSslEnabled() {
        return raw.getBoolean(SSL_ENABLE, false);
    }

    public String getKeyStorePath() {
        // The key store path and both passwords have no default here.
        return raw.get(SSL_KEY_STORE_PATH);
    }

    public String getKeyStorePassword() {
        return raw.get(SSL_KEYSTORE_PASSWORD);
    }

    public String getCertificatePassword() {
        return raw.get(SSL_CERTIFICATE_PASSWORD);
    }

    public int getSslSessionCacheSize() {
        return raw.getInt(SSL_SESSION_CACHE_SIZE, 1);
    }

    public int getSslSessionTimeout() {
        // Defaults to 60 * 60 = 3600; the session cache size above defaults to 1.
        return raw.getInt(SSL_SESSION_TIMEOUT, 60 * 60);
    }
}
