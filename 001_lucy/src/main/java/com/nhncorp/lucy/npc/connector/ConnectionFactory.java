package com.nhncorp.lucy.npc.connector;

/**
 * Settings from which connectors are made. A factory is itself an option, so it can be handed to a
 * connector as it is.
 */
public interface ConnectionFactory extends NpcConnectorOption {
}
