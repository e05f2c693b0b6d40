// Stand-in for the host platform's query service: reads the entity store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    /**
     * algoKey is ignored here, while the platform uses it to name the query's data set.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        return EntityStore.get().query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys, int top) {
        return EntityStore.get().query(entityName, selectFields, filters, orderBys, top);
    }

    /** Plain objects keyed by the select aliases as written. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        return ORM.create().toPlainDynamicObjectCollection(queryDataSet(null, entityName, selectFields, filters, orderBys));
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields,
        QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !queryDataSet(null, entityName, "id", filters, null).isEmpty();
    }
}
