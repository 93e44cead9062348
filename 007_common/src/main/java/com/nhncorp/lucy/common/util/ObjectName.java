/*
 * Holds a path name such as "Server.Company.count" and derives parts of it by position: the last
 * segment, the prefix before it, a split after the nth segment, and iteration over ever longer
 * prefixes. Both the delimiter and '[' mark segment boundaries, and a trailing ']' is dropped from
 * the child name, so "a.b[2]" has child "2" and parent "a.b". Equality and hashing use only the
 * full name, not the delimiter.
 */
package com.nhncorp.lucy.common.util;

import java.util.Iterator;

/**
 * <pre>
 * 	관리 객체에 대한 명칭을 정의한다.
 *   - path format과 유사함 (단, dot delimited path format으로 접근하고, 차 후에 확장의 여지를 남겨 둔다)
 *   - 예)
 * 	   SampleServer.Company.count - 'SampleServer' alias 하에 존재하는 Company의 count
 *     SampleServer.NAME            - 'SampleServer' alias value
 *     - '.'를 구분자로 parsing 해서 검색을 한다. 향 후, dot(.) 구분 path name을 사용하지 않게 될 경우, nodeName을 조회하는 
 *       방식을 ModelNode 자체의 구조에 대한 조회 방식이기 때문에, delimit 문자열을 파라미터로 받도록 한다.
 * </pre>
 * 
 */
public class ObjectName implements Iterable<ObjectName> {
	private static final char DELIMITER = '.';

	private final char delimiter;
	private final String fullname;

	public ObjectName(String fullname) {
		this.fullname = fullname;
		this.delimiter = DELIMITER;
	}

	public ObjectName(String fullname, char delimiter) {
		this.fullname = fullname;
		this.delimiter = delimiter;
	}

	public ObjectName(String fullname, String aliasName) {
		// The alias is prefixed only when given and not already at the start: ("count", "Server")
		// gives "Server.count", while ("Server.count", "Server") stays unchanged.
		this.fullname = (aliasName == null || fullname.startsWith(aliasName)) ? fullname : aliasName + DELIMITER + fullname;
		this.delimiter = DELIMITER;
	}

	public ObjectName(String fullname, String aliasName, char delimiter) {
		this.fullname = (aliasName == null || fullname.startsWith(aliasName)) ? fullname : aliasName + delimiter + fullname;
		this.delimiter = delimiter;
	}

	/**
	 * 전체 이름 반환
	 * 
	 * @return full name
	 */
	public String name() {
		return fullname;
	}

	public String childName() {
		return childName(lastIndex(), fullname.length());
	}

	/**
	 * Throws NumberFormatException when the child name is not a decimal integer.
	 */
	public int childNameAsIndex() {
		return Integer.valueOf(childName());
	}

	public String parentName() {
		return parentName(0, lastIndex());
	}

	public boolean isConditional() {
		return fullname.length() > 1 && fullname.charAt(fullname.length() - 1) == ']';
	}

	public boolean isIndexed() {
		// A child name with no characters, as for "a.", also returns true.
		for (char achar : childName().toCharArray()) {
			if (!Character.isDigit(achar))
				return false;
		}

		return true;
	}

	public boolean isAttribute() {
		return childName().startsWith("@");
	}

	public boolean isLastName(String original) {
		// Compares lengths only, not characters.
		return fullname.length() == original.length();
	}

	private String childName(int startIndex, int endIndex) {
		// Moves past the boundary character; -1, meaning no boundary, starts at 0, so "count" is
		// its own child name.
		startIndex = startIndex < 0 ? 0 : startIndex + 1;
		endIndex = endIndex < 0 ? fullname.length() : endIndex < startIndex ? startIndex : endIndex;
		return startIndex == endIndex ? "" : fullname.substring(startIndex, fullname.charAt(endIndex - 1) == ']' ? endIndex - 1: endIndex);
	}

	private String parentName(int startIndex, int endIndex) {
		startIndex = startIndex < 0 ? 0 : startIndex;
		endIndex = endIndex < 0 ? 0 : endIndex < startIndex ? startIndex : endIndex;
		return startIndex == endIndex ? "" : fullname.substring(startIndex, endIndex);
	}

	/**
	 * Returns the earliest delimiter or '[' at or after index; when neither remains it returns the
	 * name's length, or -1 once index has passed the end, which is what stops iteration.
	 */
	private int nextIndex(int index) {
		int dotIndex = fullname.indexOf(delimiter, index);
		int braceIndex = fullname.indexOf('[', index);

		return dotIndex < 0 && braceIndex < 0 ? index > fullname.length() ? -1 : fullname.length()
				: (dotIndex >= 0 && braceIndex >= 0 ? Math.min(dotIndex, braceIndex) : (dotIndex >= 0 ? dotIndex : braceIndex));
	}

	/**
	 * Returns the later of the last delimiter and the last '[', or -1 when neither occurs.
	 */
	private int lastIndex() {
		int dotIndex = fullname.lastIndexOf(delimiter);
		int braceIndex = fullname.lastIndexOf('[');

		return dotIndex < 0 && braceIndex < 0 ? -1 : (dotIndex >= 0 && braceIndex >= 0 ? Math.max(dotIndex, braceIndex)
				: (dotIndex >= 0 ? dotIndex : braceIndex));
	}

	/**
	 * Splits after the nth segment: for "a.b.c", split(1) gives "a" and "b.c", and split(2) gives
	 * "a.b" and "c". A leading delimiter on the remainder is dropped, but a leading '[' is kept.
	 */
	public ObjectName[] split(int nth) {
		int index = 0;
		for (int i = 0; i < nth; i++) {
			index = nextIndex(index + 1);
		}

		return new ObjectName[] {
				new ObjectName(fullname.substring(0, index), delimiter),
				new ObjectName(index >= fullname.length() ? "" : fullname.substring(fullname.charAt(index) == delimiter ? index + 1: index),
						delimiter)
		};
	}

	@Override
	public int hashCode() {
		return fullname.hashCode();
	}

	@Override
	public boolean equals(Object object) {
		return object instanceof ObjectName && fullname.equals(((ObjectName) object).fullname);
	}

	@Override
	public String toString() {
		return fullname;
	}

	public Iterator<ObjectName> iterator() {
		return new FullIterator();
	}

	public Iterator<ObjectName> childIterator() {
		return new FullIterator() {
			@Override
			public boolean hasNext() {
				// Stops before the prefix equal to the full name, so "a.b" yields only "a".
				return super.hasNext() && index < fullname.length();
			}
		};
	}

	/**
	 * hasNext advances index to the next boundary and next only reads it, so each next call must
	 * follow exactly one hasNext call, and calling hasNext twice skips a prefix. For "a.b" the
	 * prefixes are "a" and then "a.b".
	 */
	protected class FullIterator implements Iterator<ObjectName> {
		protected int index;

		public boolean hasNext() {
			return index >= 0 && (index = nextIndex(index + 1)) >= 0;
		}

		public ObjectName next() {
			return new ObjectName(fullname.substring(0, index), delimiter);
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

}
