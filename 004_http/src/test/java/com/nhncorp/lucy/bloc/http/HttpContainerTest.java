/*
 * Runs end-to-end checks of a StandaloneContainer that serves HTTP. Class setup compiles the
 * sample Calc source into a one-module repository in a temporary folder. It also copies System.err
 * into an in-memory buffer so that log output can be searched. Each test writes a settings file
 * through start or startHttp, which pick a free loopback port and put it in place of ${port}. The
 * test then sends requests with call, read or a raw socket and compares the reply as one "status
 * content-type body" string. The After hook stops any container a test left running and clears the
 * result-form property, so no port, MBean or setting carries over into the next test.
 */
package com.nhncorp.lucy.bloc.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nhncorp.lucy.bloc.annotation.Resource;
import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.StandaloneContainer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the StandaloneContainer with the HTTP protocol over a module repository laid out from the
 * sample module, on a free loopback port, and talks to it over HTTP.
 */
public class HttpContainerTest {
    /**
     * Holds the repository, the copied source, every settings file and the keystore; JUnit deletes
     * it after the last test of the class.
     */
    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    /**
     * The System.err in place before setup; the copying stream forwards every byte to it, and
     * restoreErr puts it back.
     */
    private static final PrintStream ERR = System.err;
    /**
     * Every byte written to System.err after setup; writers and waitForLog both synchronize on it,
     * because container threads write log lines while the test thread reads.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    /**
     * Root of the module repository, built once and shared by every container the tests start.
     */
    private static Path repository;

    /**
     * Assigned only after start returns, so a container whose start threw is never stopped by the
     * After hook.
     */
    private StandaloneContainer container;
    /**
     * Loopback port of the current test, read by call and the raw-socket and HTTPS tests.
     */
    private int port;

