/*
 * Builds struct classes directly with StructClassGenerator from record schemas, without a
 * container, and checks the generated classes through the TBase interface: superclass, deep copy,
 * equality and hashing, a binary serialize and deserialize round trip, and fromUserType on a map
 * missing a key. Every generation gets a new StructClassRegistry and DefiningClassLoader, so
 * defining a struct of the same name twice stays apart.
 */
package com.nhncorp.lucy.bloc.thrift.cg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nhncorp.lucy.bloc.core.clazz.DefiningClassLoader;
import com.nhncorp.lucy.bloc.core.schema.RecordSchema;
import com.nhncorp.lucy.bloc.core.schema.RecordSchemaBuilder;
import com.nhncorp.lucy.bloc.core.schema.Schema;
import com.nhncorp.lucy.bloc.thrift.factory.ClassNaming;
import com.nhncorp.lucy.bloc.thrift.factory.StructClassRegistry;
import com.nhncorp.lucy.bloc.thrift.factory.StructInfo;

import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.junit.Test;

/**
 * A record whose type is a Throwable becomes a struct extending TException; its constructors must
 * initialise that superclass.
 */
public class StructClassGeneratorTest {

    public static class Fault extends Exception {
        private static final long serialVersionUID = 1L;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Test
    public void throwableRecordBecomesConstructibleTException() throws Exception {
        // The one field, code, gets id -1, the id the test looks it up by.
        RecordSchema schema = new RecordSchemaBuilder(Fault.class).newField("code").schema(Schema.INTEGER).done().build();
        StructInfo info = StructInfo.of("Fault_struct", schema, new StructClassRegistry());
        Class<? extends TBase> structClass = new StructClassGenerator(info, schema, new ClassNaming("sample"),
                new DefiningClassLoader(getClass().getClassLoader())).generate();
        assertTrue(TException.class.isAssignableFrom(structClass));

        // newInstance needs a public no-argument constructor on the generated class.
        TBase fault = structClass.newInstance();
        fault.setFieldValue(fault.fieldForId(-1), 42);
        TBase copy = fault.deepCopy();
        assertEquals(fault, copy);

        TBase read = structClass.newInstance();
        // The copy is written with TBinaryProtocol and read into a fresh instance, passing through
        // the generated read and write code.
        new TDeserializer(new TBinaryProtocol.Factory()).deserialize(read,
                new TSerializer(new TBinaryProtocol.Factory()).serialize(copy));
        assertEquals(42, read.getFieldValue(read.fieldForId(-1)));
    }

    /** A struct from a map record with one primitive field, count (id -1). */
    @SuppressWarnings("rawtypes")
    private static Class<? extends TBase> countsStruct() throws Exception {
        // The record's type is Map, so fromUserType takes a Map.
        RecordSchema schema = new RecordSchemaBuilder(Map.class).newField("count").schema(Schema.INTEGER).done().build();
        StructInfo info = StructInfo.of("Counts_struct", schema, new StructClassRegistry());
        return new StructClassGenerator(info, schema, new ClassNaming("sample"),
                new DefiningClassLoader(StructClassGeneratorTest.class.getClassLoader())).generate();
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Test
    public void equalStructsHashAlike() throws Exception {
        TBase counts = countsStruct().newInstance();
        counts.setFieldValue(counts.fieldForId(-1), 42);
        TBase copy = counts.deepCopy();
        assertEquals(counts, copy);
        // Equal structs must give equal hash codes.
        assertEquals(counts.hashCode(), copy.hashCode());
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Test
    public void mapWithoutAPrimitiveFieldLeavesItUnset() throws Exception {
        Class<? extends TBase> structClass = countsStruct();
        TBase counts = structClass.newInstance();
        // fromUserType is only reachable by reflection here; the empty map has no "count" key, so
        // the int field must stay unset rather than become 0.
        structClass.getMethod("fromUserType", Map.class).invoke(counts, new HashMap<String, Object>());
        assertFalse(counts.isSet(counts.fieldForId(-1)));
    }
}
