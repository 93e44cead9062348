package com.nhncorp.lucy.common.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 실행된 Process 의 스트림을 핸들링 하는 인터페이스
 *
 */
public interface ExecuteStreamHandler {
    
    /**
     * 프로세스의 입력 스트림 설정
     * 
     * @param pos
     * @throws IOException
     */
    void setProcessInputStream(OutputStream pos) throws IOException;

    
    /**
     * 프로세스의 출력 스트림 설정
     * 
     * @param pis
     * @throws IOException
     */
    void setProcessOutputStream(InputStream pis) throws IOException;

    
    /**
     * 프로세스의 에러 스트림 설정
     * 
     * @param pes
     */
    void setProcessErrorputStream(InputStream pes);
    
    
    /**
     * 스트림 처리 시작
     */
    void start();

    
    /**
     * 스트림 처리 종료
     */
    void stop();
}
