/*
 * Checks ResourceFinder against the finder/ test resources: * and ? within a name, ** across
 * directories, a leading slash being ignored, an empty set for a missing directory, and match
 * treating all pattern text except the wildcards literally. names reduces the found files to
 * sorted names so the comparisons do not depend on set order.
 */
package com.nhncorp.lucy.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class ResourceFinderTest {

    @Test
    public void findsClassPathFilesByWildcard() {
        ClassLoader loader = getClass().getClassLoader();
        assertEquals("[a.txt]", names(ResourceFinder.findResource(loader, "finder/*.txt")));
        assertEquals("[b.xml]", names(ResourceFinder.findResource(loader, "/finder/?.xml")));
        // ** here matches only files inside a subdirectory: a.txt directly under finder/ is not
        // returned.
        assertEquals("[c.txt]", names(ResourceFinder.findResource(loader, "finder/**/*.txt")));
        assertEquals("[]", names(ResourceFinder.findResource(loader, "nowhere/*.txt")));
    }

    @Test
    public void trailingWildcardMatchesTheRestOfTheName() {
        // "s*" as a directory part matches a subdirectory whose name starts with s.
        assertEquals("[c.txt]", names(ResourceFinder.findResource(getClass().getClassLoader(), "finder/s*/c.txt")));
    }

    @Test
    public void literalTextOfAPatternIsNotARegex() {
        // '.' is literal, so "a_txt" fails; brackets are literal too, so "a[*].txt" matches
        // "a[1].txt".
        assertFalse(ResourceFinder.match("a_txt", "*.txt"));
        assertTrue(ResourceFinder.match("a[1].txt", "a[*].txt"));
    }

    @Test
    public void wildcardsMatchAnyCharacterOfAName() {
        assertTrue(ResourceFinder.match("lucy-plugin.v2.xml", "lucy*.xml"));
        // * spans dots and ? matches a space, so any character counts.
        assertTrue(ResourceFinder.match("my file.txt", "my?file.txt"));
    }

    private static String names(Set<File> files) {
        List<String> names = new ArrayList<String>();
        for (File file : files) {
            names.add(file.getName());
        }
        Collections.sort(names);
        return names.toString();
    }
}
