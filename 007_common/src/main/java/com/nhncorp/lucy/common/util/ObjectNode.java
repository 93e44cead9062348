package com.nhncorp.lucy.common.util;

import java.util.List;

/**
 * <pre>
 *   - xml node로서 표현되는 java bean 트리에 대한 node data model. 
 * 	   java reflection을 이용해서도 구현할 수 있다.
 * </pre>
 * 
 */
public interface ObjectNode<T> {
	/**
	 * alias name 반환
	 * 
	 * @return alias name
	 */
	String name();

	T value();

	List<T> valueAll();

	ObjectNode<T> child(int index);

	List<ObjectNode<T>> children();

	/**
	 * select returns one node, and selectAll returns every node, for the same path expression.
	 */
	ObjectNode<T> select(String pathExpr);

	List<ObjectNode<T>> selectAll(String pathExpr);

	T evaluate(String attrPathExpr);

	T evaluate(String attrPathExpr, T t);
}
