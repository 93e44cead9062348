/*
 * Shared rule set for this protocol. It accepts every type except exactly BigInteger and
 * BigDecimal and offers no converters. It replaces return values of those two classes with their
 * toString text, matching by exact class.
 */
package com.nhncorp.lucy.bloc.npc;

import com.nhncorp.lucy.bloc.core.protocol.ProtocolSpec;
import com.nhncorp.lucy.bloc.core.validation.Converter;

import java.math.BigDecimal;
import java.math.BigInteger;

public final class NpcProtocolSpec implements ProtocolSpec {

	public static final NpcProtocolSpec INSTANCE = new NpcProtocolSpec();

	private NpcProtocolSpec() {
	}

	@Override
	public boolean isAcceptable(Class<?> type) {
		if (type == BigInteger.class || type == BigDecimal.class) {
			return false;
		}
		return true;
	}

	@Override
	public <T, U> Converter<T, U> getConverter(Class<T> fromType, Class<U> toType) {
		return null;
	}

	@Override
	public Object toAcceptableType(Object returnData) {
		// returnData must not be null, since getClass is called on it.
		if (returnData.getClass() == BigInteger.class || returnData.getClass() == BigDecimal.class) {
			return returnData.toString();
		}
		return returnData;
	}
}
