/*
 * Adds lookup of children by ObjectName to ObjectNode, returning a list that is itself a node.
 */
package com.nhncorp.lucy.common.util;

import java.util.List;

interface NodeAccess<T> extends ObjectNode<T> {
	NodeAccessList<T> findChildren(ObjectName eleName);

	@SuppressWarnings("unchecked")
	public static interface NodeAccessList<T> extends List<NodeAccess<T>>, NodeAccess<T> {
	}
}
