// Stand-in for the host platform's algo engine: an in-memory data set. Every operation computes for
// real and returns a new DataSet; iterating reads the rows once.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final Table table;
    private int cursor;

    public DataSet(Table table) {
        this.table = table;
    }

    public Table table() {
        return table;
    }

    public RowMeta getRowMeta() {
        return table.meta;
    }

    public DataSet copy() {
        return new DataSet(table.copy());
    }

    public DataSet select(String selectFields) {
        return new DataSet(table.select(selectFields));
    }

    public DataSet select(String[] selectFields) {
        return new DataSet(table.select(selectFields));
    }

    public DataSet filter(String expr) {
        return new DataSet(table.filter(expr));
    }

    public DataSet where(String expr) {
        return filter(expr);
    }

    public DataSet addField(String expr, String name) {
        return new DataSet(table.addFields(new String[] {expr}, new String[] {name}));
    }

    public DataSet addFields(String[] exprs, String[] names) {
        return new DataSet(table.addFields(exprs, names));
    }

    public DataSet removeFields(String... names) {
        return new DataSet(table.removeFields(names));
    }

    public DataSet union(DataSet other) {
        return new DataSet(table.union(other.table));
    }

    public DataSet union(DataSet... others) {
        Table[] tables = new Table[others.length];
        for (int i = 0; i < others.length; i++) {
            tables[i] = others[i].table;
        }
        return new DataSet(table.union(tables));
    }

    public DataSet orderBy(String[] orders) {
        return new DataSet(table.orderBy(orders));
    }

    public GroupbyDataSet groupBy() {
        return new GroupbyDataSet(table, new String[0]);
    }

    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(table, keys == null ? new String[0] : keys);
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(table, other.table, false);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(table, other.table, type == JoinType.LEFT);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(table, other.table, true);
    }

    public DataSet map(MapFunction fn) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : table.rows) {
            out.add(fn.map(new Row(table.meta, r)));
        }
        return new DataSet(new Table(fn.getResultRowMeta(), out));
    }

    /** One DataSet per filter, in order, and with {@code includeOther} one more for the rows no filter took. */
    public DataSet[] splitByFilter(String[] filters, boolean includeOther) {
        DataSet[] out = new DataSet[filters.length + (includeOther ? 1 : 0)];
        List<Object[]> other = new ArrayList<>(table.rows);
        for (int i = 0; i < filters.length; i++) {
            Table part = table.filter(filters[i]);
            other.removeAll(part.rows);
            out[i] = new DataSet(part);
        }
        if (includeOther) {
            out[filters.length] = new DataSet(new Table(table.meta, other));
        }
        return out;
    }

    public boolean isEmpty() {
        return table.rows.isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return cursor < table.rows.size();
    }

    @Override
    public Row next() {
        return new Row(table.meta, table.rows.get(cursor++));
    }

    @Override
    public void close() {
        cursor = table.rows.size();
    }
}
