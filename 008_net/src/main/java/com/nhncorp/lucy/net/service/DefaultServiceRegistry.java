package com.nhncorp.lucy.net.service;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * {@link ServiceRegistry}의 기본 구현체이다. 별도의 동기화를 하지 않으므로 모든 메소드는 thread-safe 하고
 * 조회성능에도 영향이 없다. 다른 쓰레드에서 실행중인 경우에 대해서 deterministic 하지 않을 뿐이다.
 * 
 */
public class DefaultServiceRegistry implements ServiceRegistry {

    private final ConcurrentMap<String, Object> services;

    public DefaultServiceRegistry() {
        this.services = new ConcurrentHashMap<String, Object>();
    }

    @Override
    public Object getService(String name) {
        return services.get(name);
    }

    public boolean addService(String name, Object service) {
        // putIfAbsent keeps the first registration, so a duplicate name returns false and leaves
        // the existing service. ConcurrentHashMap rejects a null name or service with
        // NullPointerException.
        if (services.putIfAbsent(name, service) == null) {
            return true;
        }
        return false;
    }

    public boolean removeService(String name) {
        // Returns false when nothing was registered under the name.
        return services.remove(name) != null;
    }

}
