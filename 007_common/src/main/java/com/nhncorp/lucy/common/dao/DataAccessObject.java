package com.nhncorp.lucy.common.dao;

/**
 * Data Access Object의 역할을 하는 컴포넌트를 위한 interface
 */
public interface DataAccessObject {
    
    /**
     * 해당 DAO에 연결되는 리소스의 이름
     * @param resourceId 리소스 명
     */
    void setResourceId(String resourceId);
    
    /**
     * 해당 DAO에 연결되는 리소스의 이름을 조회한다.
     * @return 연결된 리소스 이름
     */
    String getResourceId();
}
