// Stand-in for the host platform's algo engine: builds a DataSet row by row.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {

    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] row) {
        Object[] v = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < v.length && i < row.length; i++) {
            v[i] = Values.convert(row[i], rowMeta.getDataType(i));
        }
        rows.add(v);
        return this;
    }

    public DataSet build() {
        return new DataSet(new Table(rowMeta, rows));
    }
}
