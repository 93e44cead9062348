/*
 * Builds and queries a tree of named nodes in which each Element keeps its children in the
 * inherited GenericMap: text values under the key "", attributes under "@" plus their name, and
 * child elements under their own name, with repeated keys becoming multi-valued. A separate order
 * list records the insertion order of each non-attribute key so children can be addressed by
 * position. Queries split an expression on the delimiter into segments; select and selectAll walk
 * them with findChildren, wrapping intermediate results in NodeList, and conditional segments
 * either pick by position or filter by evaluating conditions.
 */
package com.nhncorp.lucy.common.util;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

public class Element<T> extends GenericMap<NodeAccess<T>> implements NodeAccess<T> {
	private static final Logger logger = Logger.getLogger("navis.internal.xml.mapper");

	public static final char DEFAULT_DELIMITER = '/';

	private String name;
	private char delimiter;
	/**
	 * Keys of non-attribute children in insertion order, one entry per add, so a key added twice
	 * appears twice; child(int), children() and indexed lookups depend on it.
	 */
	private List<String> order = new ArrayList<String>();

	public Element(String name, char delimiter) {
		this.name = name;
		this.delimiter = delimiter;
	}

	public String name() {
		return name;
	}

	/**
	 * leaf value
	 * 
	 * @param value
	 *            text of leaf
	 */
	public void value(T value) {
		// Each call adds another value under "", so repeated calls make a multi-valued entry, and
		// because "" is also recorded in order, text counts as a positional child.
		addElement("", new Attribute("", value));
	}

	/**
	 * attribute of leaf
	 * 
	 * @param name
	 *            attribute name of leaf
	 * @param value
	 *            attribute value of leaf
	 */
	public void attribute(String name, T value) {
		// The "@" prefix keeps attributes apart from child elements of the same name and keeps
		// them out of order.
		addElement("@" + name, new Attribute(name, value));
	}

	/**
	 * node of element
	 * 
	 * @param name
	 *            the node name to add
	 * 
	 * @return the added element
	 */
	public Element<T> element(String name) {
		// The child takes this element's delimiter so expressions evaluated from it split the same
		// way.
		Element<T> child = new Element<T>(name, delimiter);
		addElement(name, child);
		return child;
	}

	public Element<T> addChild(String name, Element<T> child) {
		addElement(name, child);
		// Returns this element, not the child, unlike element(String).
		return this;
	}

	public ObjectNode<T> select(String expression) {
		return select(this, expression);
	}

	public List<ObjectNode<T>> selectAll(String expression) {
		return selectAll(Arrays.asList((NodeAccess<T>) this), expression);
	}

	protected void addElement(String key, NodeAccess<T> value) {
		super.addElement(key, value);
		// Attributes are skipped so positions counted by child(int) and indexed segments cover
		// only text values and elements.
		if (!key.startsWith("@"))
			order.add(key);
	}

	/*
	 * one entry per added child; repeated keys share the same Order instance
	 * so that increment() yields the position within that key
	 */
	private List<Order> orderList() {
		List<Order> duplicated = new ArrayList<Order>(order.size());
		for (String key : order) {
			Order order = new Order(key);
			// indexOf matches by key only (see Order.equals), so for keys a, b, a the result holds
			// the same Order object for both a entries, and children() then gets positions a0, b0,
			// a1 from successive increment() calls.
			int prevIndex = duplicated.indexOf(order);
			if (prevIndex < 0)
				duplicated.add(order);
			else
				duplicated.add(duplicated.get(prevIndex));
		}

		return duplicated;
	}

	/* key and position within that key of the index-th child; an unmatchable key when out of range */
	private Order order(int index) {
		if (index >= order.size())
			return new Order("!@#$%");
		Order location = new Order(order.get(index));
		// Example: with order a, b, a and index 2, the key is a and one earlier a is counted,
		// giving position 1 within a.
		for (int i = 0; i < index; ++i)
			if (order.get(i).equals(location.key))
				location.increment();
		return location;
	}

