/*
 * Builds each new connection's pipeline. The server codec decodes requests and encodes responses,
 * the aggregator joins a request's parts into one full message, and the single shared inbound
 * handler then runs on the worker executor group. The size limits are read from the configuration
 * once, at construction.
 */
package com.nhncorp.lucy.bloc.http;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.util.concurrent.EventExecutorGroup;

/**
 * ChannelInitializer for HTTP using Netty
 * 
 * 
 */
public class HttpChannelInitializer extends ChannelInitializer<SocketChannel> {

    private final int maxInitialLineLength;
    private final int maxHeaderSize;
    private final int maxChunkSize;
    private final int maxContentLength;

    private final NettyInboundHandler handler;
    private final EventExecutorGroup workerGroup;

    public HttpChannelInitializer(HttpConfiguration config, NettyInboundHandler handler,
            EventExecutorGroup workerGroup) {
        this.handler = handler;
        this.workerGroup = workerGroup;

        this.maxInitialLineLength = config.getMaxInitialLineLength();
        this.maxHeaderSize = config.getMaxHeaderSize();
        this.maxChunkSize = config.getMaxChunkSize();
        this.maxContentLength = config.getMaxContentLength();
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        // Order matters, because the aggregator consumes the codec's decoded parts. Adding the
        // same handler instance to every channel requires it to be sharable, and binding it to
        // workerGroup runs it off the I/O thread.
        ch.pipeline()
                .addLast("codec",
                        new HttpServerCodec(maxInitialLineLength, maxHeaderSize, maxChunkSize))
                .addLast("aggregator", new HttpObjectAggregator(maxContentLength))
                .addLast(workerGroup, "blocHandler", handler);
    }
}
