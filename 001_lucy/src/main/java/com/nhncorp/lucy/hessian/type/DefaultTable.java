/*
 * Keeps a table in memory as one shared TableMetadata plus a growing list of DefaultTableRow
 * objects. Rows enter only through addRow, which checks the value count against the metadata's
 * current column count and lets each row check and convert its values. getRows, iteration and
 * toString all read through one unmodifiable view of the same list.
 */
package com.nhncorp.lucy.hessian.type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 메모리 테이블을 기본으로 지원하는 {@link Table} 구현체입니다.
 * 
 * 
 */
public class DefaultTable implements Table {

    private final TableMetadata metadata;

    private final List<TableRow> rows = new ArrayList<TableRow>();
    /**
     * Live read-only view: rows added later show through it, but callers cannot add or remove rows
     * via it.
     */
    private final List<TableRow> readOnlyRows = Collections.unmodifiableList(rows);

    /**
     * {@link TableMetadata}를 이용해서 {@link DefaultTable}의 인스턴스를 생성합니다.
     * 
     * @param metadata {@link TableMetadata}
     * @see DefaultTableMetadata
     */
    public DefaultTable(TableMetadata metadata) {
        if (metadata == null) {
            throw new NullPointerException("metadata");
        }
        this.metadata = metadata;
    }

    public TableMetadata getMetadata() {
        return this.metadata;
    }

    public List<TableRow> getRows() {
        return this.readOnlyRows;
    }

    /**
     * 테이블 데이터 행 추가합니다.
     * 
     * @param values 데이터행 값 목록
     * @see #addRow(Object...)
     */
    public void addRow(Collection<?> values) {
        // Both this count check and any type error thrown by row.add happen before rows.add, so a
        // failed call never leaves a partial row in the table.
        if (values.size() != this.metadata.getColumnCount()) {
            throw new IllegalArgumentException(
                    new StringBuilder().append("Wrong number of values: ").append(values.size())
                        .append(" (expected: ").append(this.metadata.getColumnCount()).append(")")
                        .toString());
        }

        DefaultTableRow row = new DefaultTableRow(this.metadata);
        for (Object value : values) {
            row.add(value);
        }
        this.rows.add(row);
    }

    /**
     * 테이블 데이터 행 추가합니다.
     * 
     * @param values 데이터행 값 목록
     * @see #addRow(Collection)
     */
    public void addRow(Object... values) {
        // Copies the varargs into a list so both overloads share one validation path.
        List<Object> valueList = new ArrayList<Object>(values.length);
        Collections.addAll(valueList, values);
        addRow(valueList);
    }

    /**
     * {@inheritDoc}
     */
    public Iterator<TableRow> iterator() {
        return readOnlyRows.iterator();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // The header line lists each column as " name:" plus Class.toString of its type, e.g. "
        // id:class java.lang.Integer".
        final int nClmn = getMetadata().getColumnCount();

        for (int i = 0; i < nClmn; i++) {
            sb.append(" ");
            sb.append(getMetadata().getColumnName(i));
            sb.append(":");
            sb.append(getMetadata().getColumnType(i).toString());
        }
        sb.append("\n");

        // Fields come from the row iterator, so they print as stored: Date columns show their
        // millisecond Long.
        for (TableRow row : readOnlyRows) {
            for (Object field : row) {
                sb.append(" ");
                sb.append(field);
                sb.append(" ");
            }
            sb.append("\n");
        }

        return sb.toString();
    }
}
