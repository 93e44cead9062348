/*
 * Runs a Thrift server on a configured port using a threaded-selector design and exposes it
 * through JMX. start builds a nonblocking server socket and wraps it, with the given processor and
 * thread counts, in a TBlocThriftServer. It then registers this object as an MBean and serves on a
 * new thread; stop reverses these steps. The MBean getters report protocol, thread counts and the
 * advertised address. start must succeed before stop, because stop unregisters the MBean and uses
 * the server field that start sets.
 */
package com.nhncorp.lucy.bloc.thrift;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.protocol.IdlProvider;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolHandler;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.thrift.TProcessor;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadedSelectorServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.TNonblockingServerTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThriftHandler implements ProtocolHandler, IdlProvider, ThriftHandlerMBean {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final int port;
    private final int workerNum;
    private final int selectorNum;
    private final TProcessor processor;
    private final Map<String, String> idlMap;
    /**
     * Set by start and cleared by stop; null means not yet started or already stopped.
     */
    private TServer thriftServer;

    public ThriftHandler(final TProcessor processor, final int port, final int workerNum, final int selectorNum,
            final Map<String, String> idlMap) {
        this.processor = processor;
        this.port = port;
        this.workerNum = workerNum;
        this.selectorNum = selectorNum;
        this.idlMap = idlMap;
    }

    @Override
    public void start() throws BlocException {
        try {
            TNonblockingServerTransport serverTransport = new TNonblockingServerSocket(port);
            TThreadedSelectorServer.Args args = new TThreadedSelectorServer.Args(serverTransport).processor(processor)
                    .workerThreads(workerNum).selectorThreads(selectorNum);

            thriftServer = new TBlocThriftServer(args);

            try {
                // If registration fails, the bound port is closed before rethrowing, so a later
                // start can bind it again.
                registerMBeans();
            } catch (BlocException e) {
                serverTransport.close();
                throw e;
            }

            // serve blocks until the server stops, so it runs on its own named thread and start
            // returns at once.
            final TServer server = thriftServer;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    logger.info("Start Thrift server on port {}...", port);
                    server.serve();
                }
            }, "Thrift Protocol Handler").start();
        } catch (TTransportException e) {
            throw new BlocException("Fail to create Thrift server", e);
        }
    }

    @Override
    public void stop() throws BlocException {
        logger.info("Stopping Thrift server on port {}...", port);
        // Unregistering comes first, so a failure here throws before the server is stopped; stop
        // without a prior start fails at this step because no MBean is registered.
        unregisterMBeans();
        thriftServer.stop();
        thriftServer = null;
        logger.info("Stopped Thrift server");
    }

    @Override
    public boolean isRunning() {
        // serve begins on another thread, so this can still be false just after start returns.
        if ((thriftServer != null) && thriftServer.isServing()) {
            return true;
        }
        return false;
    }

    @Override
    public Map<String, String> getIdls() {
        return idlMap;
    }

    @Override
    public String getProtocolName() {
        return "thrift";
    }

    @Override
    public int getMaxWorkerThread() {
        return workerNum;
    }

    /*
     * MBean Supports
     */

    @Override
    public String getProtocol() {
        return getProtocolName().toUpperCase();
    }

    @Override
    public String getThreadInfo() {
        if (thriftServer instanceof TBlocThriftServer) { // select server
            // Formats selector/worker counts, e.g. "2/200" under the default configuration; before
            // start the field is null, instanceof fails and "0/0" is returned.
            return ((TBlocThriftServer) thriftServer).getArgs().getSelectorThreads() + "/" + getMaxWorkerThread();
        }
        return "0/0";
    }

    @Override
    public List<String> getAddresses() {
        List<String> list = new ArrayList<String>();
        try {
            InetAddress address = InetAddress.getLocalHost();

            String result = getProtocolName() + "://" + address.getHostName() + ":" + port;
            list.add(result);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return list;
    }

    /*
     * MBeans Registrations
     */

    @Override
    public ObjectName getObjectName() throws MalformedObjectNameException {
        // Yields bloc:type=handler,name=THRIFT; register and unregister must build the same name
        // to find the bean.
        return new ObjectName("bloc:type=handler,name=" + getProtocol());
    }

    public void registerMBeans() throws BlocException {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try {
            server.registerMBean(this, getObjectName());
        } catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException
                | MalformedObjectNameException e) {
            throw new BlocException("Fail to register mbean", e);
        }
    }

    public void unregisterMBeans() throws BlocException {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try {
            server.unregisterMBean(getObjectName());
        } catch (MBeanRegistrationException | MalformedObjectNameException | InstanceNotFoundException e) {
            throw new BlocException("Fail to register mbean", e);
        }
    }
}
