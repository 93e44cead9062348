package com.nhncorp.lucy.bloc.core.protocol;

import com.nhncorp.lucy.bloc.core.BlocException;

/**
 * HTTP, TCP와 같은 전송 프로토콜을 실제로 처리하기 위한 프로토콜핸들러 모듈. 프로토콜핸들러는 service container와 외부를 연결해주는 다리 역할을 한다.
 */
public interface ProtocolHandler {

	/**
	 * 이 프로토콜을 이용해 외부 서비스를 시작한다.
	 */
	void start() throws BlocException;

	/**
	 * 이 프로토콜을 이용하는 외부 서비스를 중단한다.
	 */
	void stop() throws BlocException;

	/**
	 * protocol handler의 서비스 실행중 상태여부
	 *
	 * @return true : 실행중, false : 서비스중단
	 */
	boolean isRunning();

	/**
	 * protocol handler controller나 모니터링 등에 활용하기 편하도록 해당 protocol을 가진 handler가 어떤 종류인지
	 * 식별할 수 있는 타입 정보
	 *
	 * @return a protocol name
	 */
	String getProtocolName();

	/**
	 * 처리할 수 있는 최대 worker thread의 수
	 * 
	 * @return 쓰레드 개수
	 */
	int getMaxWorkerThread();
}
