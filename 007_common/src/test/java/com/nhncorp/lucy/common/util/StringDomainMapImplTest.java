/*
 * Tests StringDomainMapImpl with small enum models. Field names the keys, Command CREATE requires
 * ID and COUNT and allows TAG, and Checked gives ID a regex and COLOR a list of allowed values.
 * The tests cover typed getters over string values and multi-valued fields, iteration that yields
 * one entry per value and removes a single value, command resolution with required and exclusive
 * checks through EnumDomainModel, and DomainModelUtil.validate against patterns and allowed
 * values.
 */
package com.nhncorp.lucy.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class StringDomainMapImplTest {

    enum Field implements DomainModel.FIELD {
        ID, COUNT, RATIO, ENABLED, TAG
    }

    enum Command implements DomainModel.COMMAND {
        /**
         * CREATE requires ID and COUNT, allows TAG, and declares no result fields.
         */
        CREATE(new DomainModel.FIELD[] { Field.ID, Field.COUNT }, new DomainModel.FIELD[] { Field.TAG });

        private final DomainModel.FIELD[] required;

        private final DomainModel.FIELD[] optional;

        Command(DomainModel.FIELD[] required, DomainModel.FIELD[] optional) {
            this.required = required;
            this.optional = optional;
        }

        public DomainModel.FIELD[] required() {
            return required;
        }

        public DomainModel.FIELD[] optional() {
            return optional;
        }

        public DomainModel.FIELD[] results() {
            return new DomainModel.FIELD[0];
        }
    }

    enum Checked implements DomainModel.VALIDATE {
        /**
         * Each constant uses one kind of check: ID a digits-only pattern, COLOR the values red and
         * blue.
         */
        ID(null, "\\d+"), COLOR(new String[] { "red", "blue" }, null);

        private final String[] expected;

        private final String pattern;

        Checked(String[] expected, String pattern) {
            this.expected = expected;
            this.pattern = pattern;
        }

        public String[] expected() {
            return expected;
        }

        public String pattern() {
            return pattern;
        }

        public String errorMsgKey() {
            return null;
        }
    }

    /**
     * The model is built from every constant and is used to resolve "CREATE" and look up its field
     * lists.
     */
    private final EnumDomainModel<Field, Command> model = new EnumDomainModel<Field, Command>(Field.values(),
            Command.values());

    @Test
    public void readsTypedValues() {
        StringDomainMapImpl map = new StringDomainMapImpl("UTF-8", true);
        map.setField(Field.COUNT, "12").setField(Field.RATIO, "0.5").setField(Field.ENABLED, "TRUE");
        // addField appends, so TAG holds 3 and then 5.
        map.addField(Field.TAG, "3").addField(Field.TAG, "5");

        assertEquals(12, map.getInt(Field.COUNT));
        assertEquals(12L, map.getLong(Field.COUNT));
        assertEquals(0.5, map.getDouble(Field.RATIO), 0);
        assertTrue(map.getBoolean(Field.ENABLED));
        // ID is not set, so the default 7 comes back.
        assertEquals(7, map.getInt(Field.ID, 7));
        // Index 1 is the second value, 5.
        assertEquals(5, map.getIntNth(Field.TAG, 1));
        assertArrayEquals(new int[] { 3, 5 }, map.getInts(Field.TAG));
        try {
            // The map holds strings only, so putting an Integer fails with ClassCastException.
            map.put("ID", Integer.valueOf(1));
            fail("the map holds strings only");
        } catch (ClassCastException expected) {
        }
    }

    @Test
    public void iterationGivesEachValueAndRemovesTheOneItGave() {
        StringDomainMapImpl map = new StringDomainMapImpl("UTF-8", true);
        // An empty list leaves ID with no values, so iteration yields no entry for it.
        map.setField(Field.ID, Collections.<String> emptyList());
        map.setField(Field.TAG, "3", "5", "7").setField(Field.COUNT, "1");

        List<String> seen = new ArrayList<String>();
        // Each value of a field comes as its own entry, and remove drops only that value: TAG=5,
        // TAG=7 and COUNT=1 go, leaving TAG with [3] and COUNT with none.
        for (Iterator<Map.Entry<String, String>> it = map.iterator(); it.hasNext();) {
            Map.Entry<String, String> entry = it.next();
            seen.add(entry.getKey() + "=" + entry.getValue());
            if (!entry.getValue().equals("3")) {
                it.remove();
            }
        }
        assertEquals("[TAG=3, TAG=5, TAG=7, COUNT=1]", seen.toString());
        assertEquals(Collections.singletonList("3"), map.getFieldList(Field.TAG));
        assertEquals(0, map.getFieldCount(Field.COUNT));
    }

    @Test
    public void validatesACommand() {
        StringDomainMapImpl map = new StringDomainMapImpl();
        map.setCommand(model.domainCommand("CREATE"));
        // resolveCommand returns the enum constant behind the command that was set.
        assertSame(Command.CREATE, map.resolveCommand(model));
        map.setField(Field.ID, "a");
        try {
            // ID is present but COUNT is missing, so the required check throws.
            map.checkRequired(model);
            fail("COUNT is required");
        } catch (IllegalArgumentException expected) {
        }

        map.setField(Field.COUNT, "1").setField(Field.TAG, "x");
        map.checkRequired(model);
        // The exclusive check passes while every set field is required or optional for CREATE.
        map.checkExclusive(model);
        // RATIO is in neither list of CREATE, so the next exclusive check must fail.
        map.setField(Field.RATIO, "1");
        try {
            map.checkExclusive(model);
            fail("RATIO is not a field of CREATE");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void validatesPatternAndExpectedValues() {
        StringDomainMapImpl map = new StringDomainMapImpl();
        map.setField(Checked.ID, "123").setField(Checked.COLOR, "red");
        DomainModelUtil.validate(map, Checked.values());
        // Each pair overwrites one field with a bad value and validates only that field, so the
        // earlier bad ID does not affect the COLOR check.
        for (String[] wrong : new String[][] { { "ID", "abc" }, { "COLOR", "green" } }) {
            Checked field = Checked.valueOf(wrong[0]);
            map.setField(field, wrong[1]);
            try {
                DomainModelUtil.validate(map, field);
                fail(wrong[1] + " is not a valid " + field);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
