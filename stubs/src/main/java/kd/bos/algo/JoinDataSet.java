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
    private String[] select;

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

    /** Selects items over the fields of both sides; a name on both sides reads the left one. */
    public JoinDataSet select(String[] fields) {
        List<String> rightOnly = new ArrayList<>();
        for (String name : right.meta.getFieldNames()) {
            if (left.meta.getFieldIndex(name, false) < 0) {
                rightOnly.add(name);
            }
        }
        this.leftSelect = left.meta.getFieldNames();
        this.rightSelect = rightOnly.toArray(new String[0]);
        this.select = fields;
        return this;
    }

    public DataSet finish() {
        if (select == null && hasExpression(leftSelect)) {
            // Left items that compute over the left fields: join all left fields, then select.
            List<String> items = new ArrayList<>(Table.items(leftSelect));
            for (String item : Table.items(rightSelect)) {
                items.add(Expr.selectItem(item)[1]);
            }
            Table joined = Table.join(left, right, leftJoin, on, left.meta.getFieldNames(), rightSelect);
            return new DataSet(joined.select(items.toArray(new String[0])));
        }
        Table joined = Table.join(left, right, leftJoin, on, leftSelect, rightSelect);
        return new DataSet(select == null ? joined : joined.select(select));
    }

    private boolean hasExpression(String[] items) {
        for (String item : Table.items(items)) {
            if (left.meta.getFieldIndex(Expr.selectItem(item)[0], false) < 0) {
                return true;
            }
        }
        return false;
    }
}
