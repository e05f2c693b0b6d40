// Stand-in for the host platform's algo engine: the output a job writes a DataSetX to.
package kd.bos.algo.output;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.RowMeta;
import kd.bos.algo.Table;

public class DataSetOutput {

    private static final Map<String, Table> OUTPUTS = new ConcurrentHashMap<>();

    private final String id = UUID.randomUUID().toString();
    private final RowMeta rowMeta;

    public DataSetOutput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public String getId() {
        return id;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** Writes the rows of a job's data set under this output's id. */
    public void write(Table table) {
        OUTPUTS.put(id, table);
    }

    /** Takes the rows written under an id; null when nothing was written. */
    public static Table take(String id) {
        return OUTPUTS.remove(id);
    }
}
