/*
 * Orders StructField objects by ascending field id, used when StructInfo's converter sorts
 * converted fields.
 */
package com.nhncorp.lucy.bloc.thrift.factory;

import java.util.Comparator;

class FieldIdComparator implements Comparator<StructField> {
    final StructInfo.SchemaToStructInfoConverter converter;

    FieldIdComparator(StructInfo.SchemaToStructInfoConverter converter) {
        this.converter = converter;
    }

    public int compare(StructField o1, StructField o2) {
        int a = o1.getFieldId();
        int b = o2.getFieldId();
        // Compares rather than subtracts, so ids far apart cannot overflow.
        return a == b ? 0 : (a < b ? -1 : 1);
    }
}
