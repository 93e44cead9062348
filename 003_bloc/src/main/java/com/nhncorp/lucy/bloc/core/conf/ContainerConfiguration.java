/*
 * Gives container-level settings typed access over one shared Configuration. It also hands out
 * monitoring and web views built once over that same object, so a value set through any of them is
 * seen by all.
 */
package com.nhncorp.lucy.bloc.core.conf;

import java.util.List;

public class ContainerConfiguration {
    /** Protocol List (Relative name) */
    private static final String PROTOCOL = "bloc.protocol";
    private static final String RESOURCE_PATH = "bloc.default.resource.path";
    private static final String RESOURCE_PATH_ENALBE = "bloc.default.resource.enable";

    private final Configuration raw;
    private final MonitoringConfiguration monitoring;
    private final WebConfiguration web;


    public ContainerConfiguration(Configuration raw) {
        this.raw = raw;
        this.monitoring = new MonitoringConfiguration(raw);
        this.web = new WebConfiguration(raw);
    }

    /**
     * Lists protocol names, the segments directly under bloc.protocol., so bloc.protocol.http.port
     * yields http.
     */
    public List<String> getProtocols() {
        return raw.getDirectChildren(PROTOCOL);
    }

    public MonitoringConfiguration getMonitoringConfiguration() {
        return monitoring;
    }

    public WebConfiguration getWebConfiguration() {
        return web;
    }

    public String getDefaultResourcePath() {
        return raw.get(RESOURCE_PATH, "");
    }

    public boolean isDefaultResourcePathEnabled() {
        return raw.getBoolean(RESOURCE_PATH_ENALBE, false);
    }

}
