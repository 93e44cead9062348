package com.nhncorp.lucy.common.config.model;

import java.util.Map;

/**
 * page-encoder 의 encoder 하나: the PageEncoder class (or bean name), the encoding it gives and its
 * parameters.
 */
public class PageEncoderInfo {

    private final String className;

    private final String type;

    private final Map<String, String> properties;

    public PageEncoderInfo(String className, String type, Map<String, String> properties) {
        this.className = className;
        this.type = type;
        this.properties = properties;
    }

    public String getClassName() {
        return className;
    }

    public String getType() {
        return type;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return className + "(" + type + ")" + properties;
    }
}
