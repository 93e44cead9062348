/*
 * Checked exception for failed connections, sends, key exchanges and cancelled calls; each
 * constructor only passes its message and cause on to Exception.
 */
package com.nhncorp.lucy.npc.connector;

/**
 * 
 * NPC Connection 에러 처리용 class.
 * 
 * 
 */
public class NpcCallException extends Exception {

	private static final long serialVersionUID = -2386844076361039899L;

	public NpcCallException() {
		super();
	}

	public NpcCallException(String message, Throwable cause) {
		super(message, cause);
	}

	public NpcCallException(String message) {
		super(message);
	}

	public NpcCallException(Throwable cause) {
		super(cause);
	}
}
