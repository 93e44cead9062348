/*
 * Sentinels for unset annotation values: NotSpecified as default class, placeholders as default
 * resource and procedure names.
 */
package com.nhncorp.lucy.bloc;

/**
 * BLOC 제작에사용하는 상수.
 *
 */
public interface Constants {
    Object NOT_SPECIFIED = new Object();

    interface NotSpecified {
        boolean isSupported();
    }
    
    String REPLACE_CLASS_NAME = "${CLASS_NAME}";

    String REPLACE_METHOD_NAME = "${METHOD_NAME}";

}
