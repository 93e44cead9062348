/*
 * Reads web-endpoint settings from a shared Configuration on each call. The endpoint and its IDL
 * support are off unless enabled, the port is 0 when missing or not an integer, and the IDL path
 * defaults to "/idl".
 */
package com.nhncorp.lucy.bloc.core.conf;

public class WebConfiguration {
    public static final String IDL_PATH = "bloc.web.idl.path";
    public static final String IDL_ENABLE = "bloc.web.idl.enable";

    public static final String PORT = "bloc.web.port";
    public static final String ENABLE = "bloc.web.enable";
        
    private final Configuration raw;

    
    public WebConfiguration(Configuration raw) {
        this.raw = raw;
    }

    public boolean isEnabled() {
        return raw.getBoolean(ENABLE, false);
    }

    public int getPort() {
        return raw.getInt(PORT, 0);
    }

    public boolean isIdlEnabled() {
        return raw.getBoolean(IDL_ENABLE, false);
    }
    
    public String getIdlPath() {
        return raw.get(IDL_PATH, "/idl");
    }

}
