/*
 * A typed map of named domain fields and an optional command, stored in the string-keyed map it
 * inherits. Values can be held singly or as a ManagedList, and the put, setField and addField
 * paths type-check them against the class set through setTypeCheck. The getField, removeField and
 * list methods turn a FIELD into its name() and pass it to the inherited element and list helpers.
 * Validation and (de)serialization go to a DomainModel or a Serializer, and convert() flattens
 * list values into a plain map.
 */
package com.nhncorp.lucy.common.util;

import java.nio.ByteBuffer;
import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import com.nhncorp.lucy.common.util.DomainModel.COMMAND;
import com.nhncorp.lucy.common.util.DomainModel.FIELD;

@SuppressWarnings({"unchecked", "rawtypes", "hiding"})
public class DomainMapImpl<T> extends GenericMap<T> implements DomainMap<T> {
    // Element class for value checks; while it is null, valueTypeCheck accepts anything.
    protected Class<T> type;
    protected COMMAND command;
    // Starts as NotSerializable, so serialize and deserialize throw until setSerializer is called.
    protected Serializer serializer;
    protected String charset;

    public DomainMapImpl() {
        serializer = new NotSerializable();
    }

    public DomainMapImpl(String charset) throws IllegalArgumentException {
        serializer = new NotSerializable();
        // A null charset skips validation and stays null; other values go through
        // CharsetUtil.validateCharset first.
        this.charset = charset == null ? null : CharsetUtil.validateCharset(charset);
    }

    public boolean setCharset(String charset) {
        // An invalid name leaves the current charset in place and returns false instead of
        // throwing.
        if (CharsetUtil.validate(charset)) {
            this.charset = charset;
            return true;
        }

        return false;
    }

    public String getCharset() {
        return charset;
    }

    @Override
    public Object put(String key, Object value) {
        valueTypeCheck(value);
        return super.put(key, value);
    }

    @Override
    public void putAll(Map m) {
        // Every key must be a String (a null key fails too), and the keys are checked before the
        // values, so a bad entry throws before anything is copied in.
        keyTypeCheck(m.keySet().toArray());
        valueTypeCheck(m.values().toArray());
        super.putAll(m);
    }

    public void setTypeCheck(Class<T> type) {
        this.type = type;
    }

    public DomainMap<T> setCommand(COMMAND command) {
        this.command = command;
        return this;
    }

    public COMMAND getCommand() {
        return command;
    }

    public <C extends Enum<?> & COMMAND> C resolveCommand(DomainModel<?, C> model) {
        return command == null ? null : model.resolve(command);
    }

    public void setSerializer(Serializer serializer) {
        this.serializer = serializer;
    }

    public DomainMap<T> setField(FIELD key, T value) {
        valueTypeCheck(value);
        setElement(key.name(), value);
        return this;
    }

    public DomainMap<T> setField(FIELD key, List<T> values) {
        valueTypeCheck(values.toArray());
        setList(key.name(), values);
        return this;
    }

    // Zero values store nothing, one value goes in as a single element, and two or more go in as a
    // list; for example setField(k, a) calls setElement and setField(k, a, b) calls setList with
    // [a, b].
    public DomainMap<T> setField(FIELD key, T... values) {
        valueTypeCheck(values);
        if (values.length > 1) {
            setList(key.name(), Arrays.asList(values));
        } else if (values.length == 1) {
            setElement(key.name(), values[0]);
        }

        return this;
    }

    public DomainMap<T> addField(FIELD key, T value) {
        valueTypeCheck(value);
        addElement(key.name(), value);
        return this;
    }

    public DomainMap<T> addField(FIELD key, List<T> values) {
        valueTypeCheck(values.toArray());
        addList(key.name(), values);
        return this;
    }

    // Same split by count as setField, but through addElement and addList.
    public DomainMap<T> addField(FIELD key, T... values) {
        valueTypeCheck(values);
        if (values.length > 1) {
            addList(key.name(), Arrays.asList(values));
        } else if (values.length == 1) {
            addElement(key.name(), values[0]);
        }

        return this;
    }

    @Override
    public DomainMap<T> clearFields(DomainModel model) {
        // Removes only the keys the model declares; keys it does not declare stay in the map.
        for (FIELD field : model.fields()) {
            remove(field.name());
        }

        return this;
    }

    @Override
    public DomainMap<T> clearAll() {
        clear();
        return this;
    }

    public T getField(FIELD key) {
        return getField(key, 0);
    }

    public T getField(FIELD key, T defaultValue) {
        return getField(key, 0, defaultValue);
    }

    public T getField(FIELD key, int nth) {
        return getField(key, nth, null);
    }

    public T getField(FIELD key, int nth, T defaultValue) {
        return getElement(key.name(), nth, defaultValue);
    }

    public T removeField(FIELD key) {
        return removeField(key, 0);
    }

    public T removeField(FIELD key, T defaultValue) {
        return removeField(key, 0, defaultValue);
    }

    public T removeField(FIELD key, int nth) {
        return removeField(key, nth, null);
    }

    public T removeField(FIELD key, int nth, T defaultValue) {
        return removeElement(key, nth, defaultValue);
    }

    public List<T> getFieldList(FIELD key) {
        return getList(key.name());
    }

    public List<T> removeFieldList(FIELD key) {
        return removeList(key.name());
    }

    // A ManagedList counts by its size; any other value under the key counts as one, even a stored
    // null.
    public int getFieldCount(FIELD key) {
        if (!containsKey(key.name())) {
            return 0;
        }

        Object prev = get(key.name());
        return prev instanceof ManagedList ? ((List) prev).size() : 1;
    }

