// Stand-in for the host platform's algo engine: a grouping that aggregates on finish().
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final Table table;
    private final String[] keys;
    private final List<String[]> aggs = new ArrayList<>();

    GroupbyDataSet(Table table, String[] keys) {
        this.table = table;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        aggs.add(new String[] {"sum", field, null});
        return this;
    }

    public GroupbyDataSet sum(String field, String alias) {
        aggs.add(new String[] {"sum", field, alias});
        return this;
    }

    public GroupbyDataSet max(String field) {
        aggs.add(new String[] {"max", field, null});
        return this;
    }

    public GroupbyDataSet min(String field) {
        aggs.add(new String[] {"min", field, null});
        return this;
    }

    /** The value of {@code payloadField} on the row with the greatest {@code field}. */
    public GroupbyDataSet maxP(String field, String payloadField) {
        aggs.add(new String[] {"maxP", field, payloadField});
        return this;
    }

    /** The value of {@code payloadField} on the row with the least {@code field}. */
    public GroupbyDataSet minP(String field, String payloadField) {
        aggs.add(new String[] {"minP", field, payloadField});
        return this;
    }

    public GroupbyDataSet count(String alias) {
        aggs.add(new String[] {"count", table.meta.getFieldName(0), alias});
        return this;
    }

    public DataSet finish() {
        return new DataSet(table.aggregate(keys, aggs));
    }

    public DataSet reduceGroup(ReduceGroupFunctionWithCollector fn) {
        List<Object[]> out = new ArrayList<>();
        Collector collector = out::add;
        for (List<Object[]> group : table.groups(keys).values()) {
            Iterator<Object[]> it = group.iterator();
            fn.reduce(new Iterator<Row>() {
                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public Row next() {
                    return new Row(table.meta, it.next());
                }
            }, collector);
        }
        return new DataSet(new Table(fn.getResultRowMeta(), out));
    }

    Map<List<Object>, List<Object[]>> groups() {
        return table.groups(keys);
    }
}
