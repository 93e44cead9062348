package com.nhncorp.lucy.common.runtime;

/**
 * Process 객체의 Time out이 발생한것을 관찰하는 인터페이스 
 *
 */
public interface TimeoutObserver {
    
    /**
     * Watchdog 객체로 부터 Process객체의 time out 이 발생한것을 전달 받음
     * 
     * @param watchdog Watchdog 객체
     */
    void timeoutOccured(Watchdog watchdog);

}
