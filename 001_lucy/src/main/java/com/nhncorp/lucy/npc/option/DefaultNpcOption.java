/*
 * Single shared NpcOption holding fixed defaults: no namespace, zero payload length and
 * transaction id, no AES, no additional options, and MS949 as the payload charset.
 */
package com.nhncorp.lucy.npc.option;

import java.nio.charset.Charset;
import java.util.List;

public final class DefaultNpcOption implements NpcOption{

	private static DefaultNpcOption defaultNpcOption = new DefaultNpcOption();
	/**
	 * Charset.forName throws if the runtime lacks MS949, which fails class initialization.
	 */
	private static Charset defaultCharset = Charset.forName("MS949");
	
	private DefaultNpcOption() {

	}

	public static DefaultNpcOption get() {
		return defaultNpcOption;
	}

	public String getNameSpace() {
		return null;
	}

	public long getPayloadLength() {
		return 0L;
	}

	public int getTransactionId() {
		return 0;
	}

	public boolean isAESCiphered() {
		return false;
	}

	public List<List<byte[]>> getAdditionalOption() {
		return null;
	}

	public Charset getPayloadCharset() {
		return defaultCharset;
	}

}
