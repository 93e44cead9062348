/*
 * Runs the HTTP listener on Netty. start reads every limit from HttpConfiguration, builds an
 * accept group, an I/O group and an optional worker group, then binds one server channel per
 * configured address. Each accepted connection gets a plain or an SSL channel initializer, which
 * carries the shared inbound handler and the worker group. stop closes the bound channels and then
 * shuts the groups down; it also cleans up when start fails partway. isRunning reports whether any
 * channel is bound.
 */
package com.nhncorp.lucy.bloc.http;

import com.nhncorp.lucy.bloc.core.util.NetworkUtils;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.EventExecutorGroup;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyServer {
    private final Logger logger = LoggerFactory.getLogger(NettyServer.class);

    private final HttpConfiguration config;
    private final NettyInboundHandler nettyHandler;
    /**
     * Bound server channels, one per address; stop empties it, and isRunning reads it.
     */
    private final List<Channel> channels = new ArrayList<Channel>();
    private final List<InetSocketAddress> addresses = new ArrayList<InetSocketAddress>();
    /**
     * Volatile so that stop, when called from another thread, sees the groups that start created.
     */
    private volatile NioEventLoopGroup bossGroup;
    private volatile EventLoopGroup selectorGroup;
    private volatile EventExecutorGroup workerGroup;


    public NettyServer(HttpConfiguration config, NettyInboundHandler nettyHandler) {
        this.config = config;
        this.nettyHandler = nettyHandler;
    }

    public void start() throws Throwable {
        boolean usePooledBuffer = config.usePooledBuffer();
        int acceptorThread = config.getAcceptorThread();
        int selectorThread = config.getSelectorThread();
        int workerThread = config.getWorkerThread();
        int maxInitialLineLength = config.getMaxInitialLineLength();
        int maxHeaderSize = config.getMaxHeaderSize();
        int maxChunkSize = config.getMaxChunkSize();
        int maxContentLength = config.getMaxContentLength();

        int backlog = config.getBacklog();
        int soLinger = config.getSoLinger();
        boolean tcpNoDelay = config.isTcpNoDelay();

        // Cleared first, so a repeated start does not keep addresses from an earlier call.
        addresses.clear();
        addresses.addAll(NetworkUtils.toInetSocketAddresses(config.getAddresses()));
        // Fails before any thread group exists, so nothing needs cleanup at this point.
        if(addresses.isEmpty()) {
            throw new IllegalArgumentException("HTTP server address is not set");
        }

        // Passwords are logged only as present or absent: "****" when set, null when not.
        logger.info("Create HTTP handler: address[{}] acceptorThread[{}] selectorThread[{}] workerThread[{}] usedPooledCache[{}]\n" +
                            "\tmaxInitialLineLength[{}] maxHeaderSize[{}] maxChunkSize[{}] maxContentLength[{}]\n" +
                            "\tbacklog[{}] soLinger[{}] tcpNoDelay[{}]\n" +
                            "\tssl[{}] keyStore[{}] keyStorePassword[{}] certificatePassword[{}]",
                addresses, acceptorThread, selectorThread, workerThread, usePooledBuffer,
                maxInitialLineLength, maxHeaderSize, maxChunkSize, maxContentLength,
                backlog, soLinger, tcpNoDelay,
                config.isSslEnabled(), config.getKeyStorePath(),
                config.getKeyStorePassword() == null ? null : "****",
                config.getCertificatePassword() == null ? null : "****");

        try {
            ByteBufAllocator allocator = chooseByteBufAllocator(usePooledBuffer);
            bossGroup = new NioEventLoopGroup(acceptorThread, new DefaultThreadFactory("bloc-http-acceptor"));
            selectorGroup = new NioEventLoopGroup(selectorThread, new DefaultThreadFactory("bloc-http-selector"));
            // With zero or fewer worker threads no worker group is made, and null is passed to the
            // initializer.
            if (workerThread > 0) {
                workerGroup = new DefaultEventExecutorGroup(workerThread, new DefaultThreadFactory("bloc-http-worker"));
            } else {
                workerGroup = null;
            }

            ServerBootstrap bootstrap = new ServerBootstrap();
            bootstrap.group(bossGroup, selectorGroup);
            bootstrap.channel(NioServerSocketChannel.class);
            // A backlog of -1 or less leaves the listening socket's backlog at Netty's default.
            if (backlog > -1) {
                bootstrap.option(ChannelOption.SO_BACKLOG, backlog);
            }
            // Child options apply to each accepted connection, not to the listening socket.
            bootstrap.childOption(ChannelOption.SO_LINGER, soLinger);
            bootstrap.childOption(ChannelOption.TCP_NODELAY, tcpNoDelay);
            bootstrap.childOption(ChannelOption.ALLOCATOR, allocator);
            bootstrap.childHandler(chooseChannelInitializer());

            for (InetSocketAddress addr : addresses) {
                // sync waits for each bind to finish, so a port already in use throws here and
                // reaches the catch below.
                channels.add(bootstrap.bind(addr).sync().channel());
            }
        } catch (Throwable t) {
            // Closes whatever channels bound before the failure and releases the groups, then
            // rethrows the original error.
            stop();
            throw t;
        }
    }

    private ByteBufAllocator chooseByteBufAllocator(boolean usePooledBuffer) {
        ByteBufAllocator allocator;
        if (usePooledBuffer) {
            allocator = PooledByteBufAllocator.DEFAULT;
        } else {
            allocator = UnpooledByteBufAllocator.DEFAULT;
        }
        return allocator;
    }

    private ChannelInitializer<SocketChannel> chooseChannelInitializer() {
        if (config.isSslEnabled()) {
            return new SslChannelInitializer(config, nettyHandler, workerGroup);
        } else {
            return new HttpChannelInitializer(config, nettyHandler, workerGroup);
        }
    }

    public void stop() {
        try {
            // 더이상 외부로부터 어떠한 요청도 접수하지 않는다.
            for (Channel channel : channels) {
                try {
                    channel.close().sync();
                } catch (Exception e) {
                    logger.warn("Fail to stop server socket: " + channel.localAddress(), e);
                }
            }
        } finally {
            // Runs even if a close throws, so isRunning turns false and the groups are still shut
            // down.
            channels.clear();

            // NOTE start 도중 실패하여 호출되면 아래 리소스는 아직 null일 수 있다.
            if (bossGroup != null) {
                // shutdownGracefully starts the shutdown and returns without waiting for it to
                // finish.
                bossGroup.shutdownGracefully();
            }

            if (selectorGroup != null) {
                selectorGroup.shutdownGracefully();
            }

            if (workerGroup != null) {
                workerGroup.shutdownGracefully();
            }
        }
    }

    public boolean isRunning() {
        return !channels.isEmpty();
    }

    /**
     * Returns the live list, not a copy; the next start clears and refills it.
     */
    public List<InetSocketAddress> getAddresses() {
        return addresses;
    }
}
