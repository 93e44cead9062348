package com.nhncorp.lucy.npc.connector.lightweight;

import com.nhncorp.lucy.net.call.Call;
import com.nhncorp.lucy.npc.connector.NpcCallException;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * LightWeigtConnector가 사용하는 전문 format별 encoder
 * 
 * <pre>
 * LightWeightNpcEncoder는 NPC 전문 명세에 따라 인코딩을 수행하고,
 * LightWeightNbfpEncoder는 NBFP 전문 명세에 따라 인코딩을 수행한다.
 * </pre>
 * 
 */
public interface LightWeightEncoder {
    /**
     * LightWeigtConnector가 사용하는 전문 포맷 별 인코더 LightWeightNpcEncoder와
     * LightWeightNbfpEncoder가 상속.
     * 
     * @param call
     *            원격 호출 객체
     * @param transactionId
     *            Hessian call, message 데이터 타입으로 순차적으로 증가한다. 폐기 불가능.
     * @param charset
     *            인코딩에 사용할 Charset
     * @throws IOException
     *             네트워크 예외
     * @throws NpcCallException
     *             호출이 예외적으로 실패할 경우
     */
    void encodeAndWrite(Call call, int transactionId, Charset charset) throws IOException, NpcCallException;

    /**
     * LightWeigtConnector가 사용하는 전문 포맷 별 인코더 LightWeightNpcEncoder와
     * LightWeightNbfpEncoder가 상속.
     * 
     * @param message
     *            원격 호출 객체
     * @param transactionId
     *            Hessian call, message 데이터 타입으로 순차적으로 증가한다. 폐기 불가능.
     * @param charset
     *            인코딩에 사용할 Charset
     * @throws IOException
     *             네트워크 예외
     * @throws NpcCallException
     *             호출이 예외적으로 실패할 경우
     */
    void encodeAndWrite(Object message, int transactionId, Charset charset) throws IOException, NpcCallException;

    /**
     * 각 전문 포맷 별 OutputStream을 닫는다.
     * 
     * @throws IOException
     *             네트워크 예외
     */
    void close() throws IOException;
}
