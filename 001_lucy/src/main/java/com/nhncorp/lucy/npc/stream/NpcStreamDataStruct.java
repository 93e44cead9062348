/*
 * Shared contract for stream-backed values: reading leftover bytes, checking for more, and
 * querying or changing a StreamObjectState.
 */
package com.nhncorp.lucy.npc.stream;

import com.nhncorp.lucy.npc.IllegalProtocolException;

public interface NpcStreamDataStruct {
	
	/**
	 * These are the same fifteen type bytes the decoder dispatches on. Interface fields are
	 * implicitly static and final.
	 */
	public int[] OBJECT_START_CHARS = { 's', 'S', 'N', 'T', 'F', 'C', 'I', 'L', 'D', 'd', 'b', 'B', 'V', 'M',
			'Z' };
	/**
	 * All three end markers are 'z', the byte the decoder's isFinished checks.
	 */
	public int LIST_END_CHAR = 'z';
	public int MAP_END_CHAR = 'z';
	public int REPLY_END_CHAR = 'z';
	
	void readRemainingMessage() throws IllegalProtocolException;
	boolean hasMoreMessage();
	boolean checkState(StreamObjectState state);
	void changeState(StreamObjectState state);
}
