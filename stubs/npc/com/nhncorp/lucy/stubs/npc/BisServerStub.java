/*
 * Stand-in for the BIS server (a test double, not part of the product). It is an NPC server on a
 * loopback port that answers the two calls the NPC handler's BISMonitor makes, and keeps what it is
 * told: "bis.register(portList, kind)" stores the port list and kind under a new host key and
 * returns that key; "bis.status(hostkey, status)" stores the last status of a registered key, and
 * answers a fault for a key it does not know (as after a restart), which makes the monitor
 * register again. Built on lucy-npc's NpcHessianAcceptor, like the handler itself.
 */
package com.nhncorp.lucy.stubs.npc;

import com.nhncorp.lucy.net.call.Call;
import com.nhncorp.lucy.net.call.DefaultFault;
import com.nhncorp.lucy.net.call.DefaultReturnValue;
import com.nhncorp.lucy.net.call.Reply;
import com.nhncorp.lucy.net.call.ReturnValue;
import com.nhncorp.lucy.npc.DefaultNpcMessage;
import com.nhncorp.lucy.npc.acceptor.NpcHessianAcceptor;

import external.org.apache.mina.common.IoFilterAdapter;
import external.org.apache.mina.common.IoSession;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BisServerStub extends IoFilterAdapter {

    /** A registration: the port list and kind a server sent, and its last reported status. */
    public static class Host {
        public final List<?> ports;
        public final String kind;
        public volatile String status;

        Host(List<?> ports, String kind) {
            this.ports = ports;
            this.kind = kind;
        }
    }

    private final Map<String, Host> hosts = new ConcurrentHashMap<String, Host>();
    private final AtomicInteger nextKey = new AtomicInteger();
    private final NpcHessianAcceptor acceptor = new NpcHessianAcceptor();

    /** Listens on 127.0.0.1 at the given port. */
    public BisServerStub(int port) throws Exception {
        acceptor.addFilter("npc", "com.nhncorp.lucy.npc.NpcProtocolCodecFactory");
        acceptor.addFilter("hessian", "com.nhncorp.lucy.hessian.HessianCodecFilter");
        acceptor.addFilter("bis", this);
        acceptor.build(new InetSocketAddress("127.0.0.1", port), 50);
        acceptor.start();
    }

    @Override
    public void messageReceived(NextFilter nextFilter, IoSession session, Object object) {
        DefaultNpcMessage message = (DefaultNpcMessage) object;
        message.setPayload(answer((Call) message.getPayload()));
        session.write(message);
    }

    @Override
    public void exceptionCaught(NextFilter nextFilter, IoSession session, Throwable cause) {
        // A monitor closes its connection after each call; a reset is no error here.
        session.close();
    }

    private Reply answer(Call call) {
        List<Object> params = call.getParameters();
        if (!"bis".equals(call.getObjectName())) {
            return new DefaultFault("404", "unknown object " + call.getObjectName(), null);
        }
        if ("register".equals(call.getMethodName()) && params.size() == 2) {
            String hostkey = "host-" + nextKey.incrementAndGet();
            hosts.put(hostkey, new Host((List<?>) params.get(0), (String) params.get(1)));
            return new DefaultReturnValue(hostkey);
        }
        if ("status".equals(call.getMethodName()) && params.size() == 2) {
            Host host = hosts.get(params.get(0));
            if (host == null) {
                return new DefaultFault("404", "unknown hostkey " + params.get(0), null);
            }
            host.status = (String) params.get(1);
            return ReturnValue.VOID;
        }
        return new DefaultFault("404", "unknown method " + call.getMethodName(), null);
    }

    /** The registrations kept, by host key. */
    public Map<String, Host> getHosts() {
        return hosts;
    }

    /** Forgets every registration, as a restarted server would. */
    public void forget() {
        hosts.clear();
    }

    public void close() {
        acceptor.shutdown();
    }
}
