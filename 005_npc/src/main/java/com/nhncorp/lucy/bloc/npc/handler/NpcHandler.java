/*
 * Serves NPC calls for the container. initialize reads the configuration and builds a thread pool
 * and one acceptor per configured address, plus an optional BISMonitor. start then starts the
 * acceptors, runs the monitor on a daemon thread and registers this object as an MBean. In each
 * acceptor's filter chain an ExecutorFilter hands messages to the pool, so messageReceived runs on
 * pool threads, calls the processor through ProcessorCaller and writes the reply back on the same
 * session. stop clears the running flag, unregisters the MBean, shuts down the acceptors and the
 * pool, and ends the monitor loop; initialize must run before start.
 */
package com.nhncorp.lucy.bloc.npc.handler;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.conf.Configuration;
import com.nhncorp.lucy.bloc.core.processor.ContainerRequestProcessor;
import com.nhncorp.lucy.bloc.core.protocol.IdlProvider;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolHandler;
import com.nhncorp.lucy.bloc.npc.NetworkAddress;
import com.nhncorp.lucy.bloc.npc.NpcConfiguration;
import com.nhncorp.lucy.bloc.npc.ProcessorCaller;
import com.nhncorp.lucy.bloc.npc.util.ManagedExecutor;
import com.nhncorp.lucy.bloc.npc.util.URAUtil;
import com.nhncorp.lucy.net.call.Call;
import com.nhncorp.lucy.net.call.DefaultFault;
import com.nhncorp.lucy.net.call.Reply;
import com.nhncorp.lucy.npc.DefaultNpcMessage;
import com.nhncorp.lucy.npc.acceptor.NpcHessianAcceptor;

import external.org.apache.mina.common.IoFilter;
import external.org.apache.mina.common.IoFilterAdapter;
import external.org.apache.mina.common.IoSession;
import external.org.apache.mina.filter.codec.ProtocolDecoderException;
import external.org.apache.mina.filter.codec.ProtocolEncoderException;

