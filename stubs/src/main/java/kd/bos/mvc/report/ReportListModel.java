// Stand-in for the host platform's report list: the rows and columns a report list holds.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.orm.EntityStore;
import kd.bos.report.AbstractReportModel;

public class ReportListModel extends AbstractReportModel {

    private DataSet dataSet;
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();

    /**
     * Takes a query's rows and the columns to show. A row becomes an object keyed by the field
     * names; a base data column (type "basedata" with an entity) holds the base data object, and
     * its id under {@code <key>_id}.
     */
    public void setData(DataSet data, List<AbstractReportColumn> columns) {
        this.dataSet = data;
        this.columns = columns == null ? new ArrayList<>() : columns;
        rows.clear();
        if (data == null) {
            return;
        }
        Map<String, String> baseEntities = new HashMap<>();
        collectBaseEntities(this.columns, baseEntities);
        RowMeta meta = data.getRowMeta();
        for (Row row : data.copy()) {
            DynamicObject obj = new DynamicObject();
            for (int i = 0; i < meta.getFieldCount(); i++) {
                String key = meta.getFieldName(i);
                Object value = row.get(i);
                String entity = baseEntities.get(key);
                if (entity != null) {
                    Map<String, Object> ref = EntityStore.get().row(entity, value);
                    obj.set(key, ref == null ? null : EntityStore.get().toObject(entity, ref, 1));
                    obj.set(key + "_id", value);
                } else {
                    obj.set(key, value);
                }
            }
            rows.add(obj);
        }
    }

    private static void collectBaseEntities(List<AbstractReportColumn> cols, Map<String, String> out) {
        for (AbstractReportColumn col : cols) {
            if (col instanceof ReportColumnGroup) {
                collectBaseEntities(((ReportColumnGroup) col).getChildren(), out);
            } else if (col instanceof ReportColumn) {
                ReportColumn rc = (ReportColumn) col;
                if ("basedata".equals(rc.getFieldType()) && rc.getEntityId() != null) {
                    out.put(rc.getFieldKey(), rc.getEntityId());
                }
            }
        }
    }

    /** The query's rows as it returned them. */
    public DataSet getDataSet() {
        return dataSet;
    }

    /** The columns shown, as the query plug-in left them. */
    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public DynamicObject getRowData(int rowIndex) {
        return rows.get(rowIndex);
    }

    /** The rows from a start index, at most count of them. */
    public DynamicObjectCollection getRowData(int start, int count) {
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (int i = start; i < Math.min(rows.size(), start + count); i++) {
            out.add(rows.get(i));
        }
        return out;
    }
}