    // For a single stored value the index is 0 on a null-safe equality match, else -1.
    public int indexOf(FIELD key, Object value) {
        if (!containsKey(key.name())) {
            return -1;
        }

        Object prev = get(key.name());
        if (prev instanceof ManagedList) {
            return ((List) prev).indexOf(value);
        }

        if ((prev == null && value == null) || (prev != null && prev.equals(value))) {
            return 0;
        }

        return -1;
    }

    // The copy shares command, type and charset, but gets its serializer from the constructor, so
    // any serializer set with setSerializer is not carried over.
    public DomainMap<T> duplicate() {
        DomainMapImpl<T> duplicate = createInstance();
        for (Entry<String, ?> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof ManagedList) {
                // Each list is copied into a new ManagedList so that later edits to one map's
                // lists do not change the other's; values that are not lists are shared by
                // reference.
                value = new ManagedList<T>((List<T>) value);
            }

            duplicate.put(key, value);
        }

        // type is set only after the puts, so on a fresh instance the copied values are put
        // without a type check.
        duplicate.command = command;
        duplicate.type = type;
        return duplicate;
    }

    public Map<String, T> convert() {
        return convert(new SimpleAppender());
    }

    public Map<String, T> convert(ObjectAppender<T> appender) {
        return convert(new HashMap<String, T>(), appender);
    }

    public Map<String, T> convert(Map<String, T> convert) {
        return convert(convert, new SimpleAppender());
    }

    // Entries are written into the given map, which is also returned; each list value is reduced
    // to one T by the appender, and every other value is cast and copied as it is.
    public Map<String, T> convert(Map<String, T> convert, ObjectAppender<T> appender) {
        for (Entry<String, ?> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof ManagedList) {
                T appended = appender.append((List<T>) value);
                convert.put(key, appended);
            } else {
                convert.put(key, (T) value);
            }
        }

        return convert;
    }

    public void checkFields(DomainModel model) {
        model.validateFields(this);
    }

    public void checkRequired(DomainModel model) {
        // With no command set, there is nothing to check against and the call does nothing.
        if (command != null) {
            model.validateRequired(command, this);
        }
    }

    public void checkExclusive(DomainModel model) {
        if (command != null) {
            model.validateExclusive(command, this);
        }
    }

    // Each string key is mapped to its FIELD through model.domainField; remove() goes through the
    // key-set iterator and removes the entry from this map.
    public Iterator<FIELD> keyIterator(final DomainModel model) {
        final Iterator<String> keyIterator = keySet().iterator();
        return new Iterator<FIELD>() {
            public boolean hasNext() {
                return keyIterator.hasNext();
            }

            public FIELD next() {
                return model.domainField(keyIterator.next());
            }

            public void remove() {
                keyIterator.remove();
            }
        };
    }

    public Iterator<Entry<FIELD, T>> entryIterator(final DomainModel model) {
        final Iterator<Entry<String, T>> iterator = super.iterator();
        return new Iterator<Entry<FIELD, T>>() {
            public boolean hasNext() {
                return iterator.hasNext();
            }

            public Entry<FIELD, T> next() {
                Entry<String, T> entry = iterator.next();
                return new SimpleEntry<FIELD, T>(model.domainField(entry.getKey()), entry.getValue());
            }

            public void remove() {
                iterator.remove();
            }
        };
    }

    public boolean containsField(FIELD key) {
        return containsKey(key.name());
    }

    private void keyTypeCheck(Object... elements) {
        for (Object element : elements) {
            if (!String.class.isInstance(element)) {
                throw new ClassCastException("Attempt to insert " + (element == null ? null : element.getClass())
                        + " element into collection" + " with element type " + String.class);
            }
        }
    }

    // Runs only when a type has been set; a ManagedList element is checked through its own items,
    // one level at a time.
    private void valueTypeCheck(Object... elements) {
        if (!checkType())
            return;

        for (Object element : elements) {
            if (element instanceof ManagedList) {
                valueTypeCheck(((List) element).toArray());
            } else {
                checkElement(element);
            }
        }
    }

    public ByteBuffer serialize(DomainModel model) {
        return serializer.serialize(model);
    }

    public void deserialize(DomainModel model, ByteBuffer input) {
        serializer.deserialize(model, input);
    }

    protected boolean checkType() {
        return type != null;
    }

    protected void checkElement(Object element) {
        // Null elements always pass.
        if (type != null && element != null && !type.isInstance(element)) {
            throw new ClassCastException("Attempt to insert " + element.getClass() + " element into collection"
                    + " with element type " + type);
        }
    }

    protected DomainMapImpl<T> createInstance() {
        // Passes on only the charset; subclasses can override this so that duplicate() builds
        // their own type.
        return new DomainMapImpl<T>(charset);
    }

    @Override
    public String toString() {
        // The command, if any, comes first, right before the map's own text.
        return (command == null ? "" : command) + super.toString();
    }

    private class SimpleAppender implements ObjectAppender<T> {
        public T append(List<T> objects) {
            // Reduces a list to its first item, or to null when it is null or empty; for example
            // [a, b] becomes a.
            return objects == null || objects.isEmpty() ? null : objects.get(0);
        }
    }

    private class NotSerializable implements Serializer {
        public ByteBuffer serialize(DomainModel model) {
            throw new UnsupportedOperationException("serialize");
        }

        public void deserialize(DomainModel model, ByteBuffer input) {
            throw new UnsupportedOperationException("deserialize");
        }
    }
}
