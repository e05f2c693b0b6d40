// Stand-in for the host platform's algo engine: a join built up with on() and select().
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {

    private final Table left;
    private final Table right;
    private final boolean leftJoin;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftSelect;
    private String[] rightSelect;

    JoinDataSet(Table left, Table right, boolean leftJoin) {
        this.left = left;
        this.right = right;
        this.leftJoin = leftJoin;
        this.leftSelect = left.meta.getFieldNames();
        this.rightSelect = new String[0];
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftSelect = leftFields;
        this.rightSelect = rightFields;
        return this;
    }

    public DataSet finish() {
        return new DataSet(Table.join(left, right, leftJoin, on, leftSelect, rightSelect));
    }
}
