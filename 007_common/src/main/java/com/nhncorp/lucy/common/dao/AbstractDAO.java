/*
 * Base DAO that stores only the resource id a subclass is bound to.
 */
package com.nhncorp.lucy.common.dao;

/**
 * {@link DataAccessObject}를 구현하는 클래스의 추상 클래스
 */
public abstract class AbstractDAO implements DataAccessObject {
    private String resourceId;

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }
}
