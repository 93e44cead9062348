/*
 * Holds shared constants: a version string, path and package separator characters, the characters
 * allowed in module names, and the JMX domain.
 */
package com.nhncorp.lucy.bloc.core;

public class BlocConstants {
    public final static String VERSION = "4.0.4";

    public final static char PATH_SEPERATOR = '/';

    public final static char PACKAGE_SEPERATOR = '.';

    public final static String MODULE_NAME_SPECIALCHARACTERS = "-_.";

    // JMX 관련 속성
    public static final String JMX_DOMAIN = "bloc";
}
