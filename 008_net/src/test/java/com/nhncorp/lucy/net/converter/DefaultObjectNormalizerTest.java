/*
 * Checks that DefaultObjectNormalizer turns a bean graph into maps and lists: Order's getters
 * become keys, its list of Item beans becomes a list of maps, and the values of its map are
 * normalized in turn.
 */
package com.nhncorp.lucy.net.converter;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DefaultObjectNormalizerTest {

    public static class Item {
        public String getName() {
            return "pen";
        }

        public int[] getSizes() {
            return new int[] {1, 2};
        }

        public String getMissing() {
            return null;
        }
    }

    public static class Order {
        public List<Item> getItems() {
            return Arrays.asList(new Item());
        }

        public Map<String, Object> getTags() {
            Map<String, Object> tags = new LinkedHashMap<String, Object>();
            tags.put("by", new Item());
            tags.put("none", null);
            return tags;
        }
    }

    @Test
    public void flattensABeanWithAListAndAMap() {
        Object normalized = new DefaultObjectNormalizer().normalize(new Order());

        // The expected item has no "missing" key and the tags have no "none" key, so null getter
        // results and null map values must be dropped, and the int[] from getSizes must become a
        // List of Integer, [1, 2].
        Map<String, Object> item = new LinkedHashMap<String, Object>();
        item.put("name", "pen");
        item.put("sizes", Arrays.asList(1, 2));
        Map<String, Object> tags = new LinkedHashMap<String, Object>();
        tags.put("by", item);
        Map<String, Object> expected = new LinkedHashMap<String, Object>();
        expected.put("items", Arrays.asList(item));
        expected.put("tags", tags);
        assertEquals(expected, normalized);
    }
}
