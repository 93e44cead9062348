/*
 * Registers the protocol under the name "npc". For each request to generate a handler, it creates
 * a new NpcHandler around the container's request processor and initializes it from the
 * configuration; the module list is not consulted. getManagedPackageNames reports a fixed list of
 * four package names.
 */
package com.nhncorp.lucy.bloc.npc;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.conf.Configuration;
import com.nhncorp.lucy.bloc.core.module.ModuleInfo;
import com.nhncorp.lucy.bloc.core.processor.ContainerRequestProcessor;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolHandler;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolProvider;
import com.nhncorp.lucy.bloc.npc.handler.NpcHandler;

import java.util.Arrays;
import java.util.List;

public class NpcProtocolProvider implements ProtocolProvider {

	public static final String PROTOCOL_NAME = "npc";

	@Override
	public ProtocolHandler generateProtocolHandler(Configuration conf, ContainerRequestProcessor processor,
			List<ModuleInfo> modules) throws BlocException {
		NpcHandler npcHandler = new NpcHandler(processor);
		npcHandler.initialize(conf);
		return npcHandler;
	}

	@Override
	public String getProtocolName() {
		return PROTOCOL_NAME;
	}

	@Override
	public List<String> getManagedPackageNames() {
		return Arrays.asList("com.nhncorp.lucy.net", "com.nhncorp.lucy.rb", "com.nhncorp.lucy.npc",
				"com.nhncorp.lucy.hessian");
	}

}
