/*
 * Carries NpcOption values that are fixed at construction, and each getter returns its stored
 * field. The fields are final, but the additionalOption list and its byte arrays are stored by
 * reference, so changes made to them later through that list still show here.
 */
package com.nhncorp.lucy.npc.option;

import java.nio.charset.Charset;
import java.util.List;

public class ImmutableNpcOption implements NpcOption{
	
	private final long payloadLength;
	private final int transactionId;
	private final boolean isAESCiphered;
	private final Charset payloadCharset;
	private final String nameSpace;
	private final List<List<byte[]>> additionalOption;
	
	
	
	/**
	 * No argument is checked: a null charset, namespace or option list is stored and returned
	 * exactly as given.
	 */
	public ImmutableNpcOption(long payloadLength, int transactionId,
			boolean isAESCiphered, Charset payloadCharset, String nameSpace,
			List<List<byte[]>> additionalOption) {
		this.payloadLength = payloadLength;
		this.transactionId = transactionId;
		this.isAESCiphered = isAESCiphered;
		this.payloadCharset = payloadCharset;
		this.nameSpace = nameSpace;
		this.additionalOption = additionalOption;
	}

	public String getNameSpace() {
		return nameSpace;
	}

	public long getPayloadLength() {
		return this.payloadLength;
	}

	public int getTransactionId() {
		return this.transactionId;
	}

	public boolean isAESCiphered() {
		return this.isAESCiphered;
	}

	public List<List<byte[]>> getAdditionalOption() {
		return this.additionalOption;
	}

	public Charset getPayloadCharset() {
		return this.payloadCharset;
	}

}
