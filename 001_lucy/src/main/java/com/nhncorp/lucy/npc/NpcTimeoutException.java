package com.nhncorp.lucy.npc;

import com.nhncorp.lucy.net.invoker.exception.RemoteCommunicationTimeoutException;

/**
 * Set on an invocation future when no NPC reply arrived in time.
 */
public class NpcTimeoutException extends RemoteCommunicationTimeoutException {

    private static final long serialVersionUID = 3846131227880587012L;

    public NpcTimeoutException(String message) {
        super(message);
    }
}
