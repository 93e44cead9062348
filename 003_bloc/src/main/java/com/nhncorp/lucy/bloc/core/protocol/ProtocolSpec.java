package com.nhncorp.lucy.bloc.core.protocol;

import com.nhncorp.lucy.bloc.core.validation.Converter;

/**
 * 각 프로토콜마다 지원하는 타입 성능이 다르기 때문에, 각 프로토콜이 지원하는 타입의 한계를 표현한다.
 *
 */
public interface ProtocolSpec {

	/**
	 * 모든 타입을 지원한다.
	 */
	ProtocolSpec SUPPORT_ALL = new ProtocolSpec() {
		// Passes values through unchanged, accepts every type and returns no converter. Under the
		// getConverter contract, null means there is nothing to convert.
		@Override
		public Object toAcceptableType(Object value) {
			return value;
		}

		@Override
		public boolean isAcceptable(Class<?> type) {
			return true;
		}

		@Override
		public <T, U> Converter<T, U> getConverter(Class<T> from, Class<U> to) {
			return null;
		}
	};

	/**
	 * 해당 타입을 수용할 수 있는지 여부를 확인한다.
	 *
	 * @param type
	 * @return 수용가능하면 true
	 */
	boolean isAcceptable(Class<?> type);

	/**
	 * 입력값을 수용가능한 타입으로 변환한다.
	 *
	 * @param value
	 * @return 수용가능한 타입으로 변환된 값. 변환할 수 없다면 null
	 */
	Object toAcceptableType(Object value);

	/**
	 * 해당 타입을 수용가능한 타입으로 변환하기 위한 Converter
	 *
	 * @param from
	 * @param to
	 * @return T에서 U로 변환하는 Converter. 변환 대상이 아니라면 null
	 */
	<T, U> Converter<T, U> getConverter(Class<T> from, Class<U> to);
}
