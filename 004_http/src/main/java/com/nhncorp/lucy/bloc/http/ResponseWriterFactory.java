/*
 * Makes a new writer for each request, bound to its channel context and request.
 */
package com.nhncorp.lucy.bloc.http;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpRequest;

public interface ResponseWriterFactory {
    ResponseWriter getWriter(ChannelHandlerContext ctx, HttpRequest req);
}
