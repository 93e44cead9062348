/*
 * Routes complete HTTP requests from a Netty pipeline to URL processors chosen by URI prefix.
 * Requests that match no prefix get a 404 and the connection is closed. The constructor builds the
 * prefix table once. When IDL serving is enabled, it registers a single IdlUrlProcessor under the
 * configured IDL path, fed with the IDLs of each protocol handler that also implements
 * IdlProvider.
 */
package com.nhncorp.lucy.bloc.core.web;

import com.nhncorp.lucy.bloc.core.conf.WebConfiguration;
import com.nhncorp.lucy.bloc.core.protocol.IdlProvider;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolHandler;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The prefix map is written only in the constructor and only read per request, so one instance can
 * sit in many pipelines.
 */
@ChannelHandler.Sharable
public class EmbededWebHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
	private final Map<String, UrlProcessor> urlMapper = new HashMap<String, UrlProcessor>();
	
	public EmbededWebHandler(WebConfiguration config, List<ProtocolHandler> protocolHandlers) {
		if (config.isIdlEnabled()) {
			urlMapper.put(config.getIdlPath(), createUrlProcessor(protocolHandlers));
		}
	}
	
	private UrlProcessor createUrlProcessor(List<ProtocolHandler> protocolHandlers) {
		// Keys are protocol names and values are each provider's module-to-IDL map; a later
		// handler reporting the same protocol name replaces an earlier one.
		Map<String, Map<String, String>> idlMap = new HashMap<String, Map<String,String>>();
		for (ProtocolHandler handler : protocolHandlers) {
			if (handler instanceof IdlProvider) {
				idlMap.put(handler.getProtocolName(), ((IdlProvider) handler).getIdls());
			}
		}
		
		return new IdlUrlProcessor(idlMap);
	}
	
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest msg) throws Exception {
		String uri = msg.getUri();
		
		// HashMap iteration order is unspecified, so if one prefix started another, the chosen
		// processor would be arbitrary; the constructor registers at most one.
		for (Map.Entry<String, UrlProcessor> entry : urlMapper.entrySet()) {
			if (uri.startsWith(entry.getKey())) {
				entry.getValue().process(ctx, msg);
				return;
			}
		}
		
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
        ChannelFuture f = ctx.writeAndFlush(response);
        f.addListener(ChannelFutureListener.CLOSE);
	}
}