	private ObjectNode<T> select(NodeAccess<T> start, String expression) {
		if (logger.isLoggable(Level.FINE))
			logger.fine(" [Element/select] start " + start);
		// A null start or empty expression returns start unchanged; NodeList.select relies on this
		// when the remainder of an expression is empty.
		if (start == null || StringUtils.isEmpty(expression))
			return start;

		ObjectName childName;
		List<NodeAccess<T>> currents = Arrays.asList(start);

		for (Iterator<ObjectName> iterator = (new ObjectName(expression, delimiter)).iterator(); iterator.hasNext();) {
			childName = iterator.next();
			if (logger.isLoggable(Level.FINE))
				logger.fine(" -- [Element/select] iteration " + childName.name());
			boolean lastName = childName.isLastName(expression);

			// Each list found is added as one element, not flattened, so the next segment is
			// resolved through NodeList.findChildren on each group.
			List<NodeAccess<T>> nextIteration = new NodeList(); 
			for (NodeAccess<T> current : currents) {
				NodeAccessList<T> list = current.findChildren(childName);
				if (logger.isLoggable(Level.FINE))
					logger.fine(" -- [Element/select] from " + childName.childName() + " = " + list);
				// The first current node whose last-segment lookup is non-empty wins and later
				// nodes are not searched; if none matches there, the loop ends and null is
				// returned.
				if (lastName && !list.isEmpty()) {
					if (logger.isLoggable(Level.FINE))
						logger.fine(" [Element/select] end " + list);
					return list;
				}
				nextIteration.add(list); 
			}
			if (logger.isLoggable(Level.FINE))
				logger.fine(" -- [Element/select] next = " + nextIteration);
			currents = nextIteration;
		}
		return null;
	}

	private List<ObjectNode<T>> selectAll(List<NodeAccess<T>> start, String expression) {
		List<NodeAccess<T>> currents = start;

		// Unlike select, every match at every step is flattened, so the result holds all matches
		// from all branches.
		for (ObjectName childName : (new ObjectName(expression, delimiter))) {
			List<NodeAccess<T>> nextIteration = new ArrayList<NodeAccess<T>>(); 
			for (NodeAccess<T> current : currents)
				nextIteration.addAll(current.findChildren(childName));
			currents = nextIteration;
		}
		// An empty result is the shared immutable empty list; otherwise a fresh copy is returned.
		return currents.isEmpty() ? Collections.<ObjectNode<T>>emptyList() : new ArrayList<ObjectNode<T>>(currents);
	}

	public T value() {
		return evaluateNode(this);
	}

	public List<T> valueAll() {
		return evaluateNodeAll(this);
	}

	/**
	 * value of leafnode found by given expression
	 * 
	 * @param expression
	 *            search expression for leafnode
	 * @return value of node matching given expression
	 */
	public T evaluate(String expression) {
		return evaluate(expression, null);
	}

	/**
	 * value of node found by given expression
	 * 
	 * @param expression
	 *            search expression
	 * @param defaultValue
	 *            default value used when no matching node found
	 * @return value of node matching given expression
	 */
	public T evaluate(String expression, T defaultValue) {
		ObjectNode<T> selected = select(expression);
		// The default is used both when nothing matches and when the match has a null value.
		return selected == null || selected.value() == null ? defaultValue : selected.value();
	}

	public ObjectNode<T> child(int index) {
		// An index past the last child yields an unmatchable key, so the result is null.
		Order order = order(index);
		return getElement(order.key, order.index);
	}

	public List<ObjectNode<T>> children() {
		List<ObjectNode<T>> children = new ArrayList<ObjectNode<T>>();
		// Each Order is shared by all entries of its key, so increment() returns 0, 1, and so on
		// for successive occurrences.
		for (Order order : orderList()) {
			children.add(getElement(order.key, order.increment()));
		}
		return children;
	}

	public NodeAccessList<T> findChildren(ObjectName childName) {
		// Plain segments return all values under the name as a non-singlet list, attribute
		// segments at most one value as a singlet; indexed segments pick the child at that
		// insertion position across all keys, and other conditional segments filter this element
		// itself.
		if (!childName.isConditional()) {
			if (childName.isAttribute()) {
				NodeAccess<T> attribute = getElement(childName.childName());
				return new NodeList(attribute == null ? Collections.<NodeAccess<T>>emptyList() : Arrays.asList(attribute), true);
			} else
				return new NodeList(getList(childName.childName()), false);
		}
		if (childName.isIndexed()) {
			Order order = order(childName.childNameAsIndex());
			NodeAccess<T> element = getElement(order.key, order.index);
			return element == null ? new NodeList() : new NodeList(Arrays.asList(element), true);
		} else
			return filter(Arrays.asList((NodeAccess<T>) this), childName.childName()); 
	}

