package com.nhncorp.lucy.npc.acceptor;

import com.nhncorp.lucy.npc.config.Config;

import external.org.apache.mina.common.IoFilter;
import external.org.apache.mina.common.IoHandlerAdapter;
import external.org.apache.mina.filter.codec.ProtocolCodecFactory;
import external.org.apache.mina.filter.codec.ProtocolCodecFilter;
import external.org.apache.mina.transport.socket.nio.NioSocketAcceptor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * NPC server socket. Filters are added by name and run in the order added; the last filter handles
 * the received calls and writes the replies, so the acceptor's own handler does nothing.
 * <p>
 * Use: addFilter(...), build(address, backlog), start(), and shutdown() at the end.
 * </p>
 */
public class NpcHessianAcceptor {

    private final Map<String, IoFilter> filters = new LinkedHashMap<String, IoFilter>();

    private NioSocketAcceptor acceptor;

    private InetSocketAddress address;

    public NpcHessianAcceptor() {
    }

    /**
     * Adds a filter made from a class with a public no-arg constructor. A ProtocolCodecFactory is
     * wrapped in a ProtocolCodecFilter; an IoFilter is added as it is.
     */
    public void addFilter(String name, String className) throws Exception {
        Object instance = Class.forName(className).newInstance();
        if (instance instanceof ProtocolCodecFactory) {
            addFilter(name, new ProtocolCodecFilter((ProtocolCodecFactory) instance));
        } else if (instance instanceof IoFilter) {
            addFilter(name, (IoFilter) instance);
        } else {
            throw new IllegalArgumentException(className + " is neither an IoFilter nor a ProtocolCodecFactory.");
        }
    }

    public void addFilter(String name, IoFilter filter) {
        filters.put(name, filter);
    }

    /**
     * Makes the socket acceptor with the filters added so far. The number of I/O processors comes
     * from the acceptorPoolSize setting.
     */
    public void build(InetSocketAddress address, int backlog) {
        this.address = address;

        acceptor = new NioSocketAcceptor(Config.getInstance().getAcceptorPoolSize());
        acceptor.setReuseAddress(true);
        acceptor.setBacklog(backlog);
        acceptor.setDefaultLocalAddress(address);

        for (Map.Entry<String, IoFilter> filter : filters.entrySet()) {
            acceptor.getFilterChain().addLast(filter.getKey(), filter.getValue());
        }
        acceptor.setHandler(new IoHandlerAdapter());
    }

    /**
     * Binds the address given to build.
     */
    public void start() throws IOException {
        acceptor.bind();
    }

    /**
     * Unbinds, closing the connections, and releases the I/O threads.
     */
    public void shutdown() {
        acceptor.unbind();
        acceptor.dispose();
    }

    /**
     * Names the bound address once started, else the address given to build.
     */
    @Override
    public String toString() {
        InetSocketAddress bound = acceptor == null ? null : acceptor.getLocalAddress();
        return "NpcHessianAcceptor(" + (bound != null ? bound : address) + ")";
    }
}
