/*
 * Turns one incoming Call into a processor request, and the processor's result back into a Reply.
 * callProcessor builds a service path from the call and wraps it, with the client address and the
 * call's parameters, in an NpcRequest for the shared processor. Success maps to a return value,
 * VOID or NULL, and failure maps to a fault built from the normalized result. In URA mode the path
 * comes from the method name, and URAUtil wraps the finished reply again.
 */
package com.nhncorp.lucy.bloc.npc;

import com.nhncorp.lucy.bloc.core.processor.BlocResult;
import com.nhncorp.lucy.bloc.core.processor.ContainerRequestProcessor;
import com.nhncorp.lucy.bloc.core.util.FaultFactory;
import com.nhncorp.lucy.bloc.npc.util.URAUtil;
import com.nhncorp.lucy.net.call.Call;
import com.nhncorp.lucy.net.call.DefaultFault;
import com.nhncorp.lucy.net.call.DefaultReturnValue;
import com.nhncorp.lucy.net.call.Reply;
import com.nhncorp.lucy.net.call.ReturnValue;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessorCaller {

	private Logger logger = LoggerFactory.getLogger(getClass());
	private final ContainerRequestProcessor processor;
	private boolean uraExtend;
	private boolean stacktraceOn;
	private final String protocalName;

	public ProcessorCaller(ContainerRequestProcessor processor, boolean uraExtend, boolean stacktraceOn, String protocalName) {
		this.processor = processor;
		this.uraExtend = uraExtend;
		this.stacktraceOn = stacktraceOn;
		this.protocalName = protocalName;
	}

	public Reply callProcessor(Call call, boolean ura, String clientAddress) {
		Reply reply = null;

		BlocResult result = callProcessor(toServiceURI(call, ura), clientAddress, call.getParameters().toArray());

		if (result.isSuccess()) {
			if (result.hasReturnValue()) {
				// null이면 ReturnValue에 값을 넣지 않도록 한다.
				Object value = result.getReturnValue();
				// Distinguishes a method that returned null (NULL) from one with no return value
				// at all (VOID, below).
				if (value == null) {
					reply = ReturnValue.NULL;
				} else {
					reply = new DefaultReturnValue(value);
				}
			} else
				reply = ReturnValue.VOID;
		} else {
			reply = create(result, stacktraceOn);
		}

		if (ura)
			return new DefaultReturnValue(URAUtil.toReturn(reply, uraExtend));
		else
			return reply;
	}

	private String toServiceURI(Call call, boolean ura) {
		if (ura)
			return convertURANameToServiceURI(call.getMethodName());
		else
			return new StringBuilder(refineObjectName(call.getObjectName())).append('/').append(call.getMethodName()).toString();
	}

	private String convertURANameToServiceURI(String uraName) {
		// For example, "/meta/Obj.run" splits into "", "meta" and "Obj.run" and becomes
		// "meta/Obj/run". Any other token count, or a command with no dot or a trailing dot,
		// returns the name unchanged. The last dot is used, so "a.b.c" gives "a.b/c".
		String[] tokens = uraName.split("/"); // tokens[1]=metadata,
												// tokens[2]=command
		if (tokens.length != 3)
			return uraName;

		String metadata = tokens[1];
		String command = tokens[2];

		int idx = command.lastIndexOf('.');
		if (idx == -1 || idx == command.length() - 1)
			return uraName;

		String uri = metadata;
		uri += '/';
		uri += command.substring(0, idx);
		uri += '/';
		uri += command.substring(idx + 1);

		return uri;
	}

	private BlocResult callProcessor(String uri, String clientAddress, Object... params) {
		logger.trace("[SIIV1000I] Request '{}'", uri);

		NpcRequest request = new NpcRequest(protocalName, uri, clientAddress, params);
		return processor.process(request);
	}

	private DefaultFault create(BlocResult result, boolean stacktraceOn) {
		try {
			Map<String, Object> faultMap = FaultFactory.normalize(result, NpcProtocolSpec.INSTANCE, stacktraceOn);

			return new DefaultFault(valueOf(faultMap.get("code")), valueOf(faultMap.get("message")), faultMap.get("detail"));
		} catch (Throwable e) {
			logger.warn("Failed to normalized exception '{}'", result.getFailCause(), e);
			return new DefaultFault("Failed to exception normalize '" + e.getMessage() + "'");
		}
	}

	private static String valueOf(Object value) {
		// Keeps null as null instead of turning it into the text "null".
		return value == null ? null : String.valueOf(value);
	}

	private String refineObjectName(String objectName) {
		// Null, "/" and "null/null" object names collapse to "", so the path becomes "/method".
		if (null == objectName || objectName.equals("null/null") || objectName.equals("/"))
			return "";
		else
			return objectName;
	}
}
