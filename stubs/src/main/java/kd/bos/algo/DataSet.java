/*
 * Stand-in for the platform's DataSet: rows held in memory with their RowMeta, read once through
 * hasNext/next (or a for-each, which shares the same cursor). map, reduceGroup, groupBy and orderBy
 * read the rows not yet read and give a new DataSet; copy gives one without reading this one.
 * Stand-ins that answer queries build one with new DataSet(rowMeta, rows).
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta rowMeta;
    private final List<Row> rows;
    private int cursor;
    private boolean closed;

    /** A DataSet over the given rows, each holding one value per field of rowMeta, in field order. */
    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = new ArrayList<>(rows.size());
        for (Object[] values : rows) {
            this.rows.add(new Row(rowMeta, values));
        }
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        checkOpen();
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(cursor++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        closed = true;
    }

    public DataSet copy() {
        checkOpen();
        return new DataSet(rowMeta, values(rows.subList(cursor, rows.size())));
    }

    public DataSet map(MapFunction function) {
        List<Object[]> result = new ArrayList<>();
        for (Row row : readRest()) {
            result.add(function.map(row));
        }
        return new DataSet(function.getResultRowMeta(), result);
    }

    /** Reduces all unread rows as one group. */
    public DataSet reduceGroup(ReduceGroupFunction function) {
        List<Object[]> result = new ArrayList<>();
        function.reduce(readRest().iterator()).forEachRemaining(result::add);
        return new DataSet(function.getResultRowMeta(), result);
    }

    /** Groups the unread rows by the values of the given fields, groups in first-seen order. */
    public GroupbyDataSet groupBy(String[] fields) {
        Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
        for (Row row : readRest()) {
            List<Object> key = new ArrayList<>(fields.length);
            for (String field : fields) {
                key.add(row.get(field));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        return new GroupbyDataSet(new ArrayList<>(groups.values()));
    }

    /** Sorts the unread rows by entries "field", "field asc" or "field desc"; nulls come first in ascending order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] orders) {
        List<Row> sorted = readRest();
        Comparator<Row> comparator = (a, b) -> 0;
        for (String order : orders) {
            String[] parts = order.trim().split("\\s+");
            Comparator<Row> byField = Comparator.comparing(row -> (Comparable) row.get(parts[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            comparator = comparator.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1])
                    ? byField.reversed() : byField);
        }
        Collections.sort(sorted, comparator);
        return new DataSet(rowMeta, values(sorted));
    }

    private List<Row> readRest() {
        checkOpen();
        List<Row> rest = new ArrayList<>(rows.subList(cursor, rows.size()));
        cursor = rows.size();
        return rest;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("DataSet is closed");
        }
    }

    static List<Object[]> values(List<Row> rows) {
        List<Object[]> values = new ArrayList<>(rows.size());
        for (Row row : rows) {
            values.add(row.values());
        }
        return values;
    }
}
