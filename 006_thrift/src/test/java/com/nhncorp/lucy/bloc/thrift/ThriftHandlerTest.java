/*
 * Each test reaches the one container started in startContainer, which holds it and the two ports
 * in static fields until stopContainer. Thrift tests go through call, which opens a fresh
 * connection, writes a CALL message whose argument fields come from an Args callback, and reads
 * the reply struct into a map keyed by field id, where id 0 is the success value and parameters
 * use negative ids. The other tests check the IDL served over HTTP, the JMX bean, a generated args
 * struct built outside the server, and that a handler whose start fails gives its port back.
 */
package com.nhncorp.lucy.bloc.thrift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.conf.Configuration;
import com.nhncorp.lucy.bloc.core.module.ModuleInfo;
import com.nhncorp.lucy.bloc.core.module.ProcedureInfo;
import com.nhncorp.lucy.bloc.core.module.ResourceInfo;
import com.nhncorp.lucy.bloc.core.test.TestContainer;
import com.nhncorp.lucy.bloc.thrift.factory.ProcessFunctionFactory;
import com.nhncorp.lucy.bloc.thrift.sample.Calc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts a container with the sample module and thrift on a free loopback port, and calls it with a
 * plain libthrift client (framed transport, binary protocol).
 */
public class ThriftHandlerTest {
    private static final String MODULE_PACKAGE = "com.nhncorp.lucy.bloc.thrift.sample";

    private static TestContainer container;
    private static int thriftPort;
    private static int webPort;

    @BeforeClass
    public static void startContainer() throws Exception {
        // freePort closes its probe socket before returning, so each port is only known to be free
        // at that moment.
        thriftPort = freePort();
        webPort = freePort();
        Configuration conf = new Configuration();
        // Configuration.set takes a single "key=value" string.
        conf.set(ThriftConfiguration.PORT + "=" + thriftPort);
        conf.set(ThriftConfiguration.SELECTOR_THREAD + "=1");
        // One selector and four workers, the pair handlerIsRegisteredAsJmxBean reads back as
        // "1/4".
        conf.set(ThriftConfiguration.WORKER_THREAD + "=4");
        conf.set("bloc.web.enable=true");
        conf.set("bloc.web.port=" + webPort);
        // Needed for webServerGivesIdlNamingTheFunctions to get the IDL page.
        conf.set("bloc.web.idl.enable=true");
        TestContainer started = TestContainer.of(MODULE_PACKAGE, conf);
        started.start();
        // Assigned only after start returns, so if start throws, stopContainer finds null and
        // skips stop.
        container = started;
    }

    @AfterClass
    public static void stopContainer() {
        if (container != null) {
            container.stop();
        }
    }

    @Test
    public void valueParametersComeBackInSuccessField() throws Exception {
        // Ids -1 to -8 are the procedure's parameters in order.
        Map<Short, Object> result = call("sample_calc_values", new Args() {
            @Override
            public void write(TProtocol out) throws TException {
                field(out, -1, TType.I32).writeI32(7);
                field(out, -2, TType.I64).writeI64(8000000000L);
                field(out, -3, TType.DOUBLE).writeDouble(1.5);
                field(out, -4, TType.BOOL).writeBool(true);
                // A non-ASCII character checks that the string round-trips as UTF-8.
                field(out, -5, TType.STRING).writeString("h\u00e9llo");
                // Thrift binary values travel with the STRING wire type.
                field(out, -6, TType.STRING).writeBinary(ByteBuffer.wrap("AB".getBytes(StandardCharsets.UTF_8)));
                // No writeListEnd, writeMapEnd or writeFieldEnd is written; in TBinaryProtocol
                // these write nothing, so the bytes are the same.
                field(out, -7, TType.LIST).writeListBegin(new TList(TType.I32, 2));
                out.writeI32(1);
                out.writeI32(2);
                field(out, -8, TType.MAP).writeMapBegin(new TMap(TType.STRING, TType.I64, 1));
                out.writeString("k");
                out.writeI64(9);
            }
        });
        // The expected value is every argument rendered and joined with '|', in the order of the
        // field ids.
        assertEquals("7|8000000000|1.5|true|h\u00e9llo|AB|[1, 2]|{k=9}", result.get((short) 0));
    }

