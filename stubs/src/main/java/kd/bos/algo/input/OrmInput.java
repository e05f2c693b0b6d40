// Stand-in for the host platform's algo engine: an entity query as the input of a data set or job.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class OrmInput {

    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
        this(algoKey, entityName, selectFields, filters);
    }

    public DataSet query() {
        return EntityStore.get().query(entityName, selectFields, filters, null, -1);
    }
}
