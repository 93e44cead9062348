package com.nhncorp.lucy.common.config.model;

/**
 * 설정 파일의 data-handler 하나. The type is "jaxp", "dom4j" or a class or bean name and is "jaxp"
 * unless set; a null location stands for the factory's default file. A cached handler is wrapped
 * in the read-only caching proxy.
 */
public class DataHandlerInfo {

    private String name = "default";

    private String location;

    private String type = "jaxp";

    private boolean cached;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    @Override
    public String toString() {
        return "DataHandlerInfo[name=" + name + ", location=" + location + ", type=" + type + ", cached=" + cached
                + "]";
    }
}