import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NpcHandler extends IoFilterAdapter implements ProtocolHandler, IdlProvider, NpcHandlerMBean {

    private final ContainerRequestProcessor processor;
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Set at the end of initialize and used by every messageReceived call.
     */
    private ProcessorCaller processorCaller;

    private List<NpcHessianAcceptor> acceptors = new LinkedList<NpcHessianAcceptor>();
    private List<NetworkAddress> addresses = new ArrayList<NetworkAddress>();

    /**
     * Pool created by initThreadPool and shared by every acceptor's ExecutorFilter.
     */
    private ExecutorService executor;
    /**
     * Stays null when BIS monitoring is disabled or its construction failed; start and stop then
     * skip it.
     */
    private BISMonitor monitor = null;

    private NpcConfiguration config;

    /**
     * Volatile so that isRunning sees changes made by start and stop on other threads.
     */
    private volatile boolean running = false;

    public NpcHandler(ContainerRequestProcessor processor) {
        this.config = new NpcConfiguration();
        this.processor = processor;
    }

    public String getProtocolName() {
        return "npc";
    }

    public Map<String, String> getIdls() {
        return null;
    }

    public void start() throws BlocException {
        for (NpcHessianAcceptor acceptor : acceptors) {
            try {
                acceptor.start();
            } catch (Exception e) {
                throw new BlocException("NpcHessianAcceptor exception", e);
            }
            logger.info("Start NPC acceptor ({})", acceptor);
        }

        if (monitor != null) {
            // A daemon thread, so the monitor loop does not keep the JVM alive.
            Thread thread = new Thread(monitor, "BISMonitor");
            thread.setDaemon(true);
            thread.start();
            logger.info("Start BIS Monitor ({})", monitor);
        }

        registerMBeans();
        // Set only after the acceptors, the monitor thread and MBean registration have all
        // succeeded; an exception on the way leaves it false.
        running = true;
    }

    public void stop() throws BlocException {
        // Cleared first, so isRunning already reports false while shutdown proceeds.
        running = false;
        unregisterMBeans();

        for (NpcHessianAcceptor acceptor : acceptors) {
            acceptor.shutdown();
            logger.info("Stop NPC acceptor ({})", acceptor);
        }

        if (executor != null) {
            executor.shutdown();
            logger.info("Stop NPC thread-pool");
        }

        if (monitor != null) {
            monitor.stop();
        }
    }

    public boolean isRunning() {
        if (running) {
            return true;
        } else {
            return false;
        }
    }

    public void initialize(Configuration conf) throws BlocException {
        this.config.init(conf);

        if (config.getProtocol().getAddress() == null) {
            throw new BlocException("Not found address. check to file 'server.xml'");
        }

        try {
            addresses = NetworkAddress.getAddressList(config.getProtocol().getAddress());

            // The pool must exist before createAcceptor runs, because each ExecutorFilter keeps
            // the executor reference it receives at construction.
            initThreadPool();

            // A fresh list replaces any acceptors from an earlier call; any exception from the
            // address list, the pool or an acceptor becomes a BlocException.
            acceptors = new LinkedList<NpcHessianAcceptor>();
            for (NetworkAddress address : addresses) {
                acceptors.add(createAcceptor(address));
            }
        } catch (Exception e) {
            throw new BlocException("Npc Handler is not initialized", e);
        }

        // Runs after addresses is set, since the monitor registers those ports.
        initBISMonitor();

        this.processorCaller = new ProcessorCaller(processor, config.getProtocol()
                                                       .isUraExtend(), config.getProtocol()
                                                       .isStacktraceOn(), getProtocolName());
    }

    private void initThreadPool() {
        // The idle timeout is taken as milliseconds, per the TimeUnit passed to ManagedExecutor.
        int minThread = config.getOptions().getMinThreads();
        int maxThread = config.getOptions().getMaxThreads();
        long idleTimeout = config.getOptions().getIdleTimeout();
        executor = new ManagedExecutor("npc-thread-", minThread, maxThread, idleTimeout,
                                       TimeUnit.MILLISECONDS);

        logger.trace("Create NPC thread-pool(min='{}', max='{}', idle-wait='{}')", new Object[] {
                minThread, maxThread, idleTimeout });
    }

    /**
     * Adds filters in this order: NPC codec, secure codec, Hessian codec, secure handshake, the
     * ExecutorFilter, and finally this handler as service-invoker. The executor filter sits just
     * before this handler, so messageReceived runs on pool threads. The acceptor is built on the
     * address with the configured backlog, and its start is called later by start.
     */
    private NpcHessianAcceptor createAcceptor(NetworkAddress address) throws Exception {
        int backlog = config.getOptions().getBacklog();

        NpcHessianAcceptor acceptor = new NpcHessianAcceptor();
        acceptor.addFilter("npc", "com.nhncorp.lucy.npc.NpcProtocolCodecFactory");
        acceptor.addFilter("secure-npc-codec", "com.nhncorp.lucy.npc.security.SecureNpcCodecFilter");
        acceptor.addFilter("hessian", "com.nhncorp.lucy.hessian.HessianCodecFilter");
        acceptor.addFilter("secure-npc-handshaker",
                           "com.nhncorp.lucy.npc.security.SecureNpcHandshakeServerFilter");
        acceptor.addFilter("executor", new ExecutorFilter(executor));
        acceptor.addFilter("service-invoker", this);
        acceptor.build(new InetSocketAddress(address.getHost(), address.getPort()), backlog);

        logger.trace("Create NPC acceptor '{}', backlog='{}'", acceptor, backlog);

        return acceptor;
    }

    private void initBISMonitor() {
        if (!config.getBisMonitor().isEnable()) {
            return;
        }

        try {
            monitor = new BISMonitor(config.getBisMonitor().getBisUri(), addresses);
            logger.trace("Create BIS Monitor ({})", monitor);
        } catch (Exception e) {
            logger.warn("Failed to BIS monitor initialize", e);
        }
    }

    @Override
    public void exceptionCaught(NextFilter nextFilter, IoSession ioSession, Throwable throwable) {
        // Encoder failures are logged and the session stays open; decoder failures also close the
        // session; any other exception is only traced.
        if (throwable instanceof ProtocolEncoderException) {
            logger.warn("NPC encoder exception ({})", ioSession, throwable);
            return;
        }

        if (throwable instanceof ProtocolDecoderException) {
            logger.warn("NPC decoder exception ({})", ioSession, throwable);
            if (ioSession != null) {
                ioSession.close();
            }
            return;
        }

        // For other exception
        logger.trace("NPC exception ({})", ioSession, throwable);
    }

    public void messageReceived(NextFilter nextFilter, IoSession ioSession, Object object) {
        DefaultNpcMessage message = (DefaultNpcMessage) object;
        logger.trace("Accepted NPC message '{}", message);

        // The payload is cast to Call, and the URA flag from URAUtil and the client IP go to the
        // processor caller with it.
        Call call = (Call) message.getPayload();
        boolean ura = URAUtil.isURAMessage(message);
        String clientAddress = getClientAddress(ioSession);
        Reply reply = null;

        try {
            reply = processorCaller.callProcessor(call, ura, clientAddress);
        } catch (Throwable t) {
            // Answered as a fault, so the client does not wait for its timeout.
            logger.warn("NPC call failed '{}'", message, t);
            reply = new DefaultFault(t);
        }

        // The reply or fault replaces the payload in the request message itself, and that same
        // message is written back on the session.
        message.setPayload(reply);
        ioSession.write(message);

        logger.trace("Completed NPC message '{}", message);
    }

    public int getMaxWorkerThread() {
        return this.config.getOptions().getMaxThreads();
    }

    /**
     * Returns the remote host address in numeric form, or "-" when the session has no remote
     * address.
     */
    private String getClientAddress(IoSession ioSession) {
        SocketAddress remoteAddress = ioSession.getRemoteAddress();
        if (ioSession != null && remoteAddress != null) {
            InetSocketAddress address = (InetSocketAddress) remoteAddress;
            return address.getAddress().getHostAddress();
        } else {
            return "-";
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // MBean methods

    public String getProtocol() {
        // The upper-cased protocol name, "NPC", which also forms the MBean object name.
        return getProtocolName().toUpperCase();
    }

    public String getThreadInfo() {
        // Active pool threads over the configured maximum; for example, 3 busy threads with a
        // maximum of 20 give "3/20". Before initialize the executor is null, fails the instanceof
        // test, and "0/0" is returned.
        if (executor instanceof ManagedExecutor) {
            return new StringBuilder().append(((ManagedExecutor) executor).getActiveCount()).append(
                    "/").append(getMaxWorkerThread()).toString();
        } else {
            return "0/0";
        }
    }

    public List<String> getAddresses() {
        // Returns an empty list when addresses is null; otherwise returns each address's toString
        // in list order.
        if (addresses == null) {
            return Collections.emptyList();
        }

        List<String> list = new ArrayList<String>(addresses.size());
        for (NetworkAddress address : addresses) {
            list.add(address.toString());
        }

        return list;
    }

    public ObjectName getObjectName() throws MalformedObjectNameException {
        // Yields bloc:type=handler,name=NPC, the same name used to register and unregister.
        return new ObjectName(new StringBuilder().append("bloc:type=handler,name=").append(
                getProtocol()).toString());
    }

    /**
     * Each JMX checked exception is wrapped in a BlocException; registering twice without
     * unregistering fails with InstanceAlreadyExistsException.
     */
    public void registerMBeans() throws BlocException {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try {
            server.registerMBean(this, getObjectName());
        } catch (InstanceAlreadyExistsException e) {
            throw new BlocException("Fail to register mbean", e);
        } catch (MBeanRegistrationException e) {
            throw new BlocException("Fail to register mbean", e);
        } catch (NotCompliantMBeanException e) {
            throw new BlocException("Fail to register mbean", e);
        } catch (MalformedObjectNameException e) {
            throw new BlocException("Fail to register mbean", e);
        }
    }

    /**
     * Unregistering when nothing is registered raises InstanceNotFoundException, wrapped in a
     * BlocException like the other JMX failures.
     */
    public void unregisterMBeans() throws BlocException {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try {
            server.unregisterMBean(getObjectName());
        } catch (MBeanRegistrationException e) {
            throw new BlocException("Fail to register mbean", e);
        } catch (MalformedObjectNameException e) {
            throw new BlocException("Fail to register mbean", e);
        } catch (InstanceNotFoundException e) {
            throw new BlocException("Fail to register mbean", e);
        }
    }
}
