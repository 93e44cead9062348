/*
 * Makes one blocking remote call to a named bean method over a fresh connector. It returns the
 * unwrapped value, or throws on a fault or any other reply.
 */
package com.nhncorp.lucy.bloc.npc.util;

import com.nhncorp.lucy.net.call.Fault;
import com.nhncorp.lucy.net.call.ReturnValue;
import com.nhncorp.lucy.npc.connector.NpcHessianConnector;

import java.net.InetSocketAddress;

public class NpcCaller {
	
	public static Object call(String host, int port, String beanName, String method, Object ... param) throws Exception{
		NpcHessianConnector connector = null;
		try {
			connector = new NpcHessianConnector(new InetSocketAddress(host, port), true);
			connector.setTimeout(999999999L);
			// await() blocks until the reply arrives; a Fault becomes an Exception carrying its
			// code, message and detail.
			Object result = connector.execute(beanName, method, param).await().getReturnValue();

			if(result instanceof ReturnValue){
				return ((ReturnValue) result).get();
			}else if(result instanceof Fault){
				Fault fault = (Fault)result;
				throw new Exception("NPC fault {code="+fault.getCode()+",message="+fault.getMessage()+",detail="+fault.getDetail()+"}");
			}
			throw new Exception("unexpected result: "+result);
		}finally{
			if(connector != null)
				connector.dispose();
		}
	}

}
