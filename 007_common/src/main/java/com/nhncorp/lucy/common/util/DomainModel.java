/*
 * Describes a domain: its fields and its commands, each command listing its required, optional and
 * result fields. It also gives the checks that DomainMapImpl calls from checkFields, checkRequired
 * and checkExclusive. It maps names to FIELD and COMMAND values, and resolve turns a generic one
 * into the model's own enum type.
 */
package com.nhncorp.lucy.common.util;

import java.io.Serializable;

public interface DomainModel<F extends Enum & DomainModel.FIELD, C extends Enum & DomainModel.COMMAND> extends Serializable {
    FIELD[] fields();
    FIELD[] required(COMMAND command);
    FIELD[] optional(COMMAND command);
    FIELD[] results(COMMAND command);
    COMMAND[] commands();

    void validateFields(DomainMap<?> domain);
    void validateRequired(COMMAND command, DomainMap<?> domain);
    void validateExclusive(COMMAND command, DomainMap<?> domain);

    boolean equals(COMMAND command, DomainMap<?> left, DomainMap<?> right);
    String toString(COMMAND command, DomainMap<?> domain);

    boolean isRequired(COMMAND command, FIELD field);
    boolean isOptional(COMMAND command, FIELD field);

    FIELD domainField(String name);
    COMMAND domainCommand(String name);

    F resolve(FIELD field);
    C resolve(COMMAND command);

    F resolveField(String name);
    C resolveCommand(String name);

    public static interface COMMAND {
        String name();

        FIELD[] required();
        FIELD[] optional();
        FIELD[] results();
    }

    public static interface FIELD {
        String name();
    }

    /**
     * DomainModelUtil.validate checks the field value's String.valueOf form against expected and
     * pattern; a null from either skips that check.
     */
    public static interface VALIDATE extends FIELD {
        String[] expected();
        String pattern();
        String errorMsgKey();
    }
}
