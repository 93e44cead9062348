package com.nhncorp.lucy.common.support;

import java.util.Map;

/**
 * lucy test 작업시 추가 처리가 필요한 경우 구현하는 인터페이스
 *
 */
public interface Addon {

    /**
     * 초기화
     * 
     * @param properties properties
     */
    void init(Map<String, String> properties);

    
    /**
     * Test 전에 처리할 항목
     */
    void before();

    /**
     * Test 후에 처리할 항목
     */
    void after();
    
}
