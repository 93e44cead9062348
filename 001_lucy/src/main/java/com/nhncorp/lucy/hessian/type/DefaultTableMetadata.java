/*
 * Describes a table's columns as an ordered list of name and type pairs, a name-to-position map
 * kept in step with that list, and a charset for string and byte conversions. addColumn is the
 * only way to grow the list and the map; it rejects null arguments and unsupported types before
 * either is touched. The index-based getters check bounds first, while getColumnIndex answers
 * unknown names with -1. Every row built from one instance reads the same columns and charset, so
 * later changes here affect how existing rows convert values.
 */
package com.nhncorp.lucy.hessian.type;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link TableMetadata} 구현체입니다.
 * 
 * 이 클래스의 public method는 non-thread-safe합니다. 외부에서 적절한 동기화가 필요합니다.
 * 
 * 
 */
public class DefaultTableMetadata implements TableMetadata {

    /**
     * Accepts a type equal to or extending one of the listed classes or interfaces: BigDecimal
     * passes through Number and ArrayList through Collection, while Object or an interface such as
     * Comparable is rejected.
     */
    private boolean isSupportedType(Class<?> columnType) {
        if (String.class.isAssignableFrom(columnType) || Boolean.class.isAssignableFrom(columnType)
                || Integer.class.isAssignableFrom(columnType)
                || Long.class.isAssignableFrom(columnType)
                || Double.class.isAssignableFrom(columnType)
                || InputStream.class.isAssignableFrom(columnType)
                || Date.class.isAssignableFrom(columnType)
                || Number.class.isAssignableFrom(columnType)
                || Map.class.isAssignableFrom(columnType)
                || Collection.class.isAssignableFrom(columnType)
                || Table.class.isAssignableFrom(columnType)) {
            return true;
        }

        return false;
    }

    /**
     * Immutable name and type pair for one column; its position is its index in columns.
     */
    private static class ColumnMetadata {

        private final String name;

        private final Class<?> type;

        public ColumnMetadata(String name, Class<?> type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return this.name;
        }

        public Class<?> getType() {
            return this.type;
        }

        @Override
        public String toString() {
            return new StringBuilder().append(this.name).append(" (").append(
                    this.type.getSimpleName()).append(")").toString();
        }
    }

    /**
     * Column order here defines the index used by every getter and by the order in which rows take
     * their values.
     */
    private final List<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();

    /**
     * Maps each name to its index in columns; addColumn updates both together.
     */
    private final Map<String, Integer> name2index = new HashMap<String, Integer>();

    /**
     * Used by rows when turning String values into bytes and bytes back into String.
     */
    private Charset binaryStreamCharset = Charset.defaultCharset();

    /**
     * {@inheritDoc}
     */
    public int getColumnCount() {
        return this.columns.size();
    }

    /**
     * {@inheritDoc}
     */
    public int getColumnIndex(String columnName) {
        // Unknown names give -1; the name-based getters in DefaultTableRow pass this on unchanged
        // as a list index.
        Integer index = this.name2index.get(columnName);
        if (index == null) {
            return -1;
        } else {
            return index.intValue();
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getColumnName(int columnIndex) {
        checkColumnIndex(columnIndex);
        return this.columns.get(columnIndex).getName();
    }

    /**
     * {@inheritDoc}
     */
    public Class<?> getColumnType(int columnIndex) {
        checkColumnIndex(columnIndex);
        return this.columns.get(columnIndex).getType();
    }

    public void addColumn(String columnName, Class<?> columnType) {
        if (columnName == null) {
            throw new NullPointerException("columnName");
        }
        if (columnType == null) {
            throw new NullPointerException("columnType");
        }
        if (!isSupportedType(columnType)) {
            throw new IllegalArgumentException(new StringBuilder().append("unsupported columntype:")
                    .append(columnType).toString());
        }
        // The size is read before adding, so the map stores the new column's zero-based position;
        // a third column is stored as 2. A repeated name keeps both columns in the list, but the
        // map then points only at the later one.
        int nextIndex = this.columns.size();
        this.columns.add(new ColumnMetadata(columnName, columnType));
        this.name2index.put(columnName, nextIndex);
    }

    /**
     * {@inheritDoc}
     */
    public Charset getBinaryStreamCharset() {
        return this.binaryStreamCharset;
    }

    public void setBinaryStreamCharset(Charset charset) {
        // Null resets to the platform default instead of being stored, so getBinaryStreamCharset
        // never returns null.
        if (charset == null) {
            charset = Charset.defaultCharset();
        }
        this.binaryStreamCharset = charset;
    }

    private void checkColumnIndex(int columnIndex) {
        // Valid indexes run from 0 to count - 1; with no columns every index fails.
        if (columnIndex < 0 || columnIndex >= getColumnCount()) {
            throw new IllegalArgumentException(
                    new StringBuilder().append("columnIndex: ").append(columnIndex).append(
                            " (expected: 0-").append(getColumnCount() - 1).append(")").toString());
        }
    }
}
