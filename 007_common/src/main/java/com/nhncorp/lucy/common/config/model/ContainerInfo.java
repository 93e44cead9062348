package com.nhncorp.lucy.common.config.model;

/**
 * DI container 설정: the location of the Spring context file, on the file system or the class path.
 */
public class ContainerInfo {

    private String location;

    public ContainerInfo() {
    }

    public ContainerInfo(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
