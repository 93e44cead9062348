package com.nhncorp.lucy.bloc.core.monitor.satistics;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.monitor.RequestTrace;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolHandler;

/**
 * 프로토콜의 전체 호출자 및 에러 통계를 저장합니다.
 */
public class ProtocolStatistics {
    
    /**
     * Forwards ticks and traces to one InvocationStatistics and exposes it under a
     * protocol-specific MBean name.
     */
    private final ProtocolHandler protocolHandler;

    private final InvocationStatistics stat;

    /**
     * 생성자
     *
     * @param protocolHandler 프로토콜 핸들러
     */
    ProtocolStatistics(ProtocolHandler protocolHandler, InvocationStatistics stat) {
        this.protocolHandler = protocolHandler;
        this.stat = stat;
    }

    /**
     * 한틱을 지나갑니다.
     */
    public void tick() {
        stat.tick();
    }

    /**
     * RequestTrace 통계치를 추가합니다.
     *
     * @param callLog {@link RequestTrace} 객체
     */
    public void add(RequestTrace callLog) {
        stat.add(callLog);
    }

    /**
     * 프로토콜 핸들러를 가져옵니다.
     *
     * @return 프로토콜 핸들러
     */
    public ProtocolHandler getProtocolHandler() {
        return protocolHandler;
    }

    /**
     * MBean을 등록합니다.
     *
     * @param objectNamePrefix 등록할 MBean 이름
     * @throws BlocException MBean을 등록하는 과정에서 발생한 예외
     */
    public void registerMBeans(String objectNamePrefix) throws BlocException {
        // The name gets ",protocol=" plus the handler's protocol name, e.g. prefix "x:type=s"
        // becomes "x:type=s,protocol=p".
        final String subObjectNamePrefix = objectNamePrefix + ",protocol=" + protocolHandler.getProtocolName();
        stat.registerMBeans(subObjectNamePrefix);
    }

    /**
     * MBean을 등록 해제합니다.
     *
     * @param objectNamePrefix MBean 이름
     * @throws BlocException MBean을 해제하는 과정에서 발생한 예외
     */
    public void unregisterMBeans(String objectNamePrefix) throws BlocException {
        // This must build the same name as registerMBeans, so pass the same prefix and keep the
        // protocol name unchanged between the two calls.
        final String subObjectNamePrefix = objectNamePrefix + ",protocol=" + protocolHandler.getProtocolName();
        stat.unregisterMBeans(subObjectNamePrefix);
    }
    
    /**
     * 통계 데이터를 가져옵니다.
     *
     * @return 통계 데이터 객체
     */
    public InvocationStatistics getStatistics() {
        return stat;
    }

}
