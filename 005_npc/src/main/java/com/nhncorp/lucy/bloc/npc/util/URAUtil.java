/*
 * Recognises messages in the "URA 1.0" namespace and turns a call Reply into an ordered map with
 * StatusCode, StatusMessage and ReturnValue entries. Faults take their status from URAResultCode
 * and their message from toURAMessage. Values get status 0 and "Processed".
 */
package com.nhncorp.lucy.bloc.npc.util;

import com.nhncorp.lucy.net.call.Fault;
import com.nhncorp.lucy.net.call.Reply;
import com.nhncorp.lucy.net.call.ReturnValue;
import com.nhncorp.lucy.npc.NpcMessage;

import java.util.LinkedHashMap;
import java.util.Map;

public final class URAUtil {
	
	private static final String NAMESPACE_URA = "URA 1.0";
	private static final String STATUS_CODE = "StatusCode";
	private static final String STATUS_MESSAGE = "StatusMessage";
	private static final String RETURN_VALUE = "ReturnValue";
	private static final String FAULT_CODE = "code";
	private static final String FAULT_MESSAGE = "message";
	private static final String FAULT_DETAIL = "detail";
	private static final int STATUS_CODE_PROCESSED  = 0;
	private static final String STATUS_MESSAGE_PROCESSED  = "Processed";
	
	/**
	 * Throws, so no instance can be made, even reflectively.
	 */
	private URAUtil(){
		throw new UnsupportedOperationException("");
	}
	
	public static boolean isURAMessage(NpcMessage message){
		// A null namespace yields false instead of a NullPointerException.
		if (message.getNamespace() != null && message.getNamespace().equals(NAMESPACE_URA))
			return true;
		else
			return false;
	}
	
	/**
	 * Same as toReturn(reply, true); any reply that is not a Fault is cast to ReturnValue.
	 */
	public static Map<String, Object> toReturn(Reply reply){
		if (reply instanceof Fault)
			return makeFaultResult((Fault)reply, true);
		else
			return makeValueResult((ReturnValue)reply);
	}
	
	public static Map<String, Object> toReturn(Reply reply, boolean uraExtend){
		if (reply instanceof Fault)
			return makeFaultResult((Fault)reply, uraExtend);
		else
			return makeValueResult((ReturnValue)reply);
	}
	
	private static Map<String, Object> makeValueResult(ReturnValue returnValue){
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put(STATUS_CODE, STATUS_CODE_PROCESSED);
		result.put(STATUS_MESSAGE, STATUS_MESSAGE_PROCESSED);
		result.put(RETURN_VALUE, returnValue.get());
		return result;
	}
	
	private static Map<String, Object> makeFaultResult(Fault fault, boolean uraExtend){
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		// The fault code string is parsed as an int, so a non-numeric code throws
		// NumberFormatException. The stored status is the HTTP code, for example 503 for
		// MODULE_NOT_READY.
		result.put(STATUS_CODE, URAResultCode.getCode(Integer.parseInt(fault.getCode())));
		result.put(STATUS_MESSAGE, toURAMessage(fault));
		
		// The extended form nests code, message and detail in a map; otherwise ReturnValue holds
		// only the detail.
		if (uraExtend){
			Map<String, Object> returnValue = new LinkedHashMap<String, Object>();
			returnValue.put(FAULT_CODE, fault.getCode());
			returnValue.put(FAULT_MESSAGE, fault.getMessage());
			returnValue.put(FAULT_DETAIL, fault.getDetail());
			result.put(RETURN_VALUE, returnValue);
		}else{
			result.put(RETURN_VALUE, fault.getDetail());
		}
		return result;
	}
	
	static String toURAMessage(Fault fault){
		// With message "bad" and detail "x" this gives "bad&detail=x". A null message becomes
		// "null" here, but is returned as is when there is no detail.
		if (fault.getDetail() != null){
			return new StringBuilder(String.valueOf(fault.getMessage()))
				.append("&detail=").append(fault.getDetail().toString()).toString();
		}else{
			return fault.getMessage();
		}
	}

}
