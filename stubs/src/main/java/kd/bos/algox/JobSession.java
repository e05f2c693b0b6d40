// Stand-in for the host platform's distributed algo engine: a job; here it runs at once in memory.
package kd.bos.algox;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Table;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;

public class JobSession {

    public DataSetX fromInput(OrmInput input) {
        return new DataSetX(input.query().table());
    }

    /**
     * Does nothing here, while the platform's job runs on commit.
     */
    public void commit(int timeout, TimeUnit unit) {
    }

    public DataSet readDataSet(String outputId) {
        Table table = DataSetOutput.take(outputId);
        if (table == null) {
            throw new IllegalStateException("No output " + outputId);
        }
        return new DataSet(table);
    }
}
