/*
 * Asks a service for host addresses over a lightweight connection built on NbfpIOHandler, and
 * turns the nested-list reply into socket addresses. The no-argument constructor uses one shared
 * NpcConnectionFactory aimed at NbfpConstant.BOX_SERVICE_HOST_1. invokeAndParseAddress sends one
 * call, waits for the result and keeps only ports of the NPC_TCP type, in random order.
 */
package com.nhncorp.lucy.npc.connector;

import com.nhncorp.lucy.net.invoker.InvocationFuture;
import com.nhncorp.lucy.net.invoker.exception.FailureException;
import com.nhncorp.lucy.npc.util.NbfpPortTypeUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class LightWeightNbfpConnector extends LightWeightConnector {
	private final Logger logger = Logger.getLogger(getClass().getName());
	/**
	 * Created lazily by getConnectorOption and shared by every connector built with the
	 * no-argument constructor.
	 */
	private static NpcConnectionFactory factory = null;

	LightWeightNbfpConnector() throws NpcCallException {
		super(getConnectorOption());
		
	}
	LightWeightNbfpConnector(NpcConnectorOption option) throws NpcCallException {
		super(option);
	}
	
	IOHandler getIoHandler(NpcConnectorOption option) {
		return new NbfpIOHandler(option);
	}	
	
	/**
	 * Blocks on await until the reply arrives, then parses the returned list. An exception from
	 * get reaches the caller.
	 */
	@SuppressWarnings("unchecked")
	List<InetSocketAddress> invokeAndParseAddress(String service,
			String methodName, Object... objects) throws NpcCallException, FailureException, InterruptedException  {
		final InvocationFuture future = invoke(service, methodName, objects);
		final List<Object> addressList = (List<Object>)future.await().get();
		return parseAddress(addressList);
	}
	

	/**
	 * response를 파싱해서 서비스호스트 리스트를 얻어낸다.
	 * 
	 * <pre>
	 * [
	 *     0, 
	 *     [
	 *         [
	 *             hostName, 
	 *             ipAddress, 
	 *             [
	 *                 [port, portType], 
	 *                 [...]
	 *             ]
	 *         ], 
	 *         [...]
	 *     ], 
	 *     [
	 *         [
	 *             hostName,
	 *             ipAddress
	 *         ]
	 *     ]
	 * ]
	 * </pre>
	 *
	 * @throws NpcCallException
	 */
	@SuppressWarnings("unchecked")
	private List<InetSocketAddress> parseAddress(List<Object> addressList) throws NpcCallException {
		// A response with fewer than two elements raises NpcCallException. Element
		// 1 holds the host entries.
		if(addressList.size() >= 2) {
			// Host entries need exactly three elements (name, address, port list) and port entries
			// exactly two (port, type); anything else is skipped. The third list in the reply is
			// not read.
			final List<Object> addresses = (List<Object>) addressList.get(1);
			final List<InetSocketAddress> supportedAddressSet = new ArrayList<InetSocketAddress>();
			final List<String> unsupportedAddressSet = new ArrayList<String>();
			
			for(Object eachAddress : addresses) {
				if(((List<Object>)eachAddress).size() != 3) {
					continue;
				}
				
				String address = (String)((List<Object>)eachAddress).get(1);
				List<Object> portSet = (List<Object>)((List<Object>)eachAddress).get(2);
				for(Object eachPort : portSet) {
					if(((List<Object>)eachPort).size() != 2) {
						continue;
					}
					int port = (Integer)((List<Object>)eachPort).get(0);
					int portType = (Integer)((List<Object>)eachPort).get(1);
					// Example: [name, ip, [[7000, T], [7001, U]]], where T is NPC_TCP's type,
					// yields only ip:7000. Port 7001 is logged as unsupported if U matches another
					// NbfpPortTypeUtils value, and dropped without a log entry if it matches none.
					if (portType == NbfpPortTypeUtils.NPC_TCP.getPorType()) {
						supportedAddressSet.add(new InetSocketAddress(address, port));
					} else {
						for(NbfpPortTypeUtils unsupportedPortType : NbfpPortTypeUtils.values()) {
							if (portType == unsupportedPortType.getPorType()) {
								unsupportedAddressSet.add(address + ":" + port 
										+ ", type:" + unsupportedPortType);
								break;
							}
						}
					}
				}
				
			}
			if(logger.isLoggable(Level.INFO)) {
				logger.info("Supported Address List=" + supportedAddressSet
						+ ", Unsupported Address List=" + unsupportedAddressSet);
			}
			// The order is randomized on every call. The list is empty when no TCP port was found.
			Collections.shuffle(supportedAddressSet);
			return supportedAddressSet;
		} else {
			throw new NpcCallException("response is invalid. value:" + addressList);
		}
	}
	
	/**
	 * Synchronized so that concurrent first uses create a single factory, which then serves as the
	 * option for the no-argument constructor.
	 */
	private synchronized static NpcConnectionFactory getConnectorOption() {
		if(factory == null) {
			factory = new NpcConnectionFactory();
			factory.setAddress(NbfpConstant.BOX_SERVICE_HOST_1);
		}
		
		return factory;
	}
	
}
