/*
 * Holds per-call details (protocol, remote address, object factory and an attachment) in an
 * insertion-ordered map that each thread owns separately. A single shared instance offers typed
 * getters and setters. Each one reads or writes the current thread's map under the name of a KEY
 * constant, so a value set on one thread is never seen by another. Pooled threads should call
 * clear once a call ends, because otherwise the map carries over to the next task on that thread.
 */
package com.nhncorp.lucy.bloc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 불특정 객체의 에트리뷰트(attribute)를 쓰레드 로컬에 정의하고<br/>
 * 쓰레드에 상수로 동작한다. 기본적으로 FIFO를 따라 저장되는데,<br/>
 * 이를 의도적으로 바꿀 수 있다면, 주의해서 사용할 것.
 * 
 */
public final class InvocationContext {
    /**
     * Constant names become the map keys through name(), so renaming a constant changes the key
     * under which values are stored.
     */
    private static enum KEY {
        /**
         * 프로토콜
         */
        PROTOCOL,

        /**
         * 원격지(원경지) 주소
         */
        ADDRESS,

        /**
         * 오브젝트 팩토리
         */
        OBJECT_FACTORY,

        /**
         * 첨부 객체
         */
        ATTACHMENT
    }

    private static class ThreadLocalMap extends ThreadLocal<Map<String, Object>> {

        @Override
        protected Map<String, Object> initialValue() {
            // LinkedHashMap keeps entries in insertion order, and each thread gets its own fresh
            // map on its first get.
            return new LinkedHashMap<String, Object>();
        }

        public void put(String key, Object value) {
            get().put(key, value);
        }

        public Object get(String key) {
            return get().get(key);
        }

        public String getString(String key) {
            return get().get(key) == null ? null : (String) get()
                    .get(key);
        }

        public void clear() {
            get().clear();
            // remove drops the thread's map entirely, so the next access builds a new empty map
            // through initialValue.
            remove();
        }
    }

    private static ThreadLocalMap threadLocalMap = new ThreadLocalMap();
    private static InvocationContext invocationContext = new InvocationContext();

    public static InvocationContext getInstance() {
        return invocationContext;
    }

    private InvocationContext() {
    }

    public String getProtocol() {
        return threadLocalMap.getString(KEY.PROTOCOL.name());
    }

    public void setProtocol(String protocol) {
        threadLocalMap.put(KEY.PROTOCOL.name(), protocol);
    }

    public String getRemoteAddr() {
        return threadLocalMap.getString(KEY.ADDRESS.name());
    }

    public void setRemoteAddr(String remoteAddr) {
        threadLocalMap.put(KEY.ADDRESS.name(), remoteAddr);
    }

    public ObjectFactory getObjectFactory() {
        return (ObjectFactory) threadLocalMap.get(KEY.OBJECT_FACTORY.name());
    }

    public void setObjectFactory(ObjectFactory objectFactory) {
        threadLocalMap.put(KEY.OBJECT_FACTORY.name(), objectFactory);
    }

    public Object getAttachment() {
        return threadLocalMap.get(KEY.ATTACHMENT.name());
    }

    public void setAttachment(Object attachment) {
        threadLocalMap.put(KEY.ATTACHMENT.name(), attachment);
    }

    public void clear() {
        threadLocalMap.clear();
    }
}
