/*
 * Parses a dotted element name into segments, turning each trailing "[]" into its own segment,
 * e.g. "a.b[][]" gives [a, b, [], []]. Depth, parent and child tests use these segments, while
 * equality and hashing use the raw string.
 */
package com.nhncorp.lucy.bloc.core.module.scan;

import java.util.ArrayList;
import java.util.List;

public class ElementName {
    private static final String COLLECTION_ELEMENT_NAME = "[]";
    private static final int COLLECTION_ELEMENT_NAME_LENGTH = COLLECTION_ELEMENT_NAME.length();

    private final String name;
    private final List<String> names;

    public ElementName(String name) {
        this.name = name;
        names = tokenize(name);
    }

    /**
     * Empty segments, as in "a..b", are rejected; the collection marker is added as the shared
     * constant, which the == comparisons below rely on.
     */
    private static List<String> tokenize(String name) {
        String[] tokens = name.split("\\.");
        List<String> result = new ArrayList<String>();
        for (String token : tokens) {
            if (token.isEmpty()) {
                throw new IllegalArgumentException("Malformed @ELEMENT name: " + name);
            }

            int collectionNumber = 0;
            while (token.endsWith(COLLECTION_ELEMENT_NAME)) {
                token = token.substring(0, token.length() - COLLECTION_ELEMENT_NAME_LENGTH);
                collectionNumber++;
            }
            result.add(token);
            for (int i = 0; i < collectionNumber; i++) {
                result.add(COLLECTION_ELEMENT_NAME);
            }
        }
        return result;
    }

    public boolean hasParent() {
        return names.size() > 1;
    }

    public ElementName getParent() {
        String parentName = getParentName();
        return new ElementName(parentName);
    }

    /**
     * Cuts the own name off the raw string: "a.b[]" gives "a.b" with no dot to drop, "a.b" gives
     * "a"; a single segment has no parent and gives null.
     */
    public String getParentName() {
        if (!hasParent()) {
            return null;
        }

        String ownName = getOwnName();
        String parentName;
        if (ownName == COLLECTION_ELEMENT_NAME) {
            parentName = name.substring(0, name.length() - ownName.length());
        } else {
            parentName = name.substring(0, name.length() - ownName.length() - 1);
        }
        return parentName;
    }

    public ElementName getChild(String childName) {
        return new ElementName(name + "." + childName);
    }

    public ElementName getCollectionElementChild() {
        return new ElementName(name + COLLECTION_ELEMENT_NAME);
    }

    public String getOwnName() {
        return names.get(names.size() - 1);
    }

    public String getName() {
        return name;
    }

    public boolean isCollectionElement() {
        return getOwnName() == COLLECTION_ELEMENT_NAME;
    }

    /**
     * True when the other name is exactly one segment deeper and begins with all of this name's
     * segments, so "a" is parent of "a.b" and "a[]" but not of "a.b.c".
     */
    public boolean isChild(ElementName name) {
        int myDepth = names.size();
        if (myDepth + 1 != name.names.size()) {
            return false;
        }

        return names.equals(name.names.subList(0, myDepth));
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ElementName other = (ElementName) obj;
        return name.equals(other.name);
    }

    @Override
    public String toString() {
        return name;
    }
}
