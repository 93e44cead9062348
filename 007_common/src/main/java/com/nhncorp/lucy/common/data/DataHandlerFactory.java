package com.nhncorp.lucy.common.data;

import com.nhncorp.lucy.common.config.model.DataHandlerInfo;
import com.nhncorp.lucy.common.util.SpringObjectFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Node;

/**
 * <code>DataHandler</code> 객체를 어플리케이션 컨텍스트에서 사용하기 위한 factory 클래스.
 * 데이터 핸들러를 이용하여 다루게 될 문서의 경로를 가지고 있는 location과 데이터 핸들러의 이름을 통해 
 * configuration정보를 전달 받아 데이터 핸들러 객체를 초기화한다.
 */
public class DataHandlerFactory {

    static final String DEFAULT_LOCATION = "data.xml";
    
    static final Log log = LogFactory.getLog(DataHandlerFactory.class);
    
    /**
     * Registry shared across the process. ConcurrentHashMap allows concurrent lookup and
     * registration but rejects a null name or handler with NullPointerException.
     */
    private static Map<String, DataHandler> HANDLERS = new ConcurrentHashMap<String, DataHandler>();

    /**
     * Configuration 정보를 통해 data handler를 초기화 한다.
     * 
     * @param handlerInfo configuration 
     * @return data handler 객체
     */
    public static DataHandler init(DataHandlerInfo handlerInfo) {
        
        // The cast below requires the result to extend AbstractDataHandler. DataHandlerProxy does,
        // but a Spring-created type that does not fails with ClassCastException.
        DataHandler handler = create(handlerInfo.getType(), handlerInfo.getLocation());
        
        if (handlerInfo.isCached()) {
            handler = new DataHandlerProxy(handler);
        }
        
        ((AbstractDataHandler)handler).setHandlerName(handlerInfo.getName());
        
        // Registering under an existing name replaces the previous handler without destroying it.
        HANDLERS.put(handlerInfo.getName(), handler);
        
        return handler;
    }
    
    /**
     * 데이터를 담고 있는 로컬의 xml 파일로부터 <code>DataHandler</code> 객체를 생성한다.<br>
     * <code>XML</code> 문서나,Dom4J 등의 코드에서 데이터를 직접 사용하는 object 로 부터도 생성할 수 있다.
     * 
     * @param location jar 내부의 xml 파일일 경우 "/" 로 시작하는 절대 경로.
     * @return data handler 객체
     */
    public static DataHandler create(String location) {
        return create("jaxp", location);
    }
    
    public static DataHandler create(String handlerType, String location) {
        // A null or empty location falls back to data.xml.
        if (StringUtils.isEmpty(location)) {
            location = DEFAULT_LOCATION;
        }

        DataHandler handler;
        // "dom4j" and "jaxp" match in any letter case. Any other type, including null, is passed
        // with the location to SpringObjectFactory, and the result must implement DataHandler.
        if ("dom4j".equalsIgnoreCase(handlerType)) {
            handler = new Dom4jXmlDataHandler(location);
        } else if ("jaxp".equalsIgnoreCase(handlerType)) {
            handler = new JaxpXmlDataHandler(location);
        } else {
            handler = (DataHandler) SpringObjectFactory.getInstance().getObject(handlerType, location);
        }
        
        return handler;
    }

    /**
     * <code>XML</code> 문서나,<code>Dom4J</code> 등의 코드에서 데이터를 직접 사용하는 
     * object 로 부터 <code>DataHandler</code> 객체를 생성한다.
     * 
     * @param root DOM tree 구조를 생성할 수 있는 root node.
     * @return data handler 객체
     */
    public static DataHandler wrap(Node root) {
        return new Dom4jXmlDataHandler(root);
    }
    
    public static DataHandler wrap(org.w3c.dom.Node root) {
       return new JaxpXmlDataHandler(root);
    }

    public static DataHandler init(DataHandler dataHandler) {
        return init("default", dataHandler);
    }

    public static DataHandler init(String name, DataHandler dataHandler) {
        // Returns the handler previously registered under this name, or null, not the one just
        // passed.
        return HANDLERS.put(name, dataHandler);
    }

    public static DataHandler getDataHandler() throws IllegalStateException {
        return getDataHandler("default");
    }

    public static DataHandler getDataHandler(String name) throws IllegalStateException {
        DataHandler dataHandler = HANDLERS.get(name);
        if (dataHandler == null) {
            throw new IllegalStateException("data handler '" + name + "' is not initialized");
        }
        return dataHandler;
    }
    
    /**
     * The handler is removed before it is destroyed, so lookups afterwards throw
     * IllegalStateException. An unknown name is ignored.
     */
    public static void destroy(String name) {
        DataHandler dataHandler = HANDLERS.remove(name);
        if (dataHandler != null) {
            dataHandler.destroy();
        }
    }
}
