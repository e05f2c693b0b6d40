// Stand-in for the host platform's algo engine: creates data sets from rows or entity queries.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.input.OrmInput;

public class Algo {

    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSet createDataSet(List<Object[]> rows, RowMeta rowMeta) {
        return createDataSet(rows.iterator(), rowMeta);
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        DataSetBuilder builder = createDataSetBuilder(rowMeta);
        while (rows.hasNext()) {
            builder.append(rows.next());
        }
        return builder.build();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** The union of the inputs' query results. */
    public DataSet createDataSet(OrmInput[] inputs) {
        DataSet result = null;
        for (OrmInput input : inputs) {
            DataSet ds = input.query();
            result = result == null ? ds : result.union(ds);
        }
        return result == null ? new DataSet(new Table(new RowMeta(new Field[0]), new ArrayList<>())) : result;
    }
}
