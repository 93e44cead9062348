package com.nhncorp.lucy.net.invoker.timeout;

/**
 * method의 실행시간이 timeout 시간보다 오래걸릴 경우에 exception을 던지는
 * 방법을 정의한 인터페이스이다.
 * 
 */
public interface TimeoutHandler {

    /**
     * Returns the exception instead of throwing it, so the caller decides how to raise it.
     */
    Exception timeout();
}
