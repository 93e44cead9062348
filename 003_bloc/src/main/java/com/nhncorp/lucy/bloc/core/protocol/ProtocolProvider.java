package com.nhncorp.lucy.bloc.core.protocol;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.conf.Configuration;
import com.nhncorp.lucy.bloc.core.module.ModuleInfo;
import com.nhncorp.lucy.bloc.core.processor.ContainerRequestProcessor;

import java.util.List;

/**
 * HTTP, TCP와 같은 전송 프로토콜을 실제로 처리하기 위한 프로토콜핸들러를 생성하기 위한 모듈 프로토콜핸들러는 service
 * container와 외부를 연결해주는 다리 역할을 한다.
 *
 */
public interface ProtocolProvider {

	/**
	 * 이 ProtocolProvider에 의해 지원되는 프로토콜 이름
	 *
	 * @return 프로토콜 이름
	 */
	String getProtocolName();

	/**
	 * 이 ProtocolProvider에 대한 Protocol Handler를 생성한다.
	 */
	ProtocolHandler generateProtocolHandler(Configuration config,
			ContainerRequestProcessor reqProcessor,
			List<ModuleInfo> moduleInfos) throws BlocException;

	/**
	 * 이 ProtocolProvider가 관리하는 패키지명 목록 목록에 포함되지 않은 패키지에 맵핑되는 패키지의 경우 별도 스레드로
	 * 실행되지 않고 ProtocolHandler의 스레드가 그대로 사용된다.
	 *
	 * @return 패키지 목록
	 */
	List<String> getManagedPackageNames();
}
