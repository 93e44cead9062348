/*
 * Static helpers over a DomainMap and sets of FIELD values, all keyed by the fields' name()
 * strings. The FIELD and FIELD[] overloads turn their arguments into a flat name array through
 * getNames and hand it to the String version. The helpers compare two maps on chosen keys, reject
 * maps that hold keys outside an allowed set, check that required fields are present and match
 * their VALIDATE rules, and print chosen fields.
 */
package com.nhncorp.lucy.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.nhncorp.lucy.common.util.DomainModel.FIELD;
import com.nhncorp.lucy.common.util.DomainModel.VALIDATE;

public class DomainModelUtil {
    public static List<String> fieldNames(DomainModel model) {
        FIELD[] fields = model.fields();
        if (fields.length == 0) {
            // With no fields this returns the shared Collections.emptyList(), which cannot be
            // modified, unlike the ArrayList returned otherwise.
            return Collections.emptyList();
        } else {
            List<String> names = new ArrayList<String>(fields.length);
            for (FIELD field : fields) {
                names.add(field.name());
            }

            return names;
        }
    }

    public static boolean equals(DomainMap<?> target1, DomainMap<?> target2, FIELD[]... fields) {
        return equals(target1, target2, getNames(fields));
    }

    public static boolean equals(DomainMap<?> target1, DomainMap<?> target2, FIELD... fields) {
        return equals(target1, target2, getNames(fields));
    }

    public static boolean equals(DomainMap<?> target1, DomainMap<?> target2, String... fields) {
        for (String field : fields) {
            Object value1 = target1.get(field);
            Object value2 = target2.get(field);
            // The comparison is null-safe: a missing key and a key mapped to null both read as
            // null, so they count as equal.
            if ((value1 == null && value2 == null) || (value1 != null && value1.equals(value2))) {
                continue;
            }

            return false;
        }

        return true;
    }

    public static void invalidate(DomainMap<?> target, FIELD[]... fields) throws IllegalArgumentException {
        invalidate(target, getNames(fields));
    }

    public static void invalidate(DomainMap<?> target, FIELD... fields) throws IllegalArgumentException {
        invalidate(target, getNames(fields));
    }

    public static void invalidate(DomainMap<?> target, String... fields) throws IllegalArgumentException {
        List<String> fieldList = Arrays.asList(fields);
        // Each key in the target must appear in the allowed names, or the first one that does not
        // is reported; passing no names fails for any non-empty map.
        for (String key : target.keySet()) {
            if (fieldList.indexOf(key) < 0) {
                throw new IllegalArgumentException("invalid field " + key);
            }
        }
    }

    public static void validate(DomainMap<?> target, FIELD... fields) throws IllegalArgumentException {
        for (FIELD field : fields) {
            // A missing field and one whose first value is null fail in the same way.
            if (target.getField(field) == null) {
                throw new IllegalArgumentException("required field " + field + " is not set");
            }

            if (field instanceof VALIDATE) {
                VALIDATE validate = (VALIDATE) field;
                // Only the first value is checked, as text; for example, with expected {"Y","N"},
                // the value Boolean.TRUE becomes "true" and fails.
                String value = String.valueOf(target.getField(field));
                if (validate.expected() != null) {
                    if (!Arrays.asList(validate.expected()).contains(value)) {
                        throw new IllegalArgumentException("field " + field + " is not one of " + Arrays.asList(validate.expected()));
                    }
                }

                if (validate.pattern() != null) {
                    // String.matches needs the whole value to match the pattern, not just part of
                    // it.
                    if (!value.matches(validate.pattern())) {
                        throw new IllegalArgumentException("field " + field + " does not match " + validate.pattern());
                    }
                }
            }
        }
    }

    public static String toString(DomainMap<?> target, FIELD... fields) {
        StringBuilder buffer = new StringBuilder();
        for (FIELD field : fields) {
            buffer.append(field).append('=').append(target.getFieldList(field)).append(", ");
        }

        // Strips the trailing ", " left by the loop; with no fields the buffer is empty and is
        // returned as "".
        if (buffer.length() > 2) {
            buffer.setLength(buffer.length() - 2);
        }

        return buffer.toString();
    }

    /**
     * Flattens the arrays in order into one name array, so {A,B} and {C} become ["A","B","C"].
     */
    private static String[] getNames(FIELD[]... fields) {
        List<String> names = new ArrayList<String>();
        for (FIELD[] enums: fields) {
            for (FIELD element : enums) {
                names.add(element.name());
            }
        }

        return names.toArray(new String[names.size()]);
    }

    private static String[] getNames(FIELD... fields) {
        String[] names = new String[fields.length];
        for (int i=0; i<fields.length; i++) {
            names[i] = fields[i].name();
        }

        return names;
    }
}