	@SuppressWarnings("unchecked")
	private T evaluateNode(Object value) {
		// An element's value is its first entry under "", evaluated again so that an Attribute
		// there is unwrapped; an element without text yields null.
		if (value instanceof Element)
			return evaluateNode(((Element<T>) value).getElement(""));
		if (Attribute.class.isInstance(value))
			return ((Attribute) value).value();
		return null;
	}

	@SuppressWarnings("unchecked")
	private List<T> evaluateNodeAll(Object value) {
		List<T> valueList = new ArrayList<T>();
		if (value instanceof Element) {
			// One value per text entry under ""; a non-Element argument is cast to Attribute.
			for (Object child : ((Element<T>) value).getList(""))
				valueList.add(evaluateNode(child));
		} else
			valueList.add(((Attribute) value).value());
		return valueList;
	}

	/**
	 * Lookup result that itself acts as a node, so a path can continue from a set of matches.
	 * singlet marks a list holding one node picked by attribute or index; child(int) then descends
	 * into that node instead of indexing the list.
	 */
	private class NodeList extends ArrayList<NodeAccess<T>> implements NodeAccessList<T> {
		private boolean singlet;

		private NodeList() {}

		private NodeList(List<NodeAccess<T>> back, boolean singlet) {
			super(back);
			this.singlet = singlet;
		}

		public NodeAccessList<T> findChildren(ObjectName childName) {
			if (!childName.isConditional()) {
				NodeAccessList<T> result = new NodeList();
				for (NodeAccess<T> access : this)
					result.addAll(access.findChildren(childName));
				return result;
			} else if (childName.isIndexed()) {
				int index = childName.childNameAsIndex();
				if (index < size())
					return new NodeList(Arrays.asList(get(index)), true);
				else
					return new NodeList(); 
			} else {
				return filter(this, childName.childName());
			}
		}

		public String name() {
			// name() and value() read the first member, so they need a non-empty list.
			return get(0).name();
		}

		public T value() {
			return get(0).value();
		}

		public List<T> valueAll() {
			List<T> values = new ArrayList<T>();
			for (NodeAccess<T> element : this)
				values.addAll(element.valueAll());
			return values;
		}

		public ObjectNode<T> child(int index) {
			return singlet ? get(0).child(index) : get(index);
		}

		public List<ObjectNode<T>> children() {
			List<ObjectNode<T>> values = new ArrayList<ObjectNode<T>>();
			for (NodeAccess<T> element : this)
				values.addAll(element.children());
			return values;
		}

		public ObjectNode<T> select(String expression) {
			// split(1) gives the first segment and the remainder; the first is resolved here and
			// the remainder goes to the outer select, which returns selected itself when the
			// remainder name is empty.
			ObjectName[] objectNames = (new ObjectName(expression, delimiter)).split(1);

			NodeAccessList<T> selected = findChildren(objectNames[0]);
			return selected.isEmpty() ? null : Element.this.select(selected, objectNames[1].name());
		}

		public List<ObjectNode<T>> selectAll(String expression) {
			ObjectName[] objectNames = (new ObjectName(expression, delimiter)).split(1);

			NodeAccessList<T> selected = findChildren(objectNames[0]);
			return Element.this.selectAll(selected, objectNames[1].name());
		}

		public T evaluate(String expression) {
			return evaluate(expression, null);
		}

		public T evaluate(String expression, T defaultValue) {
			ObjectNode<T> selected = select(expression);
			// Unlike Element.evaluate, a match with a null value returns null rather than
			// defaultValue.
			return selected != null ? selected.value() : defaultValue;
		}

		public String toString() {
			// Singlet lists print without a size.
			return getClass().getSimpleName() + (singlet ? "" : "(" + size() + ")") + super.toString();
		}
	}

	/**
	 * Leaf holding one text or attribute value; it has no children, findChildren gives an empty
	 * list so paths through it end empty, and select and evaluate throw.
	 */
	private class Attribute implements NodeAccess<T> {
		private String name;
		private T value;

		private Attribute(String name, T value) {
			this.name = name;
			this.value = value;
		}

		public String name() {
			return name;
		}

		public T value() {
			return value;
		}

		public List<T> valueAll() {
			return new ArrayList<T>(Arrays.asList(value));
		}

