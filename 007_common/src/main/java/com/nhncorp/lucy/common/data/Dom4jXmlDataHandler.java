/*
 * Loads an XML file into a dom4j tree, merges the children of any included files into the root,
 * and answers XPath queries against one node of that tree. The location constructor parses at once
 * and marks the handler reloadable. The node constructor wraps a node already in a tree, and that
 * is how peek, peekAll and peekChildren return sub-handlers that share the parsed tree. Text
 * returned by get has each ${key} placeholder replaced by the value of key, looked up from the
 * same node.
 */
package com.nhncorp.lucy.common.data;

import com.nhncorp.lucy.common.util.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import org.dom4j.Branch;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.XMLReader;

/**
 * <code>Dom4j</code> 라이브러리를 이용하여 <code>DataHandler</code> 인터페이스의 method 를 구현한다.
 */
public class Dom4jXmlDataHandler extends AbstractDataHandler {

    /**
     * The node that all queries run against: the root element after initialize, or the wrapped
     * node for a sub-handler. initialize assigns it only after the includes have been merged.
     */
    private Node element;

    Dom4jXmlDataHandler(String location) {
        super(location, true);
        initialize();
    }

    /**
     * Uses the no-argument base constructor, so the handler has no location and is not reloadable.
     */
    Dom4jXmlDataHandler(Node element) {
        this.element = element;
    }

    @Override
    protected void initialize() {
        ResourceLoader loader = new ResourceLoader();
        // The root element is both where included content is added and the first element scanned
        // for include entries.
        Element localElement = parseResource(location, loader);

        includeSubConfig(loader, localElement, localElement);

        element = localElement;
    }

    public void destroy() {}

