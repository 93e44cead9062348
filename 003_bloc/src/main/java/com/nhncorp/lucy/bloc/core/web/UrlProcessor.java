/*
 * Base for handlers that answer one HTTP request per connection: subclasses implement process and
 * call responseFlush to send a status with an optional body.
 */
package com.nhncorp.lucy.bloc.core.web;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

public abstract class UrlProcessor {
	public abstract void process(ChannelHandlerContext ctx, FullHttpRequest msg);
	
	public void responseFlush(ChannelHandlerContext ctx, byte[] contents, HttpResponseStatus statusCode) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, statusCode);
        // Null or empty contents give a bare status response with no Content-Length; otherwise the
        // header equals the number of bytes written.
        if (contents != null && contents.length > 0) {
        	HttpHeaders.setContentLength(response, contents.length);
            response.content().writeBytes(contents);
        }
        ChannelFuture f = ctx.writeAndFlush(response);
        // The CLOSE listener closes the channel after the write completes, so each response ends
        // its connection.
        f.addListener(ChannelFutureListener.CLOSE);
    }
}
