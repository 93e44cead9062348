/*
 * Serves stored IDL text over HTTP. The request URI is read as /prefix/protocol/module: the
 * protocol selects a module map and the module selects the IDL string. That string is returned as
 * uncached text/plain, and any miss along the way yields a bare 404. Every response closes the
 * connection once written.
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

import java.util.Map;

public class IdlUrlProcessor extends UrlProcessor {
	private final Map<String, Map<String, String>> idlMap;
	
	public IdlUrlProcessor(Map<String, Map<String, String>> idlMap) {
		this.idlMap = idlMap;
	}
	
	@Override
	public void process(ChannelHandlerContext ctx, FullHttpRequest msg) {
		String path = msg.getUri();
		// "/idl/p/m" splits into "", "idl", "p", "m", hence exactly four tokens. A trailing slash
		// is dropped by split and still gives four. A configured prefix with more than one segment
		// always yields more than four tokens.
		String[] tokens = path.split("/");
		if (tokens.length != 4) {
			responseFlush(ctx, null, HttpResponseStatus.NOT_FOUND);
		} else {
			String protocol = tokens[2];
			// Any query string stays in this token, so "/idl/p/m?x=1" looks up module "m?x=1".
			String moduleName = tokens[3];
			Map<String, String> protocolIdls = idlMap.get(protocol);
			if (protocolIdls == null) {
				responseFlush(ctx, null, HttpResponseStatus.NOT_FOUND);
			} else {
				String idl = protocolIdls.get(moduleName);
				if (idl == null) {
					responseFlush(ctx, null, HttpResponseStatus.NOT_FOUND);
				} else {
					responseFlushForIdl(ctx, idl);
				}
			}
		}
	}
	
	public void responseFlushForIdl(ChannelHandlerContext ctx, String idl) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        HttpHeaders headers = response.headers();
        headers.add("Content-Type", "text/plain");
        headers.add("Cache-Control", "no-cache");
        headers.add("Pragma", "no-cache");
        headers.add("Expires", "-1");

        // getBytes uses the platform default charset. No Content-Length header is set here, so the
        // body ends when the channel is closed.
        response.content().writeBytes(idl.getBytes());
        
        ChannelFuture f = ctx.writeAndFlush(response);
        f.addListener(ChannelFutureListener.CLOSE);
    }
}
