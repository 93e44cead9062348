/*
 * Orders schema Field objects by ascending declared order; the converter sorts fields with it
 * before field ids are handed out, so id assignment follows this order.
 */
package com.nhncorp.lucy.bloc.thrift.factory;

import com.nhncorp.lucy.bloc.core.schema.Field;

import java.util.Comparator;

class FieldOrderComparator implements Comparator<Field> {
    final StructInfo.SchemaToStructInfoConverter converter;

    FieldOrderComparator(StructInfo.SchemaToStructInfoConverter converter) {
        this.converter = converter;
    }

    public int compare(Field o1, Field o2) {
        int a = o1.getOrder();
        int b = o2.getOrder();
        return a == b ? 0 : (a < b ? -1 : 1);
    }
}
