/*
 * Immutable carrier for one call handed to the request processor: protocol name, service path,
 * client address and argument array. The array is stored and returned as the same reference, not
 * copied. The protocol spec is always the shared NpcProtocolSpec instance.
 */
package com.nhncorp.lucy.bloc.npc;

import com.nhncorp.lucy.bloc.core.processor.BlocRequest;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolSpec;

public class NpcRequest implements BlocRequest {

	private final String path;
	private final String clientAddress;
	private final Object[] args;
	private final String protocalName;

	public NpcRequest(String protocalName, String path, String clientAddress, Object[] args) {
		this.protocalName = protocalName;
		this.path = path;
		this.clientAddress = clientAddress;
		this.args = args;
	}

	@Override
	public String getProtocol() {
		return protocalName;
	}

	@Override
	public ProtocolSpec getProtocolSpec() {
		return NpcProtocolSpec.INSTANCE;
	}

	@Override
	public String getClientAddress() {
		return clientAddress;
	}

	@Override
	public Object[] getArguments() {
		return args;
	}

	@Override
	public String getPath() {
		return path;
	}

}
