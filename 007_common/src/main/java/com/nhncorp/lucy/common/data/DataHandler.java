package com.nhncorp.lucy.common.data;

import java.util.List;

/**
 * 계층적 데이터를 XPath 와 같은 key 를 이용하여 다루기 위한 기능을 제공한다.
 */
public interface DataHandler {

    /**
     * 데이터 핸들러의 이름을 리턴한다.
     * 
     * @return 데이터 핸들러의 이름
     */
    String getHandlerName();

    /**
     * 데이터 핸들러에서 바라보고 있는 문서의 파일 경로.
     * 
     * @return
     */
    String getLocation();

    /**
     * root 아래 key 에 일치하는 <code>DataHandler</code> 객체를 리턴한다.
     * 데이터를 만들어야 할 경우 할 경우에는 key 되는 데이터에 하위 데이터가 존재하는지 체크하여, 데이터를 등록하기 위해 사용한다.
     * 
     * @param key XPath 형식의 키
     * @return sub config data handler
     */
    DataHandler peek(String key);

    /**
     * root 아래 path 에 일치하는 <code>DataHandler</code> 객체 목록을 리턴한다.
     * 데이터를 만들어야 할 경우 할 경우에는 key 되는 데이터에 하위 데이터가 존재하는지 체크하여, 데이터를 등록하기 위해 사용한다.
     *
     * @param path XPath 형식의 키
     * @return sub data handler 집합
     */
    List<DataHandler> peekAll(String path);


    /**
     * root 하위의 모든 자식 node 에 일치하는 <code>DataHandler</code> 객체 목록을 리턴한다.
     * 데이터를 만들어야 할 경우 할 경우에는 key 되는 데이터에 하위 데이터가 존재하는지 체크하여, 데이터를 등록하기 위해 사용한다.
     *
     * @return 자식 dataHandler 집합
     */
    List<DataHandler> peekChildren();

    /**
     * root 아래 key 에 일치하는 <code>DataHandler</code> 객체를 리턴한다.<br>
     * key 에 일치하는 <code>DataHandler</code> 객체가 없을시 <code>DataHandlerException</code> 을 발생시킨다.
     * 
     * @param key XPath 형식의 키
     * @return sub config data handler
     */
    DataHandler select(String key) throws DataHandlerException;

    /**
     * root 아래 key 에 일치하는 <code>DataHandler</code> 객체들을 리턴한다.<br>
     * key 에 일치하는 <code>DataHandler</code> 객체가 없을시 <code>DataHandlerException</code> 을 발생시킨다.
     * 
     * @param key XPath 형식의 키
     * @return sub data handler 집합
     */
    List<DataHandler> selectAll(String key) throws DataHandlerException;

    /**
     * root 하위의 모든 자식 node 에 일치하는 <code>DataHandler</code> 객체들을 리턴한다.<br>
     * 자식 node 가 없을시 <code>DataHandlerException</code> 을 발생시킨다.
     *
     * @return 자식 data handler 배열
     */
    List<DataHandler> selectChildren() throws DataHandlerException;
    
    /**
     * {@link DataHandler#peek(String)} 와 같다.
     */
    DataHandler subConfig(String key);

    /**
     * {@link DataHandler#select(String)} 와 같다.
     */
    DataHandler subconfig(String key) throws DataHandlerException;
    
    /**
     * {@link DataHandler#selectAll(String)} 와 같다.
     */
    List<DataHandler> subConfigs(String key) throws DataHandlerException;
    
    /**
     * {@link DataHandler#peekAll(String)} 와 같다.
     */
    List<DataHandler> sublists(String path);

    /**
     * {@link DataHandler#selectChildren()} 와 같다.
     */
    List<DataHandler> childConfigs() throws DataHandlerException;

    /**
     * 데이터 핸들러에서 현재 바라보고 있는 root 객체의 이름을 리턴한다.
     * 
     * @return root 객체의 이름
     */
    String getRootName();
    
