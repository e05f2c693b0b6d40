// Stand-in for the host platform's distributed algo engine: a grouping of a DataSetX; it is the data
// set of its groups with the aggregates asked so far, and each sum, max or min adds one.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Table;

public class GroupbyDataSetX extends DataSetX {

    private final Table source;
    private final String[] keys;
    private final List<String[]> aggs;

    GroupbyDataSetX(Table source, String[] keys, List<String[]> aggs) {
        super(source.aggregate(keys, aggs));
        this.source = source;
        this.keys = keys;
        this.aggs = aggs;
    }

    private GroupbyDataSetX with(String kind, String field) {
        List<String[]> more = new ArrayList<>(aggs);
        more.add(new String[] {kind, field, null});
        return new GroupbyDataSetX(source, keys, more);
    }

    @Override
    public GroupbyDataSetX sum(String field) {
        return with("sum", field);
    }

    @Override
    public GroupbyDataSetX max(String field) {
        return with("max", field);
    }

    @Override
    public GroupbyDataSetX min(String field) {
        return with("min", field);
    }

    /** The grouped rows as a plain data set: a reduce on it sees these rows, not the groups. */
    public DataSetX finish() {
        return new DataSetX(table());
    }

    @Override
    public DataSetX reduceGroup(GroupReduceFunction fn) {
        return DataSetX.reduce(source, source.groups(keys).values(), fn);
    }
}
