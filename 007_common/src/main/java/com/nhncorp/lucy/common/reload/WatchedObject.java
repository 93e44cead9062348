package com.nhncorp.lucy.common.reload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 감시할 Reload 가능 객체의 리스트
 * 
 */
public class WatchedObject {
    
    /**
     * 싱글톤 패턴으로 객체를 하나로 하고 해당 객체의 목록을 저장하고 관리하는 클래스
     *
     */
    private static WatchedObject object = null;
    
    
    /**
     * 객체가 활성화되어 있는지 확인
     */
    private boolean active;
    
    
    /**
     * 모니터링 할 객체 목록
     */
    private List<Reloadable> watchedObjects;
    
    
    /**
     * 객체 생성
     */
    private WatchedObject() {
        watchedObjects = new ArrayList<Reloadable>();
    }
    
    /**
     * 객체 반환
     * 
     * @return WatchedObject
     */
    synchronized public static WatchedObject getInstance() {
        // The method is synchronized on the class, so concurrent first calls still create only one
        // instance.
        if (object == null) {
            object = new WatchedObject();
        }
        return object;
    }
    
    
    /**
     * 객체의 활성 여부 결정
     * 
     * @param active active 상태
     */
    public void setActive(boolean active) {
        this.active = active;
    }
    
    
    /**
     * 모니터링 객체 설정 
     * 
     * @param reloadable 모니터링 객체
     */
    public void add(Reloadable reloadable) {
        // Nothing is registered until setActive(true). An object already in the list (by equals)
        // is not added again.
        if (active && !watchedObjects.contains(reloadable)) {
            watchedObjects.add(reloadable);
        }
    }
    
    
    /**
     * 모니터링 객체 반환
     * @return watchedObjects 모니터링 객체
     */
    public List<Reloadable> getReloadables() {
        // This is a read-only view of the live list, so later add or clear calls show through it.
        return Collections.unmodifiableList(watchedObjects);
    }
    
    
    /**
     * 객체 정보 삭제
     */
    public void clear() {
        watchedObjects.clear();
    }
}
