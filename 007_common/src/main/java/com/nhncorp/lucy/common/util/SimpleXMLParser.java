/*
 * Parser variant whose nodes are StringElements created with '/' as delimiter; append stores each
 * child through Element.addChild under the given name.
 */
package com.nhncorp.lucy.common.util;

public class SimpleXMLParser extends XMLParser<SimpleXMLParser.StringElement> {

	public static class StringElement extends Element<String> implements XMLElement<StringElement> {
		public StringElement(String name, char delimiter) {
			super(name, delimiter);
		}

		/**
		 * {@inheritDoc}
		 */
		public void append(String name, StringElement element) {
			super.addChild(name, element);
		}
	}

	@Override
	protected StringElement newElement(String tagName) {
		return new StringElement(tagName, '/');
	}
}