    /**
     * 현재 바라보고 있는 root 객체에서 key 에 존재하는 데이터가 있는지 check 한다.
     * 
     * @param key key XPath 형식의 키
     * @return key 가 포함되었다면 true, 그렇지 않다면 false 를 리턴한다.
     */
    boolean containsKey(String key);

    /**
     * 데이터 핸들러의 데이터 중 key 에 해당하는 하나의 데이터를 문자열로 리턴한다.<br>
     * key 에 일치하는 데이터가 없을시 <code>DataHandlerException</code> 을 발생시킨다.
     * 
     * @param key <code>DataHandler</code> XPath 형식의 키를 지정한다.
     * @return key 에 해당하는 데이터를 문자열로 리턴한다.
     * @throws DataHandlerException key 에 해당하는 데이터가 없을 경우
     */
    String get(String key) throws DataHandlerException;

    /**
     * 데이터 핸들러의 데이터 중 key 에 해당하는 하나의 데이터를 문자열로 리턴한다.<br>
     * key 에 일치하는 데이터가 없을시 defaultValue 값을 리턴한다.
     * 
     * @param key <code>DataHandler</code> XPath 형식의 키를 지정한다.
     * @param defaultValue 해당하는 데이터 없을시 사용할 default 값.
     * @return key 에 해당하는 데이터를 문자열로 리턴한다. key에 해당하는 데이터가 없을 경우 defaultValue 값을 리턴한다.
     */
    String get(String key, String defaultValue);

    /**
     * 데이터 핸들러의 데이터 중 key 값에 해당하는 boolean 값을 리턴한다.<br>
     * key 에 일치하는 데이터가 boolean 값이 아니거나 데이터가 없을 경우 false 를 리턴한다.<br>
     * key 에 일치하는 데이터가 여러개일 경우 첫번째 데이터를 리턴한다.
     * 
     * @param key <code>DataHandler</code> XPath 형식의 키를 지정한다.
     * @return <code>DataHandler</code> key 에 해당하는 데이터 중 첫번째 데이터를 boolean 값으로 리턴한다.
     */
    boolean getBoolean(String key) throws DataHandlerException;

    /**
     * 데이터 핸들러의 데이터 중 key 값에 해당하는 boolean 값을 리턴한다.<br>
     * key 에 일치하는 데이터가 없거나 boolean 값이 아닌 경우 <code>DataHandlerException</code> 을 발생시키지 않고 
     * defaultValue 값을 리턴한다.<br>
     * key 에 일치하는 데이터가 여러개일 경우 첫번째 데이터를 리턴한다.
     * 
     * @param key <code>DataHandler</code> XPath 형식의 키를 지정한다.
     * @param defaultValue 해당하는 데이터 없을시 사용할 default 값.
     * @return <code>DataHandler</code> key 에 해당하는 데이터 중 첫번째 데이터를 boolean 값으로 리턴한다. 
     * key에 해당하는 데이터가 없을 경우 defaultValue 값을 리턴한다.
     */
    boolean getBoolean(String key, boolean defaultValue);
    
    /**
     * 데이터 핸들러의 데이터 중 key 값에 해당하는 int 값을 리턴한다.<br>
     * key 에 일치하는 데이터가 int 값이 아닌 경우 <code>NumberFormatException</code> 를 발생시킨다.<br>
     * key 에 일치하는 데이터가 없을 경우 <code>DataHandlerException</code> 를 발생시킨다.<br>
     * key 에 일치하는 데이터가 여러개일 경우 첫번째 데이터를 리턴한다.
     * 
     * @param key <code>DataHandler</code> XPath 형식의 키를 지정한다.
     * @return <code>DataHandler</code> key 에 해당하는 데이터 중 첫번째 데이터를 int 값으로 리턴한다.
     * @throws NumberFormatException key 에 해당하는 데이터가 int 값이 아닌 경우
     * @throws DataHandlerException key 에 해당하는 데이터가 없을 경우
     */
    int getInt(String key) throws NumberFormatException, DataHandlerException;

