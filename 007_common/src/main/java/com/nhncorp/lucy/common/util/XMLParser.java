/*
 * Reads XML from a character stream into a tree of elements whose type subclasses provide through
 * newElement; the parser fills in their attributes, children and text. parse first skips any
 * prolog, then pulls one node at a time with readNode. It sends tags to handleTag and text to the
 * element on top of the shared elements stack. Open tags are pushed and close tags are popped and
 * name-checked, so the stack mirrors the nesting. An EOFException from read ends the loop, and the
 * reader must support mark and reset, which peek, isNext and readNode rely on.
 */
package com.nhncorp.lucy.common.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class XMLParser<T extends XMLElement<T>> {

    protected enum NODE_TYPE {
        TEXT, TAG, COMMENT
    }

    protected enum CURSOR {
        KEY, SEPARATOR, VALUE, END
    }

    /**
     * Holds one node from readNode: its kind and its raw text, without the '<' and '>' that
     * readNode consumes around a tag.
     */
    protected class Result {
        NODE_TYPE TYPE;
        String     value;

        Result(NODE_TYPE TYPE, String value) {
            this.TYPE = TYPE;
            this.value = value;
        }
    }

    /**
     * Cursor over one tag's text: offset marks where the current token starts and index is the
     * next character to examine, so value() is the token scanned so far. skip drops a leading
     * character from the token, and trailing() means the token is still empty.
     */
    protected static class CharSequence {
        protected String original;
        protected int    offset;
        protected int    index;

        protected CharSequence(String original) {
            this.original = original;
        }

        protected char current() {
            return this.original.charAt(this.index);
        }

        protected void proceed() {
            this.index++;
        }

        protected void skip() {
            this.offset++;
        }

        protected boolean trailing() {
            return this.offset == this.index;
        }

        protected boolean complete() {
            return this.original.length() <= this.index;
        }

        protected String value() {
            return this.original.substring(this.offset, this.index);
        }

        protected String valueNotQuoted() {
            return this.original.substring(this.offset + 1, this.index - 1);
        }

        protected void reset() {
            this.offset = this.index;
        }
    }

    protected Logger      logger   = Logger.getLogger(XMLParser.class.getName());
    protected Reader      reader;
    /**
     * Open elements from outermost to innermost; the top one receives text and new children, and
     * the stack must be empty when input ends.
     */
    protected Stack<T> elements = new Stack<T>();

    public T parse(Reader reader) throws IOException {
        this.reader = reader;
        skipPrologs();

        T rootElement = null;
        try {
            while (true) {

                Result result = readNode();
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(" [XMLParser/parse] " + result.value);
                }

                switch (result.TYPE) {

                case TAG:
                    // A close tag returns the element it popped, so after the root's close tag
                    // this holds the root; a self-closing root is returned directly by handleTag.
                    rootElement = handleTag(result);
                    break;
                case TEXT:
                    if (!elements.isEmpty()) {
                        // Text, including CDATA content, goes trimmed to the innermost open
                        // element; text outside any element is dropped.
                        elements.peek().value(result.value.trim());
                    }
                    break;
                }
            }
        } catch (EOFException ex) {
            // Input ran out while some tags were still open.
            if (!elements.isEmpty()) throw new IOException("not closed tags " + elements);
        }

        return rootElement;
    }

    protected T handleTag(Result result) throws IOException {

        String tagString = result.value;

        if (tagString.startsWith("/")) {
            return handleCloseTag(tagString);
        }

        // A trailing slash, as in "br/", marks a self-closing tag, which is attached to its parent
        // but never pushed, so no close tag is expected for it.
        boolean isCondensePtag = tagString.endsWith("/");
        CharSequence sequence = new CharSequence(tagString); // iterator

        // Advances to the first KEY token, which is the tag name.
        while (traverse(sequence) != CURSOR.KEY) {
            // do nothing
        }

        T currentElement = newElement(sequence.value());
        String currentKey = null;

        // traversing
        while (true) {

            // traverse returns KEY for an attribute name, SEPARATOR for '=', VALUE for the quoted
            // value and END once only skipped characters remain; each VALUE pairs with the latest
            // KEY.
            CURSOR cursor = traverse(sequence);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(" [XMLParser/handleTag] " + cursor + " => " + sequence.value());
            }
            if (cursor == CURSOR.VALUE) {
                currentElement.attribute(currentKey, sequence.valueNotQuoted());
            }
            if (cursor == CURSOR.KEY) currentKey = sequence.value();
            if (cursor == CURSOR.END) break;
        }

        if (!elements.isEmpty()) {
            elements.peek().append(currentElement.name(), currentElement);
        }
        if (!isCondensePtag) {
            elements.push(currentElement);
        }

        return currentElement;
    }
    
    protected abstract T newElement(String tagString);

    /**
     * For "/item" the name is "item"; it must match the innermost open element, which is popped
     * and returned.
     */
    protected T handleCloseTag(String currentTag) throws IOException {
    	
        String tagName = currentTag.substring(1); // remove '/'
        if (elements.isEmpty()) throw new IOException("Got close tag '" + tagName + "' without open tag");

        T current = elements.pop();
        if (!tagName.equals(current.name())) {
            throw new IOException("Expected close tag for '" + current.name() + "' but got '" + tagName);
        }

        return current;
    }

    protected char read() throws IOException {

        int result = reader.read();
        // End of stream becomes EOFException, which parse treats as the normal end of the
        // document.
        if (result < 0) throw new EOFException();

        return (char) result;
    }

    /**
     * Looks one character ahead without consuming it; at end of stream it throws EOFException just
     * as read does.
     */
    protected char peek() throws IOException {

        reader.mark(1);
        try {
            return read();
        } finally {
            reader.reset();
        }
    }

    /**
     * Fills buffer with the next raw values, -1 past end of stream, then rewinds so nothing is
     * consumed.
     */
    protected void peek(int[] buffer) throws IOException {

        reader.mark(buffer.length);
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = reader.read();
        }
        reader.reset();
    }

	/**
	 * Also stops if ready() reports that no character is available without blocking.
	 */
	protected void skipWhitespace() throws IOException {
		while (reader.ready() && Character.isWhitespace(peek())) {
			reader.read();
		}
	}

	/**
	 * Skips one "<?...>" or "<!...>" construct: the two opening characters, then everything up to
	 * its '>'. A nested '<', as in a DOCTYPE internal subset, recurses so the inner '>' does not
	 * end the outer construct.
	 */
	protected void skipProlog() throws IOException {
		reader.skip(2);
		while (true) {
			int next = peek();
			if (next == '>') {
				reader.read();
				return;
			} else if (next == '<') {
				skipProlog();
				continue;
			}
			reader.read();
		}
	}

	/**
	 * Leaves the reader at the '<' of the first element; leading declarations, DOCTYPE and
	 * comments are skipped, and anything not starting with '<' is an error.
	 */
	protected void skipPrologs() throws IOException {
		while (true) {
			skipWhitespace();

			int[] next = new int[2];
			peek(next);

			if (next[0] != '<') {
				throw new IOException("Expected '<' but got '" + (char) next[0] + "'.");
			} else if (next[1] == '?' || next[1] == '!') {
				skipProlog();
			} else {
				return;
			}
		}
	}

    /**
     * After '<', any second character other than '!' means a tag. "<![CDATA[" yields its content
     * as TEXT up to "]]>", keeping lone ']' characters, and any other "<!" is read to the next '>'
     * as a COMMENT, which parse ignores.
     */
    protected Result readNode() throws IOException {

		skipWhitespace();

		StringBuilder sb = new StringBuilder();
		if (read() == '<') {
			// need to read 2 depth;
			reader.mark(1);
			if (read() != '!') {
				// TAG
				reader.reset();
				while (peek() != '>') {
					sb.append(read());
				}
				if (!isNext(">")) throw new IOException("no tag closure");
				return new Result(NODE_TYPE.TAG, sb.toString());
			} else {
				if (isNext("[CDATA[")) {
					while (true) {
						if (peek() != ']') {
							sb.append(read());
						} else {
							if (isNext("]]>")) return new Result(NODE_TYPE.TEXT, sb.toString());
							sb.append(read());
						}
					}
				} else {

				    // COMMENT, DOCTYPE
					while (peek() != '>') {
						sb.append(read());
					}
					read();
					return new Result(NODE_TYPE.COMMENT, sb.toString());
				}
			}
		} else {
			// TEXT
			reader.reset();
			while (peek() != '<') {
				sb.append(read());
			}
			return new Result(NODE_TYPE.TEXT, sb.toString());
		}
    }

    /**
     * Consumes string and returns true if the next characters match it; at the first mismatch it
     * rewinds to where it started and returns false.
     */
    protected boolean isNext(String string) throws IOException {

        reader.mark(string.length());

        for (char chr : string.toCharArray()) {
            if (read() != chr) {
                reader.reset();
                return false;
            }
        }
        return true;
    }

    /**
     * Scans one token from where the previous call stopped. For "item id='3'/" the calls return
     * KEY "item", KEY "id" (leading space skipped, stopped by '='), SEPARATOR, VALUE "'3'" (quotes
     * removed later by valueNotQuoted), then END once '/' is skipped and the text runs out. Inside
     * single quotes, spaces and '<', '>', '/', '=' count as ordinary characters.
     */
    protected CURSOR traverse(CharSequence tagValue) {

        boolean valueStart = false; // determine whether to skip whitespace
        tagValue.reset();

        while (!tagValue.complete()) {

            char value = tagValue.current();
            switch (value) {

            case ' ':
                if (tagValue.trailing()) {
                    tagValue.skip();
                } else {
                    if (valueStart) break;
                    return CURSOR.KEY;
                }
                break;
            case '\'':
                if (valueStart) {
                    tagValue.proceed();
                    return CURSOR.VALUE;
                }
                valueStart = true;
                break;
            case '<':
            case '>':
            case '/':
                if (valueStart) break;
                if (tagValue.trailing()) {
                    tagValue.skip();
                    break;
                }
                return CURSOR.KEY;
            case '=':
                if (valueStart) break;
                if (tagValue.trailing()) {
                    tagValue.proceed();
                    return CURSOR.SEPARATOR;
                }
                return CURSOR.KEY;
            }
            tagValue.proceed();
        }
        return tagValue.trailing() ? CURSOR.END : CURSOR.KEY;
    }

}
