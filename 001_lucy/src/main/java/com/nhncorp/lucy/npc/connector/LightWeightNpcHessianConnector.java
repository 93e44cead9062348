/*
 * Lightweight connector that speaks NPC through an NpcIOHandler built from the given option.
 */
package com.nhncorp.lucy.npc.connector;

class LightWeightNpcHessianConnector extends LightWeightConnector {
	LightWeightNpcHessianConnector(NpcConnectorOption option)
			throws NpcCallException {
		super(option);
	}
	
	IOHandler getIoHandler(NpcConnectorOption option) {
		return new NpcIOHandler(option);
	}
	
}
