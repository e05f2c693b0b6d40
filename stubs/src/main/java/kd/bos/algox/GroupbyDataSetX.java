// Stand-in for the host platform's distributed algo engine: a grouping of a DataSetX.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Table;

public class GroupbyDataSetX {

    private final Table table;
    private final String[] keys;
    private final List<String[]> aggs = new ArrayList<>();

    GroupbyDataSetX(Table table, String[] keys) {
        this.table = table;
        this.keys = keys;
    }

    public GroupbyDataSetX sum(String field) {
        aggs.add(new String[] {"sum", field, null});
        return this;
    }

    public GroupbyDataSetX max(String field) {
        aggs.add(new String[] {"max", field, null});
        return this;
    }

    public GroupbyDataSetX min(String field) {
        aggs.add(new String[] {"min", field, null});
        return this;
    }

    public DataSetX finish() {
        return new DataSetX(table.aggregate(keys, aggs));
    }

    public DataSetX reduceGroup(GroupReduceFunction fn) {
        return DataSetX.reduce(table, table.groups(keys).values(), fn);
    }
}
