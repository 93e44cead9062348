/*
 * Builds Thrift IDL text for generated functions and structs. Each add call appends one service
 * method line per FunctionInfo to one buffer and one struct or exception definition per map entry
 * to another. toIdl then joins a fixed java namespace, all struct text, and a service named
 * Services that wraps the method lines. Type names come from the recursive toTypeString, which
 * maps field metadata to Thrift base types, containers or a struct name found in the given map.
 * The buffers are never cleared, so repeated add calls accumulate.
 */
package com.nhncorp.lucy.bloc.thrift.factory;

import com.nhncorp.lucy.bloc.thrift.ThriftMetaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;

public class IdlGenerator {

    /**
     * Kept apart from servicePart so toIdl can emit every struct ahead of the service block,
     * whatever order add was called in.
     */
    private final StringBuilder structPart = new StringBuilder();
    private final StringBuilder servicePart = new StringBuilder();

    public void add(List<FunctionInfo> functions, Map<Class<? extends TBase>, StructInfo> structMap) {
        for (FunctionInfo func : functions) {
            StructInfo result = func.getResultStructInfo();

            StructField returnField = null;
            List<StructField> exceptionFields = new ArrayList<>();
            for (StructField field : result.getFields()) {
                // The result struct's field named "success" supplies the return type; every other
                // field, such as the e0, e1 fields the factory adds per exception schema, becomes
                // a throws entry.
                if (field.getName().equals("success")) {
                    returnField = field;
                } else {
                    exceptionFields.add(field);
                }
            }

            servicePart.append('\t');
            if (returnField != null) {
                servicePart.append(toTypeString(returnField.getMetadata(), structMap));
            } else {
                servicePart.append("void");
            }
            servicePart.append(' ');
            servicePart.append(func.getFunctionName());
            servicePart.append('(');

            StructInfo params = func.getParamsStrunctInfo();
            if (params.hasFields()) {
                List<StructField> converted = new ArrayList<>(params.getFields());
                // The comparator orders fields by descending field id (o2 before o1), so ids 1, 2,
                // 3 are written as 3, 2, 1; sorting the new list leaves the struct's own list in
                // place.
                Collections.sort(converted, new Comparator<StructField>() {
                    @Override
                    public int compare(StructField o1, StructField o2) {
                        return Integer.compare(o2.getFieldId(), o1.getFieldId());
                    }
                });

                // The loop calls next before testing hasNext, which relies on hasFields having
                // ensured at least one field; the separator is written only between entries.
                Iterator<StructField> iter = converted.iterator();
                while (true) {
                    StructField field = iter.next();
                    servicePart.append(toTypeString(field.getMetadata(), structMap));
                    servicePart.append(' ');
                    servicePart.append(field.getName());

                    if (iter.hasNext()) {
                        servicePart.append(", ");
                    } else {
                        break;
                    }
                }
            }

            servicePart.append(')');

            // Exceptions keep the result struct's field order and are not sorted; with a return
            // field and two exceptions a line reads like "\ti32 find(string key) throws (NotFound
            // e0, Bad e1);".
            if (!exceptionFields.isEmpty()) {
                servicePart.append(" throws (");

                Iterator<StructField> iter = exceptionFields.iterator();
                while (true) {
                    StructField field = iter.next();
                    servicePart.append(toTypeString(field.getMetadata(), structMap));
                    servicePart.append(' ');
                    servicePart.append(field.getName());

                    if (iter.hasNext()) {
                        servicePart.append(", ");
                    } else {
                        break;
                    }
                }
                servicePart.append(')');
            }

            servicePart.append(";\n");
        }

        // Struct order follows the map's iteration order; the factory's LinkedHashMap gives
        // definition order, with nested types defined before the structs that contain them.
        for (Map.Entry<Class<? extends TBase>, StructInfo> entry : structMap.entrySet()) {
            // A key class assignable to TException is written with the exception keyword, and all
            // other classes as struct.
            if (TException.class.isAssignableFrom(entry.getKey())) {
                structPart.append("exception ");
            } else {
                structPart.append("struct ");
            }

            StructInfo struct = entry.getValue();
            structPart.append(struct.getName());
            structPart.append(" { ");

            List<StructField> converted = new ArrayList<>(struct.getFields());
            Collections.sort(converted, new Comparator<StructField>() {
                @Override
                public int compare(StructField o1, StructField o2) {
                    return Integer.compare(o2.getFieldId(), o1.getFieldId());
                }
            });

            // All fields go on one line separated by "; ", in descending id order, for example
            // "struct Mod_map_0 { \ti32 id; \tstring name; }".
            for (int i = 0; i < converted.size(); i++) {
                StructField field = converted.get(i);

                structPart.append('\t');
                structPart.append(toTypeString(field.getMetadata(), structMap));
                structPart.append(' ');
                structPart.append(field.getName());
                structPart.append("; ");
            }

            structPart.append("}\n\n");
        }
    }

    /**
     * Container types recurse into their element, key and value metadata, so a map from string to
     * a list of ints becomes "map<string, list<i32>>".
     */
    private String toTypeString(ThriftMetaData metadata, Map<Class<? extends TBase>, StructInfo> structMap) {
        switch(metadata.getType()) {
        case BOOLEAN:
            return "bool";
        case BYTE:
            return "byte";
        case SHORT:
            return "i16";
        case INT:
            return "i32";
        case LONG:
            return "i64";
        case DOUBLE:
            return "double";
        case STRING:
            return "string";
        case BINARY:
            return "binary";

        case LIST:
            ThriftMetaData.ThriftListMetaData listMetaData = (ThriftMetaData.ThriftListMetaData) metadata;
            return new StringBuilder("list<").append(toTypeString(listMetaData.getElementMetaData(), structMap)).append(
                    ">")
                    .toString();
        case MAP:
            ThriftMetaData.ThriftMapMetaData mapMetaData = (ThriftMetaData.ThriftMapMetaData) metadata;
            return new StringBuilder("map<").append(toTypeString(mapMetaData.getKeyMetaData(), structMap)).append(", ")
                    .append(toTypeString(mapMetaData.getValueMetaData(), structMap)).append(">").toString();

        case STRUCT:
            // A struct type is written by the name recorded in structMap for the metadata's Java
            // class; a class absent from the map makes get return null, and the call then throws
            // NullPointerException.
            StructInfo struct = structMap.get(metadata.getJavaClass());
            return struct.getName();

        default:
            // Any type not handled above stops generation, with the metadata's text in the
            // message.
            throw new IllegalArgumentException(new StringBuilder("Unexpected type: ").append(metadata).toString());
        }
    }

    public String toIdl() {
        StringBuilder builder = new StringBuilder();
        // The fixed namespace line comes first and struct text follows directly; the service block
        // closes with '}' and no trailing newline.
        builder.append("namespace java com.nhncorp.lucy.bloc.thrift.gen\n");

        builder.append(structPart);

        builder.append("service Services {\n");
        builder.append(servicePart);
        builder.append('}');

        return builder.toString();
    }

}