    /**
     * 데이터 핸들러의 데이터 중 key 값에 해당하는 int 값을 리턴한다.<br>
     * key 에 일치하는 데이터가 없을시는 defaultValue 값을 리턴한다.<br>
     * key 에 일치하는 데이터가 있으면 그 데이터가 int 값이 아닌 경우 <code>NumberFormatException</code>
     * 를 발생시킨다.
     * key 에 일치하는 데이터가 여러개일 경우 첫번째 데이터를 리턴한다.
     * 
     * @param key <code>DataHandler</code> XPath 형식의 키를 지정한다.
     * @param defaultValue 해당하는 데이터 없을시 사용할 default 값.
     * @return <code>DataHandler</code> key 에 해당하는 데이터 중 첫번째 데이터를 int 값으로 리턴한다. 
     * key에 해당하는 데이터가 없을 경우 defaultValue 값을 리턴한다.
     * @throws NumberFormatException key 에 해당하는 데이터가 int 값이 아닌 경우
     */
    int getInt(String key, int defaultValue) throws NumberFormatException;

    /**
     * 데이터 핸들러의 데이터 중 key 값에 해당하는 double 값을 리턴한다.<br>
     * key 에 일치하는 데이터가 double 값이 아닌 경우 <code>NumberFormatException</code> 를 발생시킨다.<br>
     * key 에 일치하는 데이터가 없을 경우 <code>DataHandlerException</code> 를 발생시킨다.<br>
     * key 에 일치하는 데이터가 여러개일 경우 첫번째 데이터를 리턴한다.
     * 
     * @param key <code>DataHandler</code> XPath 형식의 키를 지정한다.
     * @return <code>DataHandler</code> key 에 해당하는 데이터 중 첫번째 데이터를 double 값으로 리턴한다.
     * @throws NumberFormatException key 에 해당하는 데이터가 double 값이 아닌 경우
     * @throws DataHandlerException key 에 해당하는 데이터가 없을 경우
     */
    double getDouble(String key) throws NumberFormatException, DataHandlerException;

    /**
     * 데이터 핸들러의 데이터 중 key 값에 해당하는 double 값을 리턴한다.<br>
     * key 에 일치하는 데이터가 double 값이 아닌 경우 <code>NumberFormatException</code> 를 발생시킨다.<br>
     * key 에 일치하는 데이터가 여러개일 경우 첫번째 데이터를 리턴한다.
     * 
     * @param key <code>DataHandler</code> XPath 형식의 키를 지정한다.
     * @param defaultValue 해당하는 데이터 없을시 사용할 default 값.
     * @return <code>DataHandler</code> key 에 해당하는 데이터 중 첫번째 데이터를 double 값으로 리턴한다.
     * key에 해당하는 데이터가 없을 경우 defaultValue 값을 리턴한다.
     * @throws NumberFormatException key 에 해당하는 데이터가 double 값이 아닌 경우
     */
    double getDouble(String key, double defaultValue) throws NumberFormatException;

    /**
     * 데이터 핸들러의 데이터 중 key 값에 해당하는 long 값을 리턴한다.<br>
     * key 에 일치하는 데이터가 long 값이 아닌 경우 <code>NumberFormatException</code> 를 발생시킨다.<br>
     * key 에 일치하는 데이터가 없을 경우 <code>DataHandlerException</code> 를 발생시킨다.<br>
     * key 에 일치하는 데이터가 여러개일 경우 첫번째 데이터를 리턴한다.
     * 
     * @param key <code>DataHandler</code> XPath 형식의 키를 지정한다.
     * @return <code>DataHandler</code> key 에 해당하는 데이터 중 첫번째 데이터를 long 값으로 리턴한다.
     * @throws NumberFormatException key 에 해당하는 데이터가 long 값이 아닌 경우
     * @throws DataHandlerException key 에 해당하는 데이터가 없을 경우
     */
    long getLong(String key) throws NumberFormatException, DataHandlerException;