    @BeforeClass
    public static void layOutRepository() throws Exception {
        repository = TMP.newFolder("repository").toPath();
        // One module directory holding a classes directory for the compiled Calc and an empty lib
        // directory.
        Path module = repository.resolve("calc-1.0");
        Path classes = Files.createDirectories(module.resolve("classes"));
        Files.createDirectories(module.resolve("lib"));

        // Calc is compiled here from a resource rather than taken from the test class path, so the
        // container finds it only through the repository.
        Path source = TMP.newFolder("src").toPath().resolve("Calc.java");
        try (InputStream in = HttpContainerTest.class.getResourceAsStream("/sample/Calc.java")) {
            Files.copy(in, source);
        }
        // The jar or directory that holds the annotation classes, found from Resource's code
        // source and used as the compile class path.
        String api = Paths.get(Resource.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        // Builds Java 8 class files with debug info straight into the module's classes directory;
        // any nonzero result fails setup for the whole class.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "--release", "8", "-g", "-d", classes.toString(), "-cp", api, source.toString()));

        // slf4j-simple writes to whatever System.err is at the time, so the logs can be read back.
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                // Each byte goes to the real stream and, under the LOG lock, to the buffer; the
                // PrintStream is built with autoflush on.
                ERR.write(b);
                synchronized (LOG) {
                    LOG.write(b);
                }
            }
        }, true));
    }

    @AfterClass
    public static void restoreErr() {
        // Puts the original stream back so later test classes in the same JVM do not write into
        // the buffer.
        System.setErr(ERR);
    }

    @After
    public void stop() {
        if (container != null) {
            container.stop();
        }
        // Clears the property set by serviceJsonFormFromSystemPropertyOverridesFile; if it stayed
        // set, it would change the reply form of every later test.
        System.clearProperty(HttpConfiguration.RESULT_FORM);
    }

    private void start(String... settings) throws IOException {
        // Binding port 0 on loopback and closing the socket right away yields a port number that
        // the container then binds itself.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        StringBuilder file = new StringBuilder();
        for (String setting : settings) {
            file.append(setting.replace("${port}", String.valueOf(port))).append('\n');
        }
        Path conf = TMP.newFile().toPath();
        Files.write(conf, file.toString().getBytes(StandardCharsets.UTF_8));

        StandaloneContainer started = new StandaloneContainer(conf.toString(), repository);
        started.start();
        // Set only once start has succeeded; see the container field.
        container = started;
    }

    private void startHttp(String... settings) throws IOException {
        String[] all = new String[settings.length + 1];
        // The HTTP address setting always goes first so the container listens on the chosen
        // loopback port; any extra settings follow in the given order.
        all[0] = HttpConfiguration.ADDRESS + "=127.0.0.1:${port}";
        System.arraycopy(settings, 0, all, 1, settings.length);
        start(all);
    }

    /** Returns "status content-type body". */
    private String call(String method, String path, String contentType, String body) throws IOException {
        // Always targets the loopback address and the current port; path carries any query string.
        return read((HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection(),
                method, contentType, body);
    }

    /**
     * Shared by call and the HTTPS test so both produce the same reply string.
     */
    private static String read(HttpURLConnection con, String method, String contentType, String body)
            throws IOException {
        con.setRequestMethod(method);
        if (contentType != null) {
            con.setRequestProperty("Content-Type", contentType);
        }
        // Output is turned on only when there is a body, so a GET with a null body sends none.
        if (body != null) {
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request; a status of 400 or more has its body on the error
        // stream, which may be null, and then the body part stays empty.
        int status = con.getResponseCode();
        InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, n);
        }
        // For example status 200, type application/json;charset=UTF-8 and body "x1" give 200
        // application/json;charset=UTF-8 "x1"; a missing content type shows as null.
        return status + " " + con.getContentType() + " " + new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String waitForLog(String text) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, about five seconds, because the lines come from
        // other threads; the whole log is returned so the caller can look for more text in it.
        for (int i = 0; i < 100; i++) {
            synchronized (LOG) {
                String log = new String(LOG.toByteArray(), StandardCharsets.UTF_8);
                if (log.contains(text)) {
                    return log;
                }
            }
            Thread.sleep(50);
        }
        fail("not logged: " + text);
        // Never reached after fail; present only so the method compiles.
        return null;
    }

    @Test
    public void getWithQueryStringGivesJsonResult() throws Exception {
        startHttp();
        // join(1, "x") returns b + a, so the JSON result is the string x1.
        assertEquals("200 application/json;charset=UTF-8 \"x1\"", call("GET", "/calc/calc/join?a=1&b=x", null, null));
    }

    @Test
    public void postJsonAndForm() throws Exception {
        startHttp();
        // The same arguments arrive three ways: as JSON values separated by a space in parameter
        // order, as a JSON object keyed by parameter name, and as a URL-encoded form.
        assertEquals("200 application/json;charset=UTF-8 \"x1\"",
                call("POST", "/calc/calc/join", "application/json", "1 \"x\""));
        assertEquals("200 application/json;charset=UTF-8 \"x1\"",
                call("POST", "/calc/calc/join", "application/json", "{\"a\": 1, \"b\": \"x\"}"));
        assertEquals("200 application/json;charset=UTF-8 \"x1\"",
                call("POST", "/calc/calc/join", "application/x-www-form-urlencoded", "a=1&b=x"));
    }

    @Test
    public void postParameterBody() throws Exception {
        startHttp();
        // The application/parameter body uses the same name=value pairs as a form.
        assertEquals("200 application/json;charset=UTF-8 \"x1\"",
                call("POST", "/calc/calc/join", "application/parameter", "a=1&b=x"));
    }

    @Test
    public void moduleClassWithALambda() throws Exception {
        startHttp();
        // twice(3) doubles through a lambda to give 6, so the container must load and run a class
        // that uses invokedynamic.
        assertEquals("200 application/json;charset=UTF-8 6", call("GET", "/calc/calc/twice?a=3", null, null));
    }

    @Test
    public void expansionTypesSurviveTheRoundTrip() throws Exception {
        startHttp();
        // Each element is an expansion object in the shape the Date, byte[], BigInteger and
        // BigDecimal serializers write; echo returns its four arguments as a list, so the reply
        // must be this same array.
        String values = "[{\"json.expansion@key\":\"json.date\",\"json.expansion@value\":\"1000\"},"
                + "{\"json.expansion@key\":\"json.binary\",\"json.expansion@value\":\"AAEC\"},"
                + "{\"json.expansion@key\":\"json.biginteger\",\"json.expansion@value\":\"123456789012345678901234567890\"},"
                + "{\"json.expansion@key\":\"json.bigdecimal\",\"json.expansion@value\":\"1.50\"}]";
        // Drops the outer brackets and joins the objects with a space, turning the array into four
        // positional arguments.
        String positional = values.substring(1, values.length() - 1).replace("},{", "} {");
        assertEquals("200 application/json;charset=UTF-8 " + values,
                call("POST", "/calc/calc/echo", "application/json", positional));
    }

    @Test
    public void unknownProcedureAndUnsupportedContentTypeGiveFaults() throws Exception {
        startHttp();
        String notFound = call("GET", "/calc/calc/nothing", null, null);
        // An unknown procedure gives status 404 with code 103 in a JSON body.
        assertTrue(notFound, notFound.startsWith("404 application/json;charset=UTF-8 {"));
        assertTrue(notFound, notFound.contains("\"code\":103"));

        String unsupported = call("POST", "/calc/calc/join", "text/plain", "a=1&b=x");
        // A text/plain body on POST gives status 402 with code 104.
        assertTrue(unsupported, unsupported.startsWith("402 application/json;charset=UTF-8 {"));
        assertTrue(unsupported, unsupported.contains("\"code\":104"));
    }

    @Test
    public void uriThatJavaRejectsGetsPlainTextReply() throws Exception {
        startHttp();
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // %zz is not a valid percent escape; the raw socket shows the status line and headers,
            // and the read loop ends only when the server closes the connection.
            socket.getOutputStream().write("GET /calc/%zz HTTP/1.1\r\nHost: x\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = socket.getInputStream().read(buffer)) != -1;) {
                reply.write(buffer, 0, n);
            }
            String text = new String(reply.toByteArray(), StandardCharsets.UTF_8);
            assertTrue(text, text.startsWith("HTTP/1.1 402 "));
            assertTrue(text, text.contains("Content-Type: text/plain; charset=utf-8"));
            assertTrue(text, text.contains("java.net.URISyntaxException"));
        }
    }

    @Test
    public void plainTextErrorsLeaveOutTheStackTraceByDefault() throws Exception {
        startHttp();
        String badUri = call("GET", "/calc/%zz", null, null);
        assertTrue(badUri, badUri.contains(" text/plain; charset=utf-8 java.net.URISyntaxException: "));
        // No line starting with a tab and "at " means no stack trace was written into the reply.
        assertFalse(badUri, badUri.contains("\tat "));

        // Calc.stream returns an InputStream, which the JSON writer cannot serialize, so the
        // failure is reported as plain text with status 500.
        String unwritable = call("GET", "/calc/calc/stream", null, null);
        assertTrue(unwritable, unwritable.startsWith("500 text/plain; charset=utf-8 "));
        assertFalse(unwritable, unwritable.contains("\tat "));
    }

    @Test
    public void serviceJsonFormFromSystemPropertyOverridesFile() throws Exception {
        // Set before start, naming HTTPServiceJSON while the file names http; the wrapped message
        // reply shows that the property takes precedence.
        System.setProperty(HttpConfiguration.RESULT_FORM, "HTTPServiceJSON");
        startHttp(HttpConfiguration.RESULT_FORM + "=http");
        String ok = call("GET", "/calc/calc/join?a=1&b=x", null, null);
        assertTrue(ok, ok.startsWith("200 application/json;charset=UTF-8 {\"message\":{"));
        assertTrue(ok, ok.contains("\"@type\":\"response\""));
        assertTrue(ok, ok.contains("\"@version\":\"1.0\""));
        assertTrue(ok, ok.contains("\"result\":\"x1\""));

        String notFound = call("GET", "/calc/calc/nothing", null, null);
        assertTrue(notFound, notFound.startsWith("404 "));
        assertTrue(notFound, notFound.contains("\"error\":{"));
        // In this form the fault code is a string inside an error object rather than a number.
        assertTrue(notFound, notFound.contains("\"code\":\"404\""));
    }

    @Test
    public void ssl() throws Exception {
        Path store = TMP.getRoot().toPath().resolve("keystore.jks");
        String keyStore = store.toString();
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "bloc", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                "-storetype", "JKS", "-keystore", keyStore, "-storepass", "secret", "-keypass", "secret")
                .inheritIO().start();
        // A nonzero exit means no keystore was made, and the test stops here.
        assertEquals(0, process.waitFor());

        startHttp(HttpConfiguration.SSL_ENABLE + "=true", HttpConfiguration.SSL_KEY_STORE_PATH + "=" + keyStore,
                HttpConfiguration.SSL_KEYSTORE_PASSWORD + "=secret",
                HttpConfiguration.SSL_CERTIFICATE_PASSWORD + "=secret");

        // The same keystore, loaded as a trust store, lets the client trust the self-signed
        // certificate without changing JVM-wide defaults.
        KeyStore trusted = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(store)) {
            trusted.load(in, "secret".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);

        HttpsURLConnection con = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/calc/calc/join?a=1&b=x")
                .openConnection();
        // The socket factory applies to this one connection only.
        con.setSSLSocketFactory(ssl.getSocketFactory());
        assertEquals("200 application/json;charset=UTF-8 \"x1\"", read(con, "GET", null, null));
    }

    @Test
    public void healthCheck() throws Exception {
        startHttp();
        // The healthCheck path needs no module and answers the JSON string OK.
        assertEquals("200 application/json;charset=UTF-8 \"OK\"", call("GET", "/healthCheck", null, null));
    }

    @Test
    public void monitorLogsAndMBeans() throws Exception {
        // Turns on the access log, the fail log with its cause, and a status log every period that
        // also reports system figures.
        startHttp("bloc.log.access.enable=true", "bloc.log.fail.enable=true", "bloc.log.fail.failCause=true",
                "bloc.log.status.enable=true", "bloc.log.status.period=1", "bloc.log.status.include.system=true");

        call("GET", "/calc/calc/join?a=1&b=x", null, null);
        // fail throws an IllegalStateException with the message boom, which becomes a 500 reply.
        assertTrue(call("GET", "/calc/calc/fail?reason=boom", null, null).startsWith("500 "));
        waitForLog(" OK ");
        // The fail entry shows the failing path followed by a CAUSE line; the same log must also
        // hold the join entry, a 106 code and the message boom.
        String log = waitForLog("/calc/calc/fail\n    CAUSE: ");
        assertTrue(log.contains("/calc/calc/join"));
        assertTrue(log.contains("106 "));
        assertTrue(log.contains("boom"));
        // Waits for at least one periodic status report with its system part.
        waitForLog("[SYSTEM] CPU: ");

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // One pattern each for the container, the calc module, resource and join procedure, the
        // statistics and the HTTP handler; each must match at least one registered name.
        for (String pattern : new String[] {"bloc:type=container,*", "bloc:type=module,name=calc,*",
                "bloc:type=resource,name=calc,*", "bloc:type=procedure,name=join,*", "bloc:type=statistics,*",
                "bloc:type=handler,name=HTTP"}) {
            assertFalse(pattern, server.queryNames(new ObjectName(pattern), null).isEmpty());
        }
        // Stopped here and then nulled so the After hook does not stop it again; the handler MBean
        // must be unregistered once the container stops.
        container.stop();
        container = null;
        assertFalse(server.isRegistered(new ObjectName("bloc:type=handler,name=HTTP")));
    }

    @Test
    public void startFailsWithoutOrWithUnknownProtocol() throws Exception {
        try {
            // A file with no protocol setting must make start throw; start never assigns
            // container, so the After hook has nothing to stop.
            start("bloc.log.access.enable=true");
            fail();
        } catch (BlocException e) {
            assertEquals("No protocol is configured", e.getMessage());
        }
        try {
            // A protocol name that no provider supports fails with its name in the message.
            start("bloc.protocol.nothing.address=127.0.0.1:${port}");
            fail();
        } catch (BlocException e) {
            assertEquals("No protocol provider for: nothing", e.getMessage());
        }
    }
}
