package com.nhncorp.lucy.bloc.core.protocol;

import java.util.Map;

/**
 * Protocol Handler에 의해 실행되는 서비스를 외부에 IDL 형태로 제공하기 위한 모듈
 *
 */
public interface IdlProvider {

	/**
	 * 이 IdlProvider에 의해 지원되는 프로토콜 이름
	 *
	 * @return 프로토콜 이름
	 */
	String getProtocolName();

	/**
	 * request message를 정의하는 IDL을 생성한다.
	 *
	 * @return key : service name, value : protocol definition의 Map
	 */
	Map<String, String> getIdls();
}
