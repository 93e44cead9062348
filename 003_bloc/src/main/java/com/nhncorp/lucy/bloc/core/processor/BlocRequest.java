package com.nhncorp.lucy.bloc.core.processor;

import com.nhncorp.lucy.bloc.core.protocol.ProtocolSpec;

/**
 * 클라이언트의 요청 데이터를 의미
 */
public interface BlocRequest {

    /**
     * 서비스 Path
     */
    String getPath();

    /**
     * LUCY rpc, HTTP 등의 Protocol
     */
    String getProtocol();

    /**
     * LUCY protocol의 추가 기능을 위한 정보
     */
    ProtocolSpec getProtocolSpec();

    /**
     * 호출자 IP 주소
     */
    String getClientAddress();

    /**
     * procedure 호출을 위한 인자들
     */
    Object[] getArguments();

}