    /**
     * 데이터 핸들러의 데이터 중 key 값에 해당하는 long 값을 리턴한다.<br>
     * key 에 일치하는 데이터가 없을시는 defaultValue 값을 리턴한다.
     * key 에 일치하는 데이터가 있으면 그 데이터가 long 값이 아닌 경우 <code>NumberFormatException</code> 를 
     * 발생시킨다.<br>
     * key 에 일치하는 데이터가 여러개일 경우 첫번째 데이터를 리턴한다.
     * 
     * @param key <code>DataHandler</code> XPath 형식의 키를 지정한다.
     * @param defaultValue 해당하는 데이터 없을시 사용할 default 값.
     * @return <code>DataHandler</code> key 에 해당하는 데이터 중 첫번째 데이터를 long 값으로 리턴한다.
     * key에 해당하는 데이터가 없을 경우 defaultValue 값을 리턴한다.
     * @throws NumberFormatException key 에 해당하는 데이터가 long 값이 아닌 경우
     */
    long getLong(String key, long defaultValue) throws NumberFormatException;

    /**
     * 데이터 핸들러의 데이터 중 key 값에 해당하는 float 값을 리턴한다.<br>
     * key 에 일치하는 데이터가 float 값이 아닌 경우 <code>NumberFormatException</code> 를 발생시킨다.<br>
     * key 에 일치하는 데이터가 없을 경우 <code>DataHandlerException</code> 를 발생시킨다.<br>
     * key 에 일치하는 데이터가 여러개일 경우 첫번째 데이터를 리턴한다.
     * 
     * @param key <code>DataHandler</code> XPath 형식의 키를 지정한다.
     * @return <code>DataHandler</code> key 에 해당하는 데이터 중 첫번째 데이터를 float 값으로 리턴한다.
     * @throws NumberFormatException key 에 해당하는 데이터가 float 값이 아닌 경우
     * @throws DataHandlerException key 에 해당하는 데이터가 없을 경우
     */
    float getFloat(String key) throws NumberFormatException, DataHandlerException;

    /**
     * 데이터 핸들러의 데이터 중 key 값에 해당하는 float 값을 리턴한다.<br>
     * key 에 일치하는 데이터가 없을시는 defaultValue 값을 리턴한다.
     * key 에 일치하는 데이터가 있으면 그 데이터가 float 값이 아닌 경우 <code>NumberFormatException</code> 를 
     * 발생시킨다.
     * key 에 일치하는 데이터가 여러개일 경우 첫번째 데이터를 리턴한다.
     * 
     * @param key <code>DataHandler</code> XPath 형식의 키를 지정한다.
     * @param defaultValue 해당하는 데이터 없을시 사용할 default 값.
     * @return <code>DataHandler</code> key 에 해당하는 데이터 중 첫번째 데이터를 float 값으로 리턴한다.
     * key에 해당하는 데이터가 없을 경우 defaultValue 값을 리턴한다.
     * @throws NumberFormatException key 에 해당하는 데이터가 float 값이 아닌 경우
     */
    float getFloat(String key, float defaultValue) throws NumberFormatException;

    /**
     * 데이터 핸들러의 데이터 중 key 값에 해당하는 데이터를 모두 리턴한다.<br>
     * 
     * @param key <code>DataHandler</code> XPath 형식의 키를 지정한다.
     * @return key 에 해당하는 데이터 리스트 중 String 값으로 리턴한다. key에 해당하는 데이터가 없을 경우 빈리스트를 리턴한다.
     */
    List<String> getValues(String key);
    
    /**
     * 현재 바라보고 있는 root 객체를 release한다.
     */
    void destroy();
}
