/*
 * Extends NpcStreamDataStruct with reading the unread remainder of child values.
 */
package com.nhncorp.lucy.npc.stream;

public interface NonBottomNpcStreamDataStruct extends NpcStreamDataStruct {
	void readChildsRemainingMessage();
}
