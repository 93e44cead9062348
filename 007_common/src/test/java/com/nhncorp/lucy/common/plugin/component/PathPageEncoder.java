/*
 * Test PageEncoder filled through its bean setters; isAllowedEncoder reads only the page's "path"
 * entry and compares it with the "prefix" entry of its properties.
 */
package com.nhncorp.lucy.common.plugin.component;

import com.nhncorp.lucy.common.encoding.PageEncoder;

import java.util.Map;

/**
 * Applies to pages whose "path" starts with the "prefix" parameter.
 */
public class PathPageEncoder implements PageEncoder {
    private String encode;

    private Map<String, String> properties;

    /**
     * A page without a path is refused; properties must be set, with a "prefix" entry, before this
     * is called.
     */
    public boolean isAllowedEncoder(Map<String, Object> macro) {
        Object path = macro.get("path");
        return path != null && path.toString().startsWith(properties.get("prefix"));
    }

    public String getEncode() {
        return encode;
    }

    public void setEncode(String encode) {
        this.encode = encode;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
