/*
 * Keeps this server registered with a BIS service through NPC calls and reports its status once
 * per period. While unregistered, run sends the listening ports through register and, if that
 * succeeds, reports status in the same round. Once registered, run only reports status. A failed
 * status report clears the flag, so the next round registers again. Every call opens a fresh
 * connector to the host and port parsed from the URL and disposes of it afterwards.
 */
package com.nhncorp.lucy.bloc.npc.handler;

import com.nhncorp.lucy.bloc.npc.NetworkAddress;
import com.nhncorp.lucy.net.call.Fault;
import com.nhncorp.lucy.net.call.ReturnValue;
import com.nhncorp.lucy.npc.connector.NpcHessianConnector;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BISMonitor implements Runnable {
    private static final String NAMESPACE_BIS = "bis";
    private static final String COMMAND_REGISTER = "register";
    private static final String COMMAND_STATUS = "status";

    /**
     * Period in milliseconds between rounds of the run loop; the first round runs at once.
     */
    private static final long CHECK_PERIOD_TIME = 1000L;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Set only by a register call that gets a non-null host key and cleared by a failed status
     * call; run reads it to choose between registering and reporting.
     */
    private boolean registered = false;
    private InetSocketAddress serverAddress = null;
    /**
     * Key returned by the last successful register and sent with every status report.
     */
    private String hostkey = null;
    /**
     * The caller's list itself, not a copy, so each register sends the ports it holds at that
     * moment.
     */
    private List<NetworkAddress> addresses = null;
    /** The thread that runs the loop; any other thread that still runs it ends after its wait. */
    private volatile Thread runner = null;

    /**
     * URI.getPort returns -1 when the URL names no port, and InetSocketAddress rejects that with
     * an IllegalArgumentException, so the URL must give both host and port.
     */
    public BISMonitor(String url, List<NetworkAddress> addresses) throws Exception {
        URI uri = new URI(url);
        this.serverAddress = new InetSocketAddress(uri.getHost(), uri.getPort());
        this.addresses = addresses;
    }

    public void run() {
        runner = Thread.currentThread();
        do {
            if (!isRegistered()) {
                boolean succeed = register();
                if (succeed) {
                    status();
                }
            } else {
                status();
            }
        } while (waitOn(CHECK_PERIOD_TIME) && runner == Thread.currentThread());
    }

    /**
     * Ends the loop after its current wait, without another report.
     */
    public void stop() {
        runner = null;
    }

    private boolean isRegistered() {
        return registered;
    }

    /**
     * Waits out the whole period even when wait returns early, because elapsed time is subtracted
     * each round. For example, a 1000 ms wait woken after 300 ms waits 700 ms more. Returns true
     * on every path, including interrupt; stop ends the loop.
     */
    synchronized boolean waitOn(long time) {
        long timeout = time;
        try {
            long prev;
            for (; timeout > 0; timeout -= System.currentTimeMillis() - prev) {
                prev = System.currentTimeMillis();
                wait(timeout);
            }
            return true;
        } catch (InterruptedException e) {
            return true;
        }
    }

    /**
     * Sends one [port, 0] pair per address, followed by the tag "BLOC"; for example, ports 7000
     * and 7001 become [[7000, 0], [7001, 0]]. An empty address list returns false without a call,
     * so run retries each period. Exceptions are logged and return false.
     */
    public boolean register() {
        if (addresses.size() == 0) {
            return false;
        }

        List<List<Object>> portList = new ArrayList<List<Object>>();
        for (NetworkAddress address : addresses) {
            List<Object> portInfo = new ArrayList<Object>();
            portInfo.add(address.getPort());
            portInfo.add(0);
            portList.add(portInfo);
        }

        try {
            hostkey = (String) call(NAMESPACE_BIS, COMMAND_REGISTER, portList, "BLOC");
            if (hostkey != null) {
                registered = true;
            }
            return hostkey != null;
        } catch (Exception e) {
            logger.warn("[BMRE1000W] Failed to BIS register '{}'", e.getMessage());
            return false;
        }
    }

    /**
     * Reports "normal" under the current host key; any failure clears registered so that run
     * registers again next round.
     */
    public boolean status() {
        try {
            call(NAMESPACE_BIS, COMMAND_STATUS, hostkey, "normal");
            return true;
        } catch (Exception e) {
            logger.warn("[BMRE1000W] Failed to BIS status '{}'", e.getMessage());
            registered = false;
            return false;
        }
    }

    /**
     * A Fault reply becomes an Exception whose message reads {code=..., message=...}; any other
     * reply is cast to ReturnValue and unwrapped. The connector is disposed in finally on both
     * paths.
     */
    public Object call(String objectName, String methodName, Object... params) throws Exception {
        NpcHessianConnector connector = null;
        try {
            connector = new NpcHessianConnector(serverAddress, true);
            Object result = connector.execute(objectName, methodName, params).await().getReturnValue();
            if (result instanceof Fault) {
                Fault fault = (Fault) result;
                StringBuilder builder = new StringBuilder();
                builder.append("{code=").append(fault.getCode()).append(", message=").append(
                        fault.getMessage()).append("}");
                logger.trace("[BMCA1000W] Failed to BIS call {}", builder.toString());
                throw new Exception(builder.toString());
            } else {
                return ((ReturnValue) result).get();
            }
        } finally {
            if (connector != null) {
                connector.dispose();
            }
        }
    }

    @Override
    public String toString() {
        // Includes the host key only while registered, and the server address when it is set.
        StringBuilder buffer = new StringBuilder();
        buffer.append("registered=").append(isRegistered());
        if (isRegistered()) {
            buffer.append(", hostkey='").append(hostkey).append("'");
        }
        if (serverAddress != null) {
            buffer.append(", address='").append(serverAddress).append("'");
        }
        return buffer.toString();
    }
}
