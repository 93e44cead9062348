/*
 * Builds one TLS SSLContext from a JKS key store when the initializer is constructed. Each
 * accepted socket channel then gets its own server-mode SSLEngine, wrapped in an SslHandler,
 * before the parent's pipeline setup runs. Key store path, passwords, session cache size and
 * session timeout all come from HttpConfiguration. Any checked key or I/O failure aborts
 * construction with a BlocException.
 */
package com.nhncorp.lucy.bloc.http;

import com.nhncorp.lucy.bloc.core.BlocException;

import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.concurrent.EventExecutorGroup;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SslChannelInitializer extends HttpChannelInitializer {

    private final SSLContext ctx;

    public SslChannelInitializer(HttpConfiguration config,
                                 NettyInboundHandler handler,
                                 EventExecutorGroup workerGroup) {
        super(config, handler, workerGroup);

        try {
            // Checked security and I/O failures are rethrown unchecked, so a bad key store stops
            // the initializer from being built rather than failing on the first connection.
            ctx = createSslContext(config);
        } catch (GeneralSecurityException | IOException e) {
            throw new BlocException("Fail to create SSLContext instance", e);
        }
    }

    private SSLContext createSslContext(HttpConfiguration config) throws GeneralSecurityException, IOException {
        String keyStorePath = config.getKeyStorePath();
        if (keyStorePath == null) {
            throw new BlocException("bloc.protocol.http.ssl.keyStore.path is not set");
        }
        Path path = Paths.get(keyStorePath);

        String keyStorePassword = config.getKeyStorePassword();
        // A null password is passed through as null, in which case KeyStore.load reads the store
        // without checking its integrity.
        char[] pw = (keyStorePassword == null) ? null : keyStorePassword.toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(path)) {
            ks.load(in, pw);
        }

        String certificatePassword = config.getCertificatePassword();
        char[] cpw = (certificatePassword == null) ? null : certificatePassword.toCharArray();
        // The certificate password unlocks the private key entries and is kept separate from the
        // store password.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, cpw);

        SSLContext ctx = SSLContext.getInstance("TLS");
        // Only key managers are supplied; the null trust managers and random source make the
        // provider use its defaults.
        ctx.init(kmf.getKeyManagers(), null, null);
        // Both settings apply to the server session cache shared by every engine this context
        // creates. In JSSE, zero means no limit, and the timeout is in seconds.
        ctx.getServerSessionContext().setSessionCacheSize(config.getSslSessionCacheSize());
        ctx.getServerSessionContext().setSessionTimeout(config.getSslSessionTimeout());

        return ctx;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        // A new engine is made for each channel, since an SSLEngine holds the state of a single
        // TLS connection.
        SSLEngine engine = ctx.createSSLEngine();
        engine.setUseClientMode(false);
        // Added before the parent initializer runs, so any handler it appends with addLast
        // receives decrypted data.
        ch.pipeline().addLast("ssl", new SslHandler(engine));

        super.initChannel(ch);
    }

    private static final TrustManager[] TRUST_MANAGERS = new X509TrustManager[] { new X509TrustManager() {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    } };
}
