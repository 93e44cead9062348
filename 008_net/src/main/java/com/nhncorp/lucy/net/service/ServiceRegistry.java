package com.nhncorp.lucy.net.service;

/**
 * Service Object 입장에서는 Service Registry가 DI Container와 동일하다. 따라서 원격객체에게 전달할 Service
 * Object의 조회를 담당하는 interface이다.
 * 
 */
public interface ServiceRegistry {

    /**
     * DefaultServiceRegistry returns null for an unregistered name.
     */
    Object getService(String name);

}