		public T evaluate(String expression) {
			throw new UnsupportedOperationException("evaluate '" + expression + "' for attribute");
		}

		public T evaluate(String expression, T defaultValue) {
			throw new UnsupportedOperationException("evaluate '" + expression + "' for attribute");
		}

		public ObjectNode<T> child(int index) {
			return null;
		}

		public List<ObjectNode<T>> children() {
			return Collections.emptyList();
		}

		public ObjectNode<T> select(String expression) {
			throw new UnsupportedOperationException("select for attribute");
		}

		public List<ObjectNode<T>> selectAll(String expression) {
			throw new UnsupportedOperationException("select for attribute");
		}

		public NodeAccessList<T> findChildren(ObjectName childName) {
			return new NodeList();
		}

		public String toString() {
			return String.valueOf(value);
		}
	}

	/**
	 * Key plus a mutable position counter; equality compares the key only, which lets orderList
	 * share one counter per key.
	 */
	private class Order {
		private String key;
		private int index;

		private Order(String key) {
			this.key = key;
		}

		private int increment() {
			// Returns the current position, then advances it.
			return index++;
		}

		public boolean equals(Object object) {
			return key.equals(((Order) object).key);
		}
	}

	private NodeAccessList<T> filter(List<NodeAccess<T>> children, String condition) {
		Map<String, String> conditions = conditions(condition);
		NodeAccessList<T> filtered = new NodeList();

		// Conditions are ORed: a child is kept when any condition's key evaluates to its value,
		// and break keeps it from being added twice.
		for (NodeAccess<T> child : children)
			for (Entry<String, String> entry : conditions.entrySet()) {
				T value = child.evaluate(entry.getKey());
				if (value != null && value.equals(entry.getValue())) {
					filtered.add(child);
					break;
				}
			}
		return filtered;
	}

	private Map<String, String> conditions(String condition) {
		Map<String, String> property = new HashMap<String, String>();
		// Example: "id='3', kind='a'" gives {id=3, kind=a}; each comma-separated part splits at
		// its first '=', both sides are trimmed, and the value loses its first and last
		// characters. Parts with no '=' or starting with '=' are dropped.
		for (String prop : condition.split(",")) {
			int index = prop.indexOf('=');
			if (index > 0 && index < prop.length()) {
				String value = prop.substring(index + 1).trim();
				property.put(prop.substring(0, index).trim(),  value.substring(1, value.length() - 1));
			}
		}
		return property;
	}

	public Iterator<Entry<String, NodeAccess<T>>> iterator() {
		return iterator("");
	}

	public Iterator<Entry<String, NodeAccess<T>>> iterator(String parentName) {
		// Depth-first walk: after an entry whose value is an Element, that element's own entries
		// are returned before the next entry at this level.
		final Iterator<Entry<String, NodeAccess<T>>> iterator = super.iterator();

		return new Iterator<Entry<String, NodeAccess<T>>>() {
			private Iterator<Entry<String, NodeAccess<T>>> current;

			public boolean hasNext() {
				return (current != null && current.hasNext()) || iterator.hasNext();
			}

			@SuppressWarnings("unchecked")
			public Entry<String, NodeAccess<T>> next() {
				// The nested iterator is drained before the outer one advances.
				if (current != null && current.hasNext())
					return returnEntry(current.next());

				Entry<String, NodeAccess<T>> next = iterator.next();
				if (next.getValue() instanceof Element) {
					Element<T> element = (Element<T>) next.getValue();
					current = element.iterator(name(next.getKey()));
				}
				return returnEntry(next);
			}

			private Entry<String, NodeAccess<T>> returnEntry(Entry<String, NodeAccess<T>> next) {
				// Entries that are not SimpleEntry are rebuilt with a key qualified by parentName
				// and the delimiter; SimpleEntry instances pass through unchanged.
				if (!(next instanceof SimpleEntry))
					return new SimpleEntry<String, NodeAccess<T>>(name(next.getKey()), next.getValue());
				return next;
			}

			private String name(String name) {
				// Example: parent "a" and key "b" with '/' give "a/b"; at the top level parentName
				// is empty and the key is kept.
				return parentName.length() == 0 ? name : (parentName + delimiter + name);
			}

			public void remove() {
				throw new UnsupportedOperationException("remove");
			}
		};
	}
}
