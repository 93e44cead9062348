package com.nhncorp.lucy.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;

/**
 * Loads XML into a DOM and reads it with XPath. Prefixes in an XPath expression are resolved
 * against the namespaces declared in the document, so "lucy:container/@type" finds the container
 * element of whatever namespace the document binds to "lucy".
 */
public class XMLDOMUtil {

	private static final XPathFactory XPATH_FACTORY = XPathFactory.newInstance();

	/**
	 * Parses without namespace processing. The stream is closed.
	 */
	public static Document loading(InputStream inputStream) throws Exception {
		return loading(inputStream, false, null);
	}

	/**
	 * Parses the stream, closing it afterwards. A null resolver leaves entity resolution to the
	 * parser.
	 */
	public static Document loading(InputStream inputStream, boolean namespaceAware, EntityResolver entityResolver)
			throws Exception {
		if (inputStream == null) {
			throw new IOException("no XML to load: the input stream is null");
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(namespaceAware);
			DocumentBuilder builder = factory.newDocumentBuilder();
			if (entityResolver != null) {
				builder.setEntityResolver(entityResolver);
			}
			return builder.parse(inputStream);
		} finally {
			inputStream.close();
		}
	}

	/**
	 * Removes every child of the document so that nothing is reachable from it any longer.
	 */
	public static void destroyDocument(Document document) {
		if (document == null) {
			return;
		}
		while (document.getFirstChild() != null) {
			document.removeChild(document.getFirstChild());
		}
	}

	/**
	 * Walks the list as it is at each step, so changes to a live list show through.
	 */
	public static Iterable<Node> nodeIterable(final NodeList nodes) {
		return new Iterable<Node>() {
			public Iterator<Node> iterator() {
				return new Iterator<Node>() {
					private int index = 0;

					public boolean hasNext() {
						return nodes != null && index < nodes.getLength();
					}

					public Node next() {
						if (!hasNext()) {
							throw new NoSuchElementException();
						}
						return nodes.item(index++);
					}

					public void remove() {
						throw new UnsupportedOperationException("remove");
					}
				};
			}
		};
	}

	/**
	 * A copy of the list, so nodes can be moved or removed while it is walked.
	 */
	public static List<Node> nodeList(NodeList nodes) {
		if (nodes == null) {
			return Collections.emptyList();
		}
		List<Node> list = new ArrayList<Node>(nodes.getLength());
		for (int idx = 0; idx < nodes.getLength(); idx++) {
			list.add(nodes.item(idx));
		}
		return list;
	}

	/**
	 * @return the first node the expression selects from the context node, or null.
	 */
	public static Node getNode(Node context, String xpath) {
		return (Node) evaluate(context, xpath, XPathConstants.NODE);
	}

	/**
	 * @return the nodes the expression selects from the context node, an empty list when none.
	 */
	public static NodeList getNodes(Node context, String xpath) {
		return (NodeList) evaluate(context, xpath, XPathConstants.NODESET);
	}

	public static Iterable<Node> getNodeIterable(Node context, String xpath) {
		return nodeList(getNodes(context, xpath));
	}

	/**
	 * @return the text of the first node selected, or null when nothing is selected.
	 */
	public static String getValue(Node context, String xpath) {
		return evaluate(getNode(context, xpath));
	}

	/**
	 * @return the text of the node: an attribute's value, or all text inside an element.
	 */
	public static String evaluate(Node node) {
		return node == null ? null : node.getTextContent();
	}

	private static Object evaluate(Node context, String expression, javax.xml.namespace.QName returnType) {
		XPath xpath;
		synchronized (XPATH_FACTORY) {
			xpath = XPATH_FACTORY.newXPath();
		}
		xpath.setNamespaceContext(new DocumentNamespaceContext(context));
		try {
			return xpath.evaluate(expression, context, returnType);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException("invalid xpath '" + expression + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Resolves a prefix as the context node sees it, then as the document element declares it.
	 */
	private static class DocumentNamespaceContext implements NamespaceContext {
		private final Node context;

		DocumentNamespaceContext(Node context) {
			this.context = context;
		}

		public String getNamespaceURI(String prefix) {
			Document document = context.getNodeType() == Node.DOCUMENT_NODE ? (Document) context : context
					.getOwnerDocument();
			String uri = context.getNodeType() == Node.DOCUMENT_NODE ? null : context.lookupNamespaceURI(prefix);
			if (uri == null && document != null && document.getDocumentElement() != null) {
				uri = document.getDocumentElement().lookupNamespaceURI(prefix);
			}
			return uri == null ? XMLConstants.NULL_NS_URI : uri;
		}

		public String getPrefix(String namespaceURI) {
			return context.lookupPrefix(namespaceURI);
		}

		public Iterator<String> getPrefixes(String namespaceURI) {
			String prefix = getPrefix(namespaceURI);
			return prefix == null ? Collections.<String> emptyList().iterator() : Collections.singletonList(prefix)
					.iterator();
		}
	}
}
