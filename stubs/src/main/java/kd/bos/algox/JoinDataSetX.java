// Stand-in for the host platform's distributed algo engine: a join built up with on() and select().
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Table;

public class JoinDataSetX {

    private final Table left;
    private final Table right;
    private final boolean leftJoin;
    private final List<String[]> on = new ArrayList<>();

    JoinDataSetX(Table left, Table right, boolean leftJoin) {
        this.left = left;
        this.right = right;
        this.leftJoin = leftJoin;
    }

    public JoinDataSetX on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public DataSetX select(String[] leftFields, String[] rightFields) {
        return new DataSetX(Table.join(left, right, leftJoin, on, leftFields, rightFields));
    }
}
