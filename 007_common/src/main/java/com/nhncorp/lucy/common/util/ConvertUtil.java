/*
 * Turns XML into in-memory structures. xml2map builds nested LinkedHashMaps of attributes and
 * child lists. The convert overloads read XML from a resource name or a stream through XMLDOMUtil
 * and build an Element tree under a synthetic element named "root". The string-to-stream helpers
 * encode with a given charset or the application's native encoding.
 */
package com.nhncorp.lucy.common.util;

import com.nhncorp.lucy.common.config.model.ApplicationInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConvertUtil {	
		
	/**
	 * String.getBytes throws UnsupportedEncodingException for an unknown encoding name.
	 */
	public static InputStream stringToInputStream(String string, String encoding) throws Exception {
		return new ByteArrayInputStream(string.getBytes(encoding));
	}

	public static InputStream stringToInputStream(String string) throws Exception {
		return new ByteArrayInputStream(string.getBytes(ApplicationInfo.getNativeEncoding()));
	}
    
	/**
	 * The document element is treated as the root. Its attributes and its element children fill
	 * the result map.
	 */
	public static Map<String, Object> xml2map(InputStream inputStream) throws Exception {
		Document document = XMLDOMUtil.loading(inputStream);
		Node rootNode = document.getDocumentElement();
		Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
		extractSubNodeInfo(resultMap, rootNode);
		return resultMap;
    }
    
    /**
     * Copies each attribute of parentNode into parentMap, then collects one map per element child
     * into a single list stored under the name of the first element child. All element children go
     * into that list whatever their names, and text content is not recorded. An attribute whose
     * name equals that child name is overwritten by the list.
     */
    private static void extractSubNodeInfo(Map<String, Object> parentMap, Node parentNode) {
    	// 현재 Node의 Attribute 얻기.
		NamedNodeMap nodeMap = parentNode.getAttributes();
		for(int idx=0; idx<nodeMap.getLength(); idx++) {
			Node attributeNode = nodeMap.item(idx);
			parentMap.put(attributeNode.getNodeName(), attributeNode.getNodeValue());
		}
    	String nodeName = null; 
    	// 현재 Node의 하위 Node를 처리하기 위한 NodeList 얻기.
		List<LinkedHashMap<String, Object>> lists; 
		NodeList nodes = parentNode.getChildNodes();
    	// With no child nodes at all, the shared immutable empty list is stored; with only
    	// non-element children, a fresh empty ArrayList is stored. In both cases nodeName stays
    	// null, so the list lands under a null key, which LinkedHashMap accepts.
    	if(nodes.getLength() > 0) {
    		lists = new ArrayList<LinkedHashMap<String, Object>>();
	    	for(int idx=0;idx <nodes.getLength();idx++) {
	            Node childNode = nodes.item(idx);
	        	// Type 1 is Node.ELEMENT_NODE, so text, comments and other node types are skipped.
	        	if(childNode.getNodeType() == 1 ) {
	        		if(StringUtils.isEmpty(nodeName)) {
	        			nodeName = childNode.getNodeName();
	        		}
	        		LinkedHashMap<String, Object> childMap = new LinkedHashMap<String, Object>();
	        		extractSubNodeInfo(childMap, childNode);
	        		lists.add(childMap);
	        	}
	        }
    	} else {
    		lists = Collections.emptyList();
    	}
    	parentMap.put(nodeName, lists);
    }
    
    public static ObjectNode<String> convert(String fileName) throws Exception {
		return convert(fileName, '/', false);
	}
    
    /**
     * XML Parsing하는 기능
     */
	public static ObjectNode<String> convert(String fileName, char delimiter) throws Exception {
		return convert(new ResourceLoader().getResourceAsStream(fileName), delimiter, false);
	}

	public static ObjectNode<String> convert(String fileName, char delimiter, boolean fromRoot) throws Exception {
		return convert(new ResourceLoader().getResourceAsStream(fileName), delimiter, fromRoot);
	}

	public static ObjectNode<String> convert(InputStream inputStream) throws Exception {
		return convert(inputStream, '/', false);
	}

	public static ObjectNode<String> convert(InputStream inputStream, char delimiter) throws Exception {
		return convert(inputStream, delimiter, false);
	}

	public static ObjectNode<String> convert(InputStream inputStream, char delimiter, boolean fromRoot) throws Exception {
		Document loaded = XMLDOMUtil.loading(inputStream);
		// With fromRoot true the walk starts at the Document, so the document element becomes
		// root's only child: <a><b/></a> yields root/a/b. With false it starts at the document
		// element and yields root/b.
		return convert(fromRoot ? loaded : loaded.getDocumentElement(), delimiter);
	}

	public static ObjectNode<String> convert(Node document, char delimiter) {
		// Only element children of the start node are added; text directly under it is ignored.
		Element<String> root = new Element<String>("root", delimiter);
		for (Node child : XMLDOMUtil.nodeIterable(document.getChildNodes())) {
			if (child.getNodeType() == Node.ELEMENT_NODE)
				root.addChild(child.getNodeName(), convertNode(child, delimiter));
		}
		return root;
	}

	/**
	 * Copies attributes, recurses into element children, and passes text to value().
	 * Whitespace-only text is dropped and other text is trimmed, while CDATA is passed unchanged.
	 * value() is called once for each such part, in document order.
	 */
	private static Element<String> convertNode(Node parent, char delimiter) {
		Element<String> result = new Element<String>(parent.getNodeName(), delimiter);

		NamedNodeMap nodeMap = parent.getAttributes();
		for (int idx = 0; idx < nodeMap.getLength(); idx++) {
			Node attributeNode = nodeMap.item(idx);
			result.attribute(attributeNode.getNodeName(), attributeNode.getNodeValue());
		}

		for (Node child : XMLDOMUtil.nodeIterable(parent.getChildNodes())) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element<String> childMap = convertNode(child, delimiter);
				result.addElement(child.getNodeName(), childMap);
			} else if (child.getNodeType() == Node.TEXT_NODE) {
				String nodeValue = child.getNodeValue();
				if (!StringUtils.isBlank(nodeValue)) {
					result.value(nodeValue.trim());
				}
			} else if (child.getNodeType() == Node.CDATA_SECTION_NODE) {
				result.value(child.getNodeValue());
			}
		}
		return result;
	}
}
