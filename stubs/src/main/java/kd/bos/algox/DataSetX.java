// Stand-in for the host platform's distributed algo engine: a data set of a job, computed at once in
// memory. Every operation returns a new DataSetX.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.Table;
import kd.bos.algo.output.DataSetOutput;

public class DataSetX {

    private final Table table;

    public DataSetX(Table table) {
        this.table = table;
    }

    public Table table() {
        return table;
    }

    public RowMeta getRowMeta() {
        return table.meta;
    }

    public DataSetX select(String... fields) {
        return new DataSetX(table.select(fields));
    }

    public DataSetX filter(String expr) {
        return new DataSetX(table.filter(expr));
    }

    public DataSetX filter(FilterFunction fn) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : table.rows) {
            if (fn.test(new RowX(r.clone()))) {
                out.add(r);
            }
        }
        return new DataSetX(new Table(table.meta, out));
    }

    public DataSetX addField(String expr, String name) {
        return new DataSetX(table.addFields(new String[] {expr}, new String[] {name}));
    }

    /** Adds fields holding the same value on every row. */
    public DataSetX addFields(Field[] fields, Object[] values) {
        Object[][] perRow = new Object[table.rows.size()][];
        for (int i = 0; i < perRow.length; i++) {
            perRow[i] = values.clone();
        }
        return new DataSetX(table.addFields(fields, perRow));
    }

    public DataSetX removeFields(String... names) {
        return new DataSetX(table.removeFields(names));
    }

    public DataSetX union(DataSetX other) {
        return new DataSetX(table.union(other.table));
    }

    public DataSetX orderBy(String[] orders) {
        return new DataSetX(table.orderBy(orders));
    }

    public DataSetX map(MapFunction fn) {
        List<Object[]> out = new ArrayList<>(table.rows.size());
        for (Object[] r : table.rows) {
            out.add(fn.map(new RowX(r.clone())).values());
        }
        return new DataSetX(new Table(fn.getResultRowMeta(), out));
    }

    public GroupbyDataSetX groupBy(String[] keys) {
        return new GroupbyDataSetX(table, keys, new ArrayList<>());
    }

    /** Sums a field over the whole data set, as one group. */
    public DataSetX sum(String field) {
        return new GroupbyDataSetX(table, new String[0], new ArrayList<>()).sum(field);
    }

    public DataSetX max(String field) {
        return new GroupbyDataSetX(table, new String[0], new ArrayList<>()).max(field);
    }

    public DataSetX min(String field) {
        return new GroupbyDataSetX(table, new String[0], new ArrayList<>()).min(field);
    }

    /** Reduces the whole data set as one group. */
    public DataSetX reduceGroup(GroupReduceFunction fn) {
        return reduce(table, Collections.singletonList(table.rows), fn);
    }

    static DataSetX reduce(Table table, Collection<List<Object[]>> groups, GroupReduceFunction fn) {
        List<Object[]> out = new ArrayList<>();
        Collector collector = row -> out.add(row.values());
        for (List<Object[]> group : groups) {
            List<RowX> rows = new ArrayList<>(group.size());
            for (Object[] r : group) {
                rows.add(new RowX(r.clone()));
            }
            fn.reduce(rows, collector);
        }
        return new DataSetX(new Table(fn.getResultRowMeta(), out));
    }

    public JoinDataSetX join(DataSetX other) {
        return new JoinDataSetX(table, other.table, false);
    }

    public JoinDataSetX leftJoin(DataSetX other) {
        return new JoinDataSetX(table, other.table, true);
    }

    public void output(DataSetOutput output) {
        output.write(table);
    }
}
