package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the kd.bos platform's data set: the rows of a query, held in memory, read once
 * from the front; it can be sorted ({@code "col"}, {@code "col desc"}), limited and counted.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<Row> rows;
    private int position;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(position++);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] fields) {
        Comparator<Row> order = (a, b) -> 0;
        for (String field : fields) {
            String[] parts = field.trim().split("\\s+");
            Comparator<Row> one = Comparator.comparing(row -> (Comparable) row.get(parts[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? one.reversed() : one);
        }
        List<Row> sorted = new ArrayList<>(rows.subList(position, rows.size()));
        sorted.sort(order);
        return new DataSet(sorted);
    }

    public DataSet limit(int start, int length) {
        int from = Math.min(position + start, rows.size());
        return new DataSet(new ArrayList<>(rows.subList(from, Math.min(from + length, rows.size()))));
    }

    public int count(String field, boolean distinct) {
        return distinct ? (int) rows.stream().map(row -> row.get(field)).distinct().count() : rows.size();
    }

    @Override
    public void close() {
        position = rows.size();
    }
}