    @Test
    public void recordGoesBothWaysAndVoidAnswersEmptyResult() throws Exception {
        Map<Short, Object> result = call("sample_calc_move", new Args() {
            @Override
            public void write(TProtocol out) throws TException {
                // A nested struct is the first argument; inside it, -1 and -2 are its own fields,
                // label and x, and it is closed by its own field stop.
                field(out, -1, TType.STRUCT).writeStructBegin(new TStruct("Point"));
                field(out, -1, TType.STRING).writeString("p");
                field(out, -2, TType.I32).writeI32(3);
                out.writeFieldStop();
                out.writeStructEnd();
                // dx = 4, so the returned point should have x = 3 + 4 = 7 and the label "p!".
                field(out, -2, TType.I32).writeI32(4);
            }
        });
        // readStruct returns a nested struct as its own map of id to value, and I32 values as
        // Integer, so this map compares equal.
        Map<Short, Object> point = new HashMap<Short, Object>();
        point.put((short) -1, "p!");
        point.put((short) -2, 7);
        assertEquals(point, result.get((short) 0));

        // A void procedure's reply struct has no fields, so the map is empty; Calc.touched can be
        // read here because the container runs in this JVM.
        result = call("sample_calc_touch", new Args() {
            @Override
            public void write(TProtocol out) throws TException {
                field(out, -1, TType.STRING).writeString("k1");
            }
        });
        assertTrue(result.isEmpty());
        assertEquals("k1", Calc.touched);
    }

    @Test
    public void unknownMethodAndFailingProcedureAnswerApplicationExceptions() throws Exception {
        try {
            // Null args still sends an empty args struct.
            call("sample_calc_nothing", null);
            fail("unknown method answered");
        } catch (TApplicationException e) {
            assertEquals(TApplicationException.UNKNOWN_METHOD, e.getType());
        }
        try {
            call("sample_calc_fail", new Args() {
                @Override
                public void write(TProtocol out) throws TException {
                    field(out, -1, TType.STRING).writeString("boom");
                }
            });
            fail("failing procedure answered");
        } catch (TApplicationException e) {
            assertEquals(TApplicationException.INTERNAL_ERROR, e.getType());
            // The message carries the thrown exception's class name and its message.
            assertTrue(e.getMessage(), e.getMessage().contains("IllegalStateException: boom"));
        }
        // the connection's next call is still served
        assertEquals("127.0.0.1", call("sample_calc_whoami", null).get((short) 0));
    }

    @Test
    public void webServerGivesIdlNamingTheFunctions() throws Exception {
        // The last path segment matches the last segment of MODULE_PACKAGE.
        URL url = new URL("http://127.0.0.1:" + webPort + "/idl/thrift/sample");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        assertEquals(200, connection.getResponseCode());
        String idl = read(connection.getInputStream());
        assertTrue(idl, idl.contains("service Services {"));
        assertTrue(idl, idl.contains("\tstring sample_calc_values(i32 i, i64 l, double d, bool b, string s, binary bin, "
                + "list<i32> list, map<string, i64> map);\n"));
        assertTrue(idl, idl.contains("\tvoid sample_calc_touch(string key);\n"));
        // The struct's generated name is not fixed, so it is captured here and reused to check the
        // move signature.
        Matcher point = Pattern.compile("struct (\\w+) \\{ \tstring label; \ti32 x; }").matcher(idl);
        assertTrue(idl, point.find());
        assertTrue(idl, idl.contains("\t" + point.group(1) + " sample_calc_move(" + point.group(1) + " p, i32 dx);\n"));
    }

    @Test
    public void handlerIsRegisteredAsJmxBean() throws Exception {
        // The container registered its handler bean in this JVM's platform MBean server.
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("bloc:type=handler,name=THRIFT");
        assertEquals("THRIFT", server.getAttribute(name, "Protocol"));
        assertEquals("1/4", server.getAttribute(name, "ThreadInfo"));
        // The first address is built from the local host name and the thrift port, not from the
        // loopback address used for binding.
        assertEquals("thrift://" + InetAddress.getLocalHost().getHostName() + ":" + thriftPort,
                ((java.util.List<?>) server.getAttribute(name, "Addresses")).get(0));
    }