    private Element parseResource(String location, ResourceLoader loader) {
        InputStream inputStream;

        try {
            inputStream = getInputStream(location, loader);
        } catch (Exception e) {
            throw new DataHandlerException(e);
        }

        try {
            return parseResource(inputStream);
        } finally {
            // The stream is closed whether or not parsing succeeds; a failed close is only logged
            // at debug level.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignore) {
                    log.debug("failed to close " + location, ignore);
                }
            }
        }
    }

    private Element parseResource(InputStream inputStream) {
        try {
            SAXReader saxReader = new SAXReader();
            setAllowJavaEncoding(saxReader.getXMLReader());
            disableExternalEntities(saxReader.getXMLReader());
            return saxReader.read(inputStream).getRootElement();
        } catch (Exception e) {
            throw new DataHandlerException(e);
        }
    }

    private void setAllowJavaEncoding(XMLReader xmlReader) {
        try {
            // Lets the parser accept Java encoding names in the XML declaration; a parser without
            // this feature only logs the problem, and parsing continues.
            xmlReader.setFeature("http://apache.org/xml/features/allow-java-encodings", true);
        } catch (Exception except) {
            log.debug("feature( allow-java-encodings) is not setted. Because Of " + except, except);
        } catch (AbstractMethodError error) {
            log.info("feature( allow-java-encodings) is not setted. Because Of version of used xerces." 
                + " Use xerces 2.8 or over");
        }
    }

    // external entities and DTDs are not resolved while parsing data files
    private void disableExternalEntities(XMLReader xmlReader) {
        // All three features share one try block, so if the parser rejects one, the features after
        // it stay unset; the failure is logged and parsing proceeds.
        try {
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception except) {
            log.debug("feature( external entities) is not setted. Because Of " + except, except);
        }
    }

    /**
     * Each include element under element names a file, and that file's child elements are copied
     * to the end of rootElement. The recursion then scans the included file's root for its own
     * includes, so nested includes also land in the top root. The include elements themselves
     * remain in the tree.
     */
    private void includeSubConfig(ResourceLoader loader, Element rootElement, Element element) {
        List<Element> includes = element.elements("include");
        for (Element includeInfo : includes) {
            log.debug("including file : " + includeInfo.getText());
            Element included = parseResource(includeInfo.getText(), loader);

            List<Element> childNodes = included.elements();
            for (Element orgChildNode : childNodes) {
                // A copy is needed because dom4j refuses to add a node that still has a parent in
                // the included document.
                rootElement.add(orgChildNode.createCopy());
            }

            log.info("include config " + includeInfo.getText());
            includeSubConfig(loader, rootElement, included);
        }
    }

    /**
     * Reads the text of the first node matching key and throws if there is none. Example: with
     * base holding "/var" and log holding "${base}/logs", get("log") finds "${base}", strips the
     * two leading characters and the last one to get "base", calls get("base") on this same node,
     * and returns "/var/logs".
     */
    public String get(String key) {
        Node selected = element.selectSingleNode(key);
        if (selected == null) {
            throw new DataHandlerException(key + " not found in config");
        } else {
            String result = selected.getText();

            Matcher matcher = pattern.matcher(result);
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                // quoteReplacement keeps any $ or \ in the resolved value literal, so
                // appendReplacement does not read them as group references.
                matcher.appendReplacement(sb,
                    Matcher.quoteReplacement(get(matcher.group().substring(2, matcher.group().length() - 1))));
            }
            matcher.appendTail(sb);

            return sb.toString();
        }
    }

    public boolean containsKey(String key) {
        return element.selectSingleNode(key) != null;
    }

    /**
     * Returns the raw text of every matching node without placeholder substitution; a null result
     * from selectNodes becomes an empty list.
     */
    public List<String> getValues(String key) {
        List<Node> nodes = element.selectNodes(key);

        if (nodes == null) {
            return Collections.emptyList();
        }

        List<String> values = new ArrayList<String>(nodes.size());

        for (Node element : nodes) {
            values.add(element.getText());
        }

        return values;
    }

    /**
     * Returns a handler on the first match that shares this tree, or null if nothing matches.
     */
    public DataHandler peek(String path) {
        Node subConfigElement = element.selectSingleNode(path);
        if (subConfigElement == null) {
            return null;
        } else {
            return new Dom4jXmlDataHandler(subConfigElement);
        }
    }

    public DataHandler select(String path) throws DataHandlerException {
        DataHandler handler = peek(path);
        
        if (handler == null) {
            throw new DataHandlerException(path + " not found in config");
        } else {
            return handler;
        }
    }

    public List<DataHandler> selectAll(String path) {
        List<DataHandler> subConfigs = peekAll(path);
        if (subConfigs.isEmpty()) {
            throw new DataHandlerException(path + " not found in config");
        } 
        
        return subConfigs;
    }
    
    public List<DataHandler> peekAll(String path) {
        List<Node> nodeList = element.selectNodes(path);

        if (nodeList == null) {
            return Collections.emptyList();
        }

        List<DataHandler> subConfigs = new ArrayList<DataHandler>(nodeList.size());

        for (Node element : nodeList) {
            subConfigs.add(new Dom4jXmlDataHandler(element));
        }

        return subConfigs;
    }

    /**
     * Only branch nodes, meaning elements and documents, have children, so an attribute or text
     * node gives an empty list. Non-element children such as text and comments are skipped, which
     * makes nodeCount only an upper bound on the list size.
     */
    public List<DataHandler> peekChildren() {
        if (!(element instanceof Branch)) {
            return Collections.emptyList();
        }
        
        List<DataHandler> subConfigs = new ArrayList<DataHandler>(((Branch)element).nodeCount());

        Node childNode;
        for (Iterator<Node> nodes = ((Branch)element).nodeIterator(); nodes.hasNext();) {
            childNode = nodes.next();
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                subConfigs.add(new Dom4jXmlDataHandler(childNode));
            }
        }

        return subConfigs;
    }
    
    /**
     * Returns the name of the current node, which for a sub-handler is the matched node, not the
     * document root.
     */
    public String getRootName() {
        return element.getName();
    }
}
