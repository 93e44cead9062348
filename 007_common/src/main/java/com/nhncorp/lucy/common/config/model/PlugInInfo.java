/*
 * Holds one plug-in entry as mutable bean properties: a name, a class name and a parameter map
 * that starts empty. getParams returns the live map, so entries can be added to it in place, while
 * setParams replaces it outright.
 */
package com.nhncorp.lucy.common.config.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 설정 파일의 plug-in 하나: 이름, 구현 클래스와 bean property 로 설정될 파라미터.
 */
public class PlugInInfo {

    private String name;

    private String clazz;

    private Map<String, String> params = new HashMap<String, String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public String toString() {
        return name + "(" + clazz + ")" + params;
    }
}
