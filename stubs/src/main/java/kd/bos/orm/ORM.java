// Stand-in for the host platform's ORM: turns a DataSet into plain dynamic objects.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** The fields a query of the entity would give. */
    public RowMeta createRowMeta(String entityName, String selectFields) {
        return EntityStore.get().query(entityName, selectFields, QFilter.of("1 != 1").toArray(), null, -1).getRowMeta();
    }

    /** One object a row, keyed by the field names. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectCollection out = new DynamicObjectCollection();
        RowMeta meta = dataSet.getRowMeta();
        for (Row row : dataSet) {
            DynamicObject obj = new DynamicObject();
            for (int i = 0; i < meta.getFieldCount(); i++) {
                obj.set(meta.getFieldName(i), row.get(i));
            }
            out.add(obj);
        }
        return out;
    }
}
