/*
 * Keeps a flat map of string properties keyed by dotted names and fills it from "name=value"
 * strings, a properties file, system properties or an XML tree, each path ending in set(name,
 * value). Every stored value first passes through resolve, which replaces ${other} with the value
 * other has at that moment, so a referenced property must be loaded before the one that uses it. A
 * later load overwrites the same key. Readers either fetch one value and parse it to a type with a
 * fallback default, or select keys by prefix and postfix to build sub-maps, child name lists or an
 * output file.
 */
package com.nhncorp.lucy.bloc.core.conf;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class Configuration {
    /**
     * Backed by a ConcurrentHashMap, so it holds no null name or value, and the iteration order
     * seen by the query and dump methods is unspecified.
     */
    private final Map<String, String> propertyMap = new ConcurrentHashMap<>();

    /**
     * Applies each entry as one assignment; null entries are skipped because the single-string
     * form rejects null.
     */
    public void set(List<String> strings) {
        for (String assignment : strings) {
            if (assignment != null) {
                set(assignment);
            }
        }
    }

    public void set(String assignment) {
        if (assignment == null) {
            throw new IllegalArgumentException("assignment is null");
        }

        // Both sides end up trimmed, so " port = 80 " stores port=80, and a blank string is
        // ignored rather than creating an empty key.
        String trimmed = assignment.trim();
        if (trimmed.isEmpty()) {
            return;
        }

        // Splits on the first '=', so "a = b=c" gives name "a" and value "b=c"; a string without
        // '=', such as "debug", and one ending in '=' are both stored with the empty value.
        int assign = trimmed.indexOf('=');
        String name;
        String value;

        if (assign == -1) {
            name = trimmed;
            value = "";
        } else {
            name = trimmed.substring(0, assign).trim();
            value = (assign < trimmed.length() - 1) ? trimmed.substring(assign + 1).trim() : "";
        }

        set(name, value);
    }

    /**
     * A path that exists on disk is used first, otherwise the name is looked up as a class-path
     * resource; the format is chosen by the ".xml" suffix of the given name, not of the resolved
     * path.
     */
    public void fromFile(String file) throws IOException {
        Path path = Paths.get(file);
        if (Files.notExists(path)) {
            URL url = getClass().getClassLoader().getResource(file);
            if (url == null) {
                throw new IllegalArgumentException("Cannot open file: " + file);
            }
            try {
                URI uri = url.toURI();
                try {
                    path = Paths.get(uri);
                } catch (FileSystemNotFoundException e) {
                    // A resource inside a jar is read through the jar's own file system.
                    path = FileSystems.newFileSystem(uri, Collections.<String, Object> emptyMap()).provider().getPath(uri);
                }
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("Cannot open file: " + file, e);
            }
        }

        if (file.endsWith(".xml")) {
            fromXML(path);
        } else {
            fromPropertiesFile(path);
        }
    }

    public void fromPropertiesFile(Path path) throws IOException {
        List<String> lines = Files.readAllLines(path, Charset.forName("UTF-8"));

        for (String line : lines) {
            // Everything from the first '#' on is dropped, including a '#' inside a value, and
            // lines left blank are skipped before parsing.
            int commentFrom = line.indexOf('#');
            if (commentFrom != -1) {
                line = line.substring(0, commentFrom);
            }

            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }

            set(line);
        }
    }

    /**
     * Copies every JVM system property in, overwriting keys of the same name; values pass through
     * placeholder expansion like any other.
     */
    public void fromSystemProperty() {
       Set<String> names = System.getProperties().stringPropertyNames();

        for (String name : names) {
            String value = System.getProperty(name);
            set(name, value);
        }
    }

    public void fromXML(Path path) {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // element names are read with getLocalName(), which needs a namespace-aware parser
        builderFactory.setNamespaceAware(true);
        Document document;
        try {
            // do not resolve external entities or DTDs
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            document = builder.parse(path.toUri().toString());
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new IllegalArgumentException("Fail to parse xml: " + path, e);
        }
        Element root = document.getDocumentElement();
        // Merges adjacent text nodes, so a value split across several nodes reaches fromElement as
        // one Text child.
        root.normalize();
        // The root element's local name becomes the first key segment.
        fromXML(root);
    }

    public void fromXML(Element element) {
        fromElement("", element);
    }

    /**
     * Builds keys from the chain of local names, adding a name attribute as an extra segment:
     * <bloc><protocol name="http" port="80"/></bloc> stores bloc.protocol.http.port=80. Other
     * attributes become child keys and text becomes the element's own value.
     */
    private void fromElement(String parentName, Element element) {
        String name = element.getLocalName();
        String qualifiedName = parentName.isEmpty() ? name : parentName + "." + name;

        String nameAttr = element.getAttribute("name");
        if (!nameAttr.isEmpty()) {
            qualifiedName += "." + nameAttr;
        }

        if(element.hasAttributes()){
            NamedNodeMap attributeMap = element.getAttributes();
            for(int i=0; i<attributeMap.getLength(); i++) {
                Attr attribute = (Attr) attributeMap.item(i);
                // The name attribute only shapes the key and is not stored as a property itself.
                if (!"name".equals(attribute.getName())) {
                    set(qualifiedName + "." + attribute.getName(), attribute.getValue());
                }
            }
        }

        if (element.hasChildNodes()) {
            NodeList children = element.getChildNodes();

            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child instanceof Element) {
                    fromElement(qualifiedName, (Element) children.item(i));
                } else if (child instanceof CDATASection) {
                    String value = ((CDATASection) child).getNodeValue();
                    set(qualifiedName, value);
                } else if (child instanceof Text) {
                    String value = ((Text) child).getNodeValue();
                    // Text containing a newline or tab is treated as indentation between child
                    // elements and ignored, so a plain value must sit on one line, as in
                    // <port>80</port>; accepted text is stored untrimmed.
                    if (!value.contains("\n") && !value.contains("\t") && !value.equals("")) {
                        set(qualifiedName, value);
                    }
                }
            }
        }
        else if (!element.getTextContent().equals("")) {
            set(qualifiedName, element.getTextContent());
        }
    }

    /**
     * Overwrites any earlier value; placeholders are expanded now, so later changing a referenced
     * property does not update this stored value.
     */
    public void set(String name, String value) {
        String resolved = resolve(value);
        propertyMap.put(name, resolved);
    }

    /**
     * Stores the value's toString(), expanded the same way.
     */
    public void set(String name, Object value) {
        String resolved = resolve(value.toString());
        propertyMap.put(name, resolved);
    }

    public String get(String name) {
        return get(name, null);
    }


    /**
     * Only an absent key yields defaultValue; an empty-string value counts as present.
     */
    public String get(String name, String defaultValue) {
        String value = propertyMap.get(name);
        if (value == null) {
            return defaultValue;
        } else {
            return value;
        }
    }

    /**
     * The delimiter is a String.split regular expression. Items are trimmed and empty ones
     * dropped, so "10, 60,,300" split on "," gives [10, 60, 300]. A missing key gives an immutable
     * empty list.
     */
    public List<String> getList(String name, String delimeter) {
        String val = get(name);

        if (val == null) {
            return Collections.emptyList();
        } else {
            List<String> list = new ArrayList<>();
            for (String item : val.split(delimeter)) {
                String trimmed = item.trim();
                if (!trimmed.isEmpty()) {
                    list.add(trimmed);
                }
            }
            return list;
        }
    }

    /**
     * Any value Integer.parseInt rejects, such as "5s", falls back to defaultValue instead of
     * throwing; getDouble and getLong below follow the same rule.
     */
    public int getInt(String name, int defaultValue) {
        String val = get(name);

        if (val == null) {
            return defaultValue;
        } else {
            try {
                return Integer.parseInt(val);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }

    public double getDouble(String name, double defaultValue) {
        String val = get(name);

        if (val == null) {
            return defaultValue;
        } else {
            try {
                return Double.parseDouble(val);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }

    public long getLong(String name, long defaultValue) {
        String val = get(name);

        if (val == null) {
            return defaultValue;
        } else {
            try {
                return Long.parseLong(val);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }


    /**
     * Only "true" or "false" in any letter case are understood; anything else, such as "yes",
     * returns defaultValue.
     */
    public boolean getBoolean(String name, boolean defaultValue) {
        String val = get(name);

        if (val == null) {
            return defaultValue;
        } else if (Boolean.TRUE.toString().equalsIgnoreCase(val)) {
            return true;
        } else if (Boolean.FALSE.toString().equalsIgnoreCase(val)) {
            return false;
        } else {
            return defaultValue;
        }
    }

    // Replaces each ${name} with the current value of that property
    private String resolve(String template) {
        int len = template.length();
        StringBuilder builder = new StringBuilder(len);
        int position = 0;

        while (position < len) {
            // Reads the map as it is now, so with path already "/usr", "${path}/bin" becomes
            // "/usr/bin". An unclosed "${" and everything after it are copied literally.
            int replaceFrom = template.indexOf("${", position);
            if (replaceFrom == -1) {
                builder.append(template.substring(position));
                break;
            }
            int replaceTo = template.indexOf('}', replaceFrom + 2);
            if (replaceTo == -1) {
                builder.append(template.substring(position));
                break;
            }

            builder.append(template.substring(position, replaceFrom));

            String propertyName = template.substring(replaceFrom + 2, replaceTo);

            // An undefined property leaves its placeholder as written.
            String propertyValue = get(propertyName, template.substring(replaceFrom, replaceTo + 1));
            builder.append(propertyValue);

            // Scanning resumes after the closing brace, so a substituted value is not itself
            // rescanned for placeholders.
            position = replaceTo + 1;
        }

        return builder.toString();
    }

    /**
     * Keeps the full keys, unlike getSubMap, which strips the prefix.
     */
    public Map<String, String> getStartsWith(String prefix) {
        Map<String, String> map = new HashMap<>();

        for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                map.put(entry.getKey(), entry.getValue());
            }
        }

        return map;
    }

    /**
     * Strips the prefix from matching keys, so prefix "bloc.web." turns bloc.web.port into port;
     * the result is a separate HashMap.
     */
    public Map<String, String> getSubMap(String prefix) {
        Map<String, String> map = new HashMap<>();

        int prefixLen = prefix.length();
        for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(prefix)) {
                map.put(key.substring(prefixLen), entry.getValue());
            }
        }

        return map;
    }

    public Map<String, String> getSubMap(String prefix, String postfix) {
        Map<String, String> map = new HashMap<>();

        int prefixLen = prefix.length();
        int postfixLen = postfix.length();
        for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
            String key = entry.getKey();
            // The length check keeps prefix and postfix from overlapping: with prefix "a.b" and
            // postfix "b", key "a.b" matches both, but substring would get an end before its
            // start.
            if (key.startsWith(prefix) && key.endsWith(postfix) && key.length() >= prefixLen + postfixLen) {
                map.put(key.substring(prefixLen, key.length() - postfixLen), entry.getValue());
            }
        }

        return map;
    }

    public Map<String, String> getSubMapWithOptionalPostfix(String prefix, String postfix) {
        Map<String, String> map = new HashMap<>();

        int prefixLen = prefix.length();
        int postfixLen = postfix.length();
        for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
            String key = entry.getKey();
            // Keys under the prefix that lack the postfix are still included, with only the prefix
            // removed.
            if (key.startsWith(prefix)) {
                if (key.endsWith(postfix) && key.length() >= prefixLen + postfixLen) {
                    map.put(key.substring(prefixLen, key.length() - postfixLen), entry.getValue());
                } else {
                    map.put(key.substring(prefixLen), entry.getValue());
                }
            }
        }
        return map;
    }

    /**
     * Returns the distinct next segment under parent, in no fixed order: parent "bloc.protocol"
     * with keys bloc.protocol.http.port and bloc.protocol.npc gives http and npc. A trailing dot
     * on parent is accepted.
     */
    public List<String> getDirectChildren(String parent) {
        Set<String> values = new HashSet<>();

        String prefix = parent.endsWith(".") ? parent : parent + ".";
        int prefixLen = prefix.length();

        for (String key : propertyMap.keySet()) {
            // The length test skips a key equal to the prefix itself, which would yield an empty
            // name.
            if (key.startsWith(prefix) && key.length() > prefixLen) {
                int dot = key.indexOf('.', prefixLen);
                if (dot == -1) {
                    values.add(key.substring(prefixLen));
                } else {
                    values.add(key.substring(prefixLen, dot));
                }
            }
        }

        return new ArrayList<>(values);
    }

    /**
     * Replaces the file with the matching entries as name=value lines, in map iteration order and
     * with already-expanded values, in the format fromPropertiesFile reads.
     */
    public void toFile(String prefix, Path file) throws IOException {
        PrintWriter writer = new PrintWriter(file.toFile(), "UTF-8");

        for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith(prefix)) {
                continue;
            }
            writer.print(key);
            String value = entry.getValue();
            if (value != null) {
                writer.print('=');
                writer.println(value);
            }
        }
        writer.close();
    }

    /**
     * Adds every entry into the target map, overwriting its entries with the same keys.
     */
    public void copyTo(Map<String, String> to) {
        for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
            String value = entry.getValue();
            if (value == null) {
                value = "";
            }
            to.put(entry.getKey(), value);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
            builder.append(entry.getKey());
            if (entry.getValue() != null) {
                builder.append('=');
                builder.append(entry.getValue());
                builder.append('\n');
            }
        }

        return builder.toString();
    }

    /**
     * Returns a read-only view backed by the live map, so later set calls show through it.
     */
    public Map<String, String> toMap() {
        return Collections.unmodifiableMap(propertyMap);
    }


}
