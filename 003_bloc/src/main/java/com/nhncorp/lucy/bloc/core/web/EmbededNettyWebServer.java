/*
 * Starts a Netty HTTP server on the configured port and stops it again. Each accepted connection
 * gets a pipeline that decodes HTTP, gathers a request of up to 64 KiB into one message and passes
 * it to a single EmbededWebHandler that every connection shares. start() waits for the bind to
 * finish; if the bind fails, it releases the thread groups through stop() and then throws
 * BlocException. stop() closes the listening channel first and then shuts down both event loop
 * groups, setting each field to null so that a repeated call does nothing. Both methods are
 * synchronized on the instance, so they never run at the same time.
 */
package com.nhncorp.lucy.bloc.core.web;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.conf.WebConfiguration;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A small HTTP server on bloc.web.port that serves the container's own pages, such as the IDLs of
 * the protocol handlers, through EmbededWebHandler.
 */
public class EmbededNettyWebServer {
    /**
     * Upper bound for one aggregated request, 64 * 1024 = 65536 bytes; a larger request never
     * reaches the handler as a full message.
     */
    private static final int MAX_CONTENT_LENGTH = 64 * 1024;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final WebConfiguration config;

    /**
     * Built once by the constructor; the same instance is added to every connection's pipeline.
     */
    private final EmbededWebHandler handler;

    /**
     * Set by start() and cleared by stop(); null means the server was never started or is already
     * stopped.
     */
    private NioEventLoopGroup bossGroup;

    private NioEventLoopGroup workerGroup;

    /**
     * The bound listening socket; closing it frees the port.
     */
    private Channel channel;

    public EmbededNettyWebServer(WebConfiguration config, List<ProtocolHandler> protocolHandlers) {
        this.config = config;
        this.handler = new EmbededWebHandler(config, protocolHandlers);
    }

    public synchronized void start() throws BlocException {
        int port = config.getPort();
        // Both groups have one thread: one accepts connections, and the other serves the I/O of
        // all of them.
        bossGroup = new NioEventLoopGroup(1, new DefaultThreadFactory("bloc-web-acceptor"));
        workerGroup = new NioEventLoopGroup(1, new DefaultThreadFactory("bloc-web-worker"));

        ServerBootstrap bootstrap = new ServerBootstrap();
        bootstrap.group(bossGroup, workerGroup);
        bootstrap.channel(NioServerSocketChannel.class);
        // initChannel runs once for each accepted connection.
        bootstrap.childHandler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) throws Exception {
                ChannelPipeline pipeline = ch.pipeline();
                // The order matters: the codec turns bytes into HTTP objects, the aggregator joins
                // them into one full request, and only then does the handler see it.
                pipeline.addLast("codec", new HttpServerCodec());
                pipeline.addLast("aggregator", new HttpObjectAggregator(MAX_CONTENT_LENGTH));
                pipeline.addLast("handler", handler);
            }
        });

        try {
            // sync() blocks until the bind is done and rethrows its failure, for example when the
            // port is already in use.
            channel = bootstrap.bind(new InetSocketAddress(port)).sync().channel();
        } catch (Exception e) {
            // channel was not assigned here, so this only shuts down the two groups created above
            // and leaves no threads behind.
            stop();
            throw new BlocException("Fail to start embeded web server on port " + port, e);
        }
        logger.info("Embeded web server is listening on {}", channel.localAddress());
    }

    /**
     * Safe to call before start() and more than once.
     */
    public synchronized void stop() {
        if (channel != null) {
            // Waits for the close to finish so the port is free before the event loops go away.
            channel.close().syncUninterruptibly();
            channel = null;
        }
        if (bossGroup != null) {
            // shutdownGracefully() returns without waiting for the threads to end.
            bossGroup.shutdownGracefully();
            bossGroup = null;
        }
        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
            workerGroup = null;
        }
    }
}
