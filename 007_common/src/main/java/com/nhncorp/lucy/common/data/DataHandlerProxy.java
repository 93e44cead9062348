package com.nhncorp.lucy.common.data;

import com.nhncorp.lucy.common.reload.Reloadable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data 읽어들이는 빈도수가 많을 경우 성능 향상을 위해 Data 캐쉬를 지원하는 데이터 핸들러 프록시 클래스이다.
 * 모든 데이터를 캐쉬하므로 데이터 양이 어느정도 여유있는 상황에서만 사용하는 것이 좋다.
 * 캐쉬된 값은 갱신되지 않으므로 서비스 데이터 변경시 어플리케이션을 다시 구동해야 한다.
 */
public class DataHandlerProxy extends AbstractDataHandler {

    /**
     * Caches belong to this proxy instance and are never invalidated. Proxies made for
     * sub-handlers start with their own empty caches.
     */
    private ConcurrentHashMap<String, String> cachedValueMap = new ConcurrentHashMap<String, String>();

    private ConcurrentHashMap<String, List<String>> cachedValueListMap = new ConcurrentHashMap<String, List<String>>();

    private DataHandler dataHandler;
    
    /**
     * The default base constructor is used, so reload is off and name and location stay null
     * unless set.
     */
    public DataHandlerProxy(DataHandler dataHandler) {
        this.dataHandler = dataHandler;
    }

    @Override
    protected void initialize() {
        // Loading is delegated only to a Reloadable handler. The caches are not cleared, so values
        // cached earlier are still returned.
        if (dataHandler instanceof Reloadable) {
            ((Reloadable)dataHandler).load();
        }
    }
    
    public void destroy() {
        dataHandler.destroy();
    }

    public boolean containsKey(String key) {
        return dataHandler.containsKey(key);
    }

    /**
     * 캐쉬 기능이 추가되었다는 점에서 함수 동작이 다르다.
     */
    public String get(String key) throws DataHandlerException {
        // Rejected explicitly because ConcurrentHashMap.get(null) would throw
        // NullPointerException.
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }

        String value = cachedValueMap.get(key);

        // Null also means "not cached". A missing key throws from the delegate before put, so
        // failures are never cached and are retried on each call. Two threads may both miss and
        // fetch, and the last put wins.
        if (value == null) {
            if (log.isDebugEnabled()) {
                log.debug("-- caching : key(" + key + "), value(" + value + ")");
            }

            value = dataHandler.get(key);
            cachedValueMap.put(key, value);
        }

        return value;
    }

    public String getRootName() {
        return dataHandler.getRootName();
    }

    /**
     * 캐쉬 기능이 추가되었다는 점에서 함수 동작이 다르다.
     */
    public List<String> getValues(String key) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }

        List<String> values = cachedValueListMap.get(key);

        if (values == null) {
            if (log.isDebugEnabled()) {
                log.debug("-- caching : key(" + key + "), value(" + values + ")");
            }

            // The delegate's list is stored and returned as is, so later callers share that same
            // instance.
            values = dataHandler.getValues(key);
            cachedValueListMap.put(key, values);
        }

        return values;
    }

    /**
     * 결과를 캐쉬 기능이 있는 프록시로 감싸서 리턴한다.
     */
    public List<DataHandler> selectAll(String key) throws DataHandlerException {
        return wrap(dataHandler.selectAll(key));
    }

    public DataHandler peek(String key) {
        DataHandler subDataHander = dataHandler.peek(key);

        // A null result from peek is passed through unwrapped.
        return subDataHander != null ? wrap(subDataHander) : null;
    }

    /**
     * 결과를 캐쉬 기능이 있는 프록시로 감싸서 리턴한다.
     */
    public DataHandler select(String key) throws DataHandlerException {
        return wrap(dataHandler.select(key));
    }
    
    /**
     * 결과를 캐쉬 기능이 있는 프록시로 감싸서 리턴한다.
     */
    public List<DataHandler> peekAll(String path) {
        return wrap(dataHandler.peekAll(path));
    }
    
    /**
     * 결과를 캐쉬 기능이 있는 프록시로 감싸서 리턴한다.
     */
    public List<DataHandler> peekChildren() {
        return wrap(dataHandler.peekChildren());
    }

    protected DataHandler wrap(DataHandler handler) {
        return new DataHandlerProxy(handler);
    }

    /**
     * Every handler is wrapped in order, so caching extends to the whole selected subtree.
     */
    protected List<DataHandler> wrap(List<DataHandler> handlers) {
        List<DataHandler> wrapper = new ArrayList<DataHandler>(handlers.size());
        for (DataHandler handler : handlers) {
            wrapper.add(new DataHandlerProxy(handler));
        }

        return wrapper;
    }
}