    /**
     * The generated struct's _Fields enum and its switch table: field-generic access must reach
     * the field whose id was asked for.
     */
    @Test
    public void generatedStructDispatchesByFieldEnum() throws Exception {
        // A separate ProcessFunctionFactory is built from the first module and fed every
        // procedure, so the args struct is not taken from the running handler.
        ModuleInfo module = container.getProcessor().getModules().iterator().next();
        ProcessFunctionFactory factory = new ProcessFunctionFactory(module.getModuleName(), module.getClassLoader(),
                container.getProcessor());
        for (ResourceInfo resource : module.getResourceInfos()) {
            for (ProcedureInfo procedure : resource.getProcedureInfos()) {
                factory.addProcedure(procedure);
            }
        }
        @SuppressWarnings("unchecked")
        TBase<?, TFieldIdEnum> args = (TBase<?, TFieldIdEnum>) factory.getProcessFunctionMap().get("sample_calc_move")
                .getEmptyArgsInstance();
        TFieldIdEnum dx = args.fieldForId(-2);
        assertEquals("dx", dx.getFieldName());
        assertEquals(-2, dx.getThriftFieldId());
        assertEquals("p", args.fieldForId(-1).getFieldName());
        // An id with no field gives null.
        assertNull(args.fieldForId(5));

        assertTrue(!args.isSet(dx));
        args.setFieldValue(dx, 4);
        assertTrue(args.isSet(dx));
        assertEquals(4, args.getFieldValue(dx));
        assertTrue(!args.isSet(args.fieldForId(-1)));
        // Setting null clears the field, so isSet turns false again.
        args.setFieldValue(dx, null);
        assertTrue(!args.isSet(dx));
    }

    @Test
    public void handlerThatCannotRegisterItsBeanFreesItsPort() throws Exception {
        int port = freePort();
        // Starting this handler tries to register a bean under the name the container's handler
        // already holds.
        ThriftHandler second = new ThriftHandler((in, out) -> true, port, 1, 1, null);
        try {
            second.start();
            fail("a second handler registered under the container's bean name");
        } catch (BlocException e) {
            assertEquals("Fail to register mbean", e.getMessage());
        }
        // Binding the port again succeeds only if the failed start closed its listening socket;
        // otherwise this throws and the test fails.
        new ServerSocket(port).close();
    }

    /**
     * Writes the argument fields; call adds the struct header before and the field stop after.
     */
    private interface Args {
        void write(TProtocol out) throws TException;
    }

    /**
     * Field names are not sent by the binary protocol, so an empty name is enough; returning out
     * lets the caller chain the value write.
     */
    private static TProtocol field(TProtocol out, int id, byte type) throws TException {
        out.writeFieldBegin(new TField("", type, (short) id));
        return out;
    }

    /**
     * Sends one call and reads the result struct as field id to value. An exception reply is thrown
     * as the TApplicationException it carries.
     */
    private static Map<Short, Object> call(String method, Args args) throws TException {
        // A new socket per call with a 10000 ms timeout; framing must match the server's
        // transport.
        TTransport transport = new TFramedTransport(new TSocket("127.0.0.1", thriftPort, 10000));
        transport.open();
        try {
            TProtocol protocol = new TBinaryProtocol(transport);
            // The sequence id is always 1, and the reply's id is not checked.
            protocol.writeMessageBegin(new TMessage(method, TMessageType.CALL, 1));
            protocol.writeStructBegin(new TStruct("args"));
            if (args != null) {
                args.write(protocol);
            }
            protocol.writeFieldStop();
            protocol.writeStructEnd();
            protocol.writeMessageEnd();
            // The framed transport buffers the whole message and only sends the frame on flush.
            transport.flush();

            TMessage reply = protocol.readMessageBegin();
            assertEquals(method, reply.name);
            if (reply.type == TMessageType.EXCEPTION) {
                // The reply's message end is not read because the connection is closed right
                // after.
                throw TApplicationException.readFrom(protocol);
            }
            Map<Short, Object> result = readStruct(protocol);
            protocol.readMessageEnd();
            return result;
        } finally {
            transport.close();
        }
    }

    private static Map<Short, Object> readStruct(TProtocol in) throws TException {
        Map<Short, Object> fields = new HashMap<Short, Object>();
        in.readStructBegin();
        while (true) {
            TField field = in.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            Object value;
            // Only I32, STRING and STRUCT are decoded, enough for these replies; any other type is
            // skipped and stored as a marker string so a test sees which type came back.
            switch (field.type) {
            case TType.I32:
                value = in.readI32();
                break;
            case TType.STRING:
                value = in.readString();
                break;
            case TType.STRUCT:
                // Recurses for nested structs, which end at their own field stop.
                value = readStruct(in);
                break;
            default:
                TProtocolUtil.skip(in, field.type);
                value = "skipped type " + field.type;
            }
            fields.put(field.id, value);
            in.readFieldEnd();
        }
        in.readStructEnd();
        return fields;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int freePort() throws Exception {
        // Port 0 asks the OS for an unused port on loopback; try-with-resources closes it before
        // the number is used.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }
}
