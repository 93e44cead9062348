/*
 * Reads a configuration tree from an XML resource through DOM and answers key and path lookups on
 * it. The location constructor parses the resource, appends the children of each included file to
 * the root and keeps a deep copy. The node constructor wraps an existing node, which is how peek,
 * select and their list forms hand out sub-handlers over the same tree. Lookups pass the key to
 * XMLDOMUtil as a path, and get also resolves placeholders found by the inherited pattern through
 * recursive lookups.
 */
package com.nhncorp.lucy.common.data;

import com.nhncorp.lucy.common.util.ResourceLoader;
import com.nhncorp.lucy.common.util.XMLDOMUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JaxpXmlDataHandler extends AbstractDataHandler {

    private Node element;

    /**
     * Parses straight away, so the handler can answer lookups as soon as construction returns.
     */
    JaxpXmlDataHandler(String location) {
        super(location, true);
        initialize();
    }

    /**
     * Wraps the node without parsing or copying it, so the sub-handler reads the same nodes as the
     * handler it came from.
     */
    JaxpXmlDataHandler(Node element) {
        this.element = element;
    }

    @Override
    public void initialize() {
        ResourceLoader loader = new ResourceLoader();
        // Includes must be merged before the copy below is taken, or the copy would lack the
        // included content.
        Element localElement = parseResource(location, loader);
        includeSubConfig(loader, localElement, localElement);
        element = localElement.cloneNode(true);
    }

    /**
     * getOwnerDocument is null for a Document node, so only a handler wrapping a whole document
     * releases it through XMLDOMUtil.
     */
    public void destroy() {
        if (this.element.getOwnerDocument() == null) {
            XMLDOMUtil.destroyDocument((Document) element);
        }
    }

    /**
     * Wraps a failure to open the location in DataHandlerException; the stream overload wraps
     * parse failures the same way.
     */
    private Element parseResource(String location, ResourceLoader loader) {
        InputStream inputStream = null;
        try {
            inputStream = getInputStream(location, loader);
        } catch (Exception e) {
            throw new DataHandlerException(e);
        }
        return parseResource(inputStream);
    }

    private Element parseResource(InputStream inputStream) {
        try {
            return XMLDOMUtil.loading(inputStream).getDocumentElement();
        } catch (Exception e) {
            throw new DataHandlerException(e);
        }
    }

    private void includeSubConfig(ResourceLoader loader, Element rootElement, Element element) {

        // xinclude
        Element cloneElement = (Element) element.cloneNode(true);
        // Searching a clone keeps this node list fixed while children are appended to rootElement,
        // which can be the same element as element.
        NodeList includes = cloneElement.getElementsByTagName("include");

        for (int idx = 0; idx < includes.getLength(); idx++) {
            Element includeInfo = (Element) includes.item(idx);
            // The include's first child text is the location to load, so an include with no child
            // node throws NullPointerException here.
            Element included = parseResource(includeInfo.getFirstChild().getNodeValue(), loader);

            NodeList childNodes = included.getChildNodes();
            for (int subIdx = 0; subIdx < childNodes.getLength(); subIdx++) {
                Node orgChildNode = childNodes.item(subIdx);
                // importNode copies the node into rootElement's document, because DOM will not
                // append a node owned by another document.
                Node newChildNode = rootElement.getOwnerDocument().importNode(orgChildNode, true);
                rootElement.appendChild(newChildNode);
            }
            log.info("include config " + includeInfo.getFirstChild().getNodeValue());

            // Passing rootElement again makes nested includes land on the top root rather than on
            // the include that named them.
            includeSubConfig(loader, rootElement, included);
        }
    }

    /**
     * Throws when the key selects no node. Each match of the pattern in the node text loses two
     * leading characters and one trailing character, and the rest is looked up recursively, so a
     * match ${db.host} becomes get("db.host"). A missing referenced key therefore also throws.
     */
    public String get(String key) {

        Node selected = XMLDOMUtil.getNode(element, key);
        if (selected == null) {
            throw new DataHandlerException(key + " not found in config");
        }
        String result = XMLDOMUtil.evaluate(selected);
        Matcher matcher = pattern.matcher(result);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement keeps '$' and '\' in the resolved value literal.
            matcher.appendReplacement(sb,
                Matcher.quoteReplacement(get(matcher.group().substring(2, matcher.group().length() - 1))));
        }
        // Copies the text after the last match, or the whole text when nothing matched.
        matcher.appendTail(sb);
        return sb.toString();
    }

    public boolean containsKey(String key) {
        Node selected = XMLDOMUtil.getNode(element, key);
        return selected != null;
    }

    /**
     * Unlike get, a missing key gives an empty list rather than an exception, and placeholders are
     * not resolved.
     */
    public List<String> getValues(String key) {
        NodeList elements = XMLDOMUtil.getNodes(element, key);
        if (elements == null) {
            return Collections.emptyList();
        }
        List<String> values = new ArrayList<String>(elements.getLength());
        for (int idx = 0; idx < elements.getLength(); idx++) {
            values.add(XMLDOMUtil.evaluate(elements.item(idx)));
        }
        return values;
    }

    /**
     * Returns null instead of throwing; select and the list methods build on this lookup.
     */
    public DataHandler peek(String path) {
        Node subConfigElement = XMLDOMUtil.getNode(element, path);
        if (subConfigElement == null) {
            return null;
        }
        return new JaxpXmlDataHandler(subConfigElement);
    }

    public DataHandler select(String path) throws DataHandlerException {
        DataHandler handler = peek(path);
        if (handler == null) {
            throw new DataHandlerException(path + " not found in config");
        }
        return handler;
    }

    /**
     * Same as peekAll except that an empty result throws.
     */
    public List<DataHandler> selectAll(String path) {
        List<DataHandler> subConfigs = peekAll(path);

        if (subConfigs.isEmpty()) {
            throw new DataHandlerException(path + " not found in config");
        }

        return subConfigs;
    }

    public List<DataHandler> peekAll(String path) {
        NodeList nodeList = XMLDOMUtil.getNodes(element, path);
        if (nodeList == null) {
            return Collections.emptyList();
        }

        List<DataHandler> subConfigs = new ArrayList<DataHandler>(nodeList.getLength());

        for (int idx = 0; idx < nodeList.getLength(); idx++) {
            subConfigs.add(new JaxpXmlDataHandler(nodeList.item(idx)));
        }

        return subConfigs;
    }

    /**
     * Only element children are wrapped, so whitespace text and comment nodes between elements are
     * skipped.
     */
    public List<DataHandler> peekChildren() {

        NodeList nodeList = element.getChildNodes();

        List<DataHandler> subConfigs = new ArrayList<DataHandler>(nodeList.getLength());

        for (int idx = 0; idx < nodeList.getLength(); idx++) {
            Node node = nodeList.item(idx);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                subConfigs.add(new JaxpXmlDataHandler(node));
            }
        }

        return subConfigs;
    }

    /**
     * Gives the wrapped node's name, for an element its tag name.
     */
    public String getRootName() {
        return element.getNodeName();
    }
}
