/*
 * Stand-in for the box directory server (a test double, not part of the product). It listens on a
 * loopback port and speaks the NBFP framing that lucy-npc's LightWeightNbfpConnector uses: a frame
 * is the "NBFP" signature, a 2-byte version, a 16-bit option flag word, the optional fields that
 * the flags announce, then a Hessian body. It keeps the hosts it is told with add(...), and answers
 * a "lookup(loadHost, ...)" call from them with [0, [[hostName, ipAddress, [[port, portType], ...]],
 * ...]], the reply DirectoryServiceAddressCache's lookup parses; an unknown load host gets an empty
 * host list. Any other call is answered with a Hessian fault.
 */
package com.nhncorp.lucy.stubs.npc;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BoxDirectoryServerStub implements Runnable {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int NAMESPACE = 0x8000, CHARSET = 0x4000, BODY_SIZE = 0x2000, CHECKSUM = 0x1000,
            TRANSACTION_ID = 0x0800;

    /** Host entries by load host; each is [hostName, ipAddress, [[port, portType], ...]]. */
    private final Map<String, List<Object>> hosts = new ConcurrentHashMap<String, List<Object>>();
    private final List<String> lookups = new CopyOnWriteArrayList<String>();
    private final ServerSocket server;
    private volatile boolean withHostList;

    /** Listens on 127.0.0.1 at a free port; see getPort(). */
    public BoxDirectoryServerStub() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this, "box-directory-stub");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Adds one port of a host to a load host's entry. */
    @SuppressWarnings("unchecked")
    public void add(String loadHost, String hostName, String ipAddress, int port, int portType) {
        List<Object> entries = hosts.computeIfAbsent(loadHost, k -> new CopyOnWriteArrayList<Object>());
        for (Object each : entries) {
            List<?> entry = (List<?>) each;
            if (entry.get(0).equals(hostName) && entry.get(1).equals(ipAddress)) {
                ((List<Object>) entry.get(2)).add(Arrays.asList(port, portType));
                return;
            }
        }
        List<Object> ports = new CopyOnWriteArrayList<Object>();
        ports.add(Arrays.asList(port, portType));
        entries.add(Arrays.<Object>asList(hostName, ipAddress, ports));
    }

    /** Adds a third reply element, the host list [[hostName, ipAddress], ...], to later replies. */
    public void setWithHostList(boolean withHostList) {
        this.withHostList = withHostList;
    }

    /** The load hosts looked up so far, in order. */
    public List<String> getLookups() {
        return lookups;
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread thread = new Thread(() -> serve(socket), "box-directory-stub-conn");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] signature = new byte[4];
                in.readFully(signature);
                if (!"NBFP".equals(new String(signature, UTF8))) {
                    return;
                }
                in.readUnsignedShort(); // version
                int flags = in.readUnsignedShort();
                Charset charset = UTF8;
                int transactionId = 0;
                if ((flags & NAMESPACE) != 0) {
                    in.skipBytes(in.readUnsignedByte());
                }
                if ((flags & CHARSET) != 0) {
                    charset = toCharset(in.readUnsignedShort());
                }
                if ((flags & BODY_SIZE) != 0) {
                    in.readInt();
                }
                if ((flags & CHECKSUM) != 0) {
                    in.skipBytes(160);
                }
                if ((flags & TRANSACTION_ID) != 0) {
                    transactionId = in.readInt();
                }
                HessianIn call = new HessianIn(in, charset);
                String method = call.readCallStart();
                List<Object> params = new ArrayList<Object>();
                while (!call.atEnd()) {
                    params.add(call.readValue());
                }
                call.expect('z');
                out.write(frame(transactionId, answer(method, params)));
                out.flush();
            }
        } catch (IOException e) {
            // connection closed by the client
        }
    }

    private byte[] answer(String method, List<Object> params) throws IOException {
        HessianOut reply = new HessianOut();
        reply.out.write('r');
        reply.out.writeShort(0x0100);
        if ("lookup".equals(method) && !params.isEmpty() && params.get(0) instanceof String) {
            String loadHost = (String) params.get(0);
            lookups.add(loadHost);
            List<Object> entries = hosts.get(loadHost);
            List<Object> value = new ArrayList<Object>(Arrays.<Object>asList(0, entries == null ? new ArrayList<Object>() : entries));
            if (withHostList) {
                List<Object> hostList = new ArrayList<Object>();
                for (Object each : (List<?>) value.get(1)) {
                    hostList.add(((List<?>) each).subList(0, 2));
                }
                value.add(hostList);
            }
            reply.write(value);
        } else {
            reply.out.write('f');
            for (Object each : Arrays.<Object>asList("code", 404, "message", "unknown call " + method, "detail", null)) {
                reply.write(each);
            }
        }
        reply.out.write('z');
        return reply.bytes.toByteArray();
    }

    private static byte[] frame(int transactionId, byte[] body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write("NBFP".getBytes(UTF8));
        out.writeShort(0x0100);
        out.writeShort(CHARSET | TRANSACTION_ID);
        out.writeShort(1200);
        out.writeInt(transactionId);
        out.write(body);
        return bytes.toByteArray();
    }

    private static Charset toCharset(int codePage) {
        return codePage == 1252 ? Charset.forName("US-ASCII") : UTF8;
    }

    /** Reads the Hessian values a lookup call carries: null, booleans, ints and strings. */
    private static final class HessianIn {
        private final DataInputStream in;
        private final Charset charset;
        private int next = -1;

        HessianIn(DataInputStream in, Charset charset) {
            this.in = in;
            this.charset = charset;
        }

        String readCallStart() throws IOException {
            expect('c');
            in.readUnsignedShort();
            expect('m');
            byte[] name = new byte[in.readUnsignedShort()];
            in.readFully(name);
            return new String(name, charset);
        }

        boolean atEnd() throws IOException {
            return peek() == 'z';
        }

        Object readValue() throws IOException {
            int tag = take();
            switch (tag) {
            case 'N':
                return null;
            case 'T':
                return Boolean.TRUE;
            case 'F':
                return Boolean.FALSE;
            case 'I':
                return in.readInt();
            case 's':
            case 'S':
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                while (true) {
                    // The length before each chunk is read as a byte count; Hessian 1.0 counts
                    // characters, so the two agree only for ASCII text.
                    byte[] chunk = new byte[in.readUnsignedShort()];
                    in.readFully(chunk);
                    text.write(chunk);
                    if (tag == 'S') {
                        return new String(text.toByteArray(), charset);
                    }
                    tag = take();
                }
            // Only null, booleans, ints and strings are read here, whereas a full Hessian reader
            // also decodes longs, doubles, dates, lists and maps; any other tag throws and ends
            // the connection.
            default:
                throw new IOException("unsupported Hessian tag " + (char) tag);
            }
        }

        private void expect(char tag) throws IOException {
            if (take() != tag) {
                throw new IOException("expected Hessian tag " + tag);
            }
        }

        private int peek() throws IOException {
            if (next == -1) {
                next = in.readUnsignedByte();
            }
            return next;
        }

        private int take() throws IOException {
            int tag = peek();
            next = -1;
            return tag;
        }
    }

    /** Writes Hessian lists, ints and strings. */
    private static final class HessianOut {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        void write(Object value) throws IOException {
            if (value == null) {
                out.write('N');
            } else if (value instanceof Integer) {
                out.write('I');
                out.writeInt((Integer) value);
            } else if (value instanceof String) {
                byte[] text = ((String) value).getBytes(UTF8);
                out.write('S');
                // The length written counts UTF-8 bytes, whereas Hessian 1.0 counts characters.
                out.writeShort(text.length);
                out.write(text);
            } else {
                // Any other value is cast to List and written as an untyped list, where a Hessian
                // writer would also encode booleans, longs and maps.
                out.write('V');
                for (Object each : (List<?>) value) {
                    write(each);
                }
                out.write('z');
            }
        }
    }
}
