/*
 * Runs the HTTP protocol. The constructor picks a response writer factory from the resultForm
 * setting, wraps it with the request processor in one NettyInboundHandler, and hands that to a
 * NettyServer. start() starts the server and then registers this object as a platform MBean,
 * stopping the server again if registration fails. stop() stops the server and then tries to
 * unregister even if stopping threw. The same object answers the MBean's monitoring getters.
 */
package com.nhncorp.lucy.bloc.http;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.conf.Configuration;
import com.nhncorp.lucy.bloc.core.module.ModuleInfo;
import com.nhncorp.lucy.bloc.core.processor.RequestProcessor;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolHandler;

import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP protocol handler
 * 
 */
public class HttpHandler implements ProtocolHandler, HttpHandlerMBean {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final NettyServer server;
    private final HttpConfiguration config;

    public HttpHandler(Configuration raw, RequestProcessor processor, List<ModuleInfo> modules) {
        this.config = new HttpConfiguration(raw);

        ResponseWriterFactory responseWriterFactory = null;
        if (config.isServiceJson()) {
            responseWriterFactory = new ServiceJsonResponseWriterFactory(modules);
        } else {
            responseWriterFactory = new NormalResponseWriterFactory(config.isStacktraceOn());
        }

        NettyInboundHandler inboundHandler =
                new NettyInboundHandler(config, processor, responseWriterFactory);
        this.server = new NettyServer(config, inboundHandler);
    }

    @Override
    public void start() throws BlocException {
        try {
            server.start();
            // If registration fails, the server is stopped before the error is rethrown, and the
            // outer catch then wraps either failure in BlocException.
            try {
                registerMBeans();
            } catch (Throwable e) {
                server.stop();
                throw e;
            }
        } catch (Throwable t) {
            logger.error("Failt to start HTTP handler", t);
            throw new BlocException("Fail to start HTTP handler", t);
        }
    }

    @Override
    public void stop() {
        try {
            server.stop();
        } catch (Exception e) {
            logger.warn("Fail to stop HTTP handler", e);
        } finally {
            // Runs even when stopping the server throws; an unregister failure, such as when no
            // MBean was registered, leaves stop as a BlocException.
            unregisterMBeans();
        }
    }

    @Override
    public boolean isRunning() {
        return server.isRunning();
    }

    @Override
    public String getProtocolName() {
        return "http";
    }

    @Override
    public int getMaxWorkerThread() {
        return config.getWorkerThread();
    }

    @Override
    public String getProtocol() {
        return getProtocolName().toUpperCase();
    }

    @Override
    public String getThreadInfo() {
        return "0/0";
    }

    @Override
    public List<String> getAddresses() {
        List<InetSocketAddress> addrs = server.getAddresses();

        List<String> inString = new ArrayList<String>(addrs.size());
        for (InetSocketAddress addr : addrs) {
            if (addr.toString().indexOf("/") == 0) {
                inString.add("http://" + addr.toString().substring(1));
            } else {
                inString.add(addr.toString());
            }
        }

        return inString;
    }

    @Override
    public ObjectName getObjectName() throws MalformedObjectNameException {
        // For this handler the name is "bloc:type=handler,name=HTTP", used by both register and
        // unregister.
        return new ObjectName("bloc:type=handler,name=" + getProtocol());
    }

    @Override
    public void registerMBeans() throws BlocException {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try {
            // Registering under a name already in use fails with InstanceAlreadyExistsException,
            // which is rethrown as BlocException.
            server.registerMBean(this, getObjectName());
        } catch (InstanceAlreadyExistsException | MBeanRegistrationException
                | NotCompliantMBeanException | MalformedObjectNameException e) {
            throw new BlocException("Fail to register mbean", e);
        }
    }

    @Override
    public void unregisterMBeans() throws BlocException {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try {
            server.unregisterMBean(getObjectName());
        } catch (MBeanRegistrationException | MalformedObjectNameException
                | InstanceNotFoundException e) {
            throw new BlocException("Fail to unregister mbean", e);
        }
    }

}
