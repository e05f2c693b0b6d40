package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;

/**
 * Covers the shown material group with the group found under the grouping standard (column
 * {@code group}, filled by {@link AddMaterialGroupTransform}); a row without one keeps its own
 * material group. When material groups are chosen, the rows of materials outside them are dropped;
 * the all-material total rows stay.
 */
public class MaterialGroupCoverTransform implements IDataXTransform {

    private final StockDetailRptParam param;

    public MaterialGroupCoverTransform(ReportDataCtx ctx, StockDetailRptParam param) {
        this.param = param;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        RowMeta rowMeta = srcData.getRowMeta();
        // The indexes are taken once from the input meta. They stay valid because both the filter
        // and the map keep that meta.
        int groupIndex = rowMeta.getFieldIndex("group");
        int materialGroupIndex = rowMeta.getFieldIndex("materialgroup");
        int objectIndex = rowMeta.getFieldIndex("bizentityobject");
        DynamicObjectCollection chosenGroups = param.getMulmaterialgroup();
        // If no material group is chosen, there is no filter and every row passes to the map.
        if (chosenGroups != null && !chosenGroups.isEmpty()) {
            srcData = srcData.filter(new FilterFunction() {
                private static final long serialVersionUID = 1L;

                @Override
                public boolean test(RowX row) {
                    // A null group means the material lies outside the chosen groups. Such a row
                    // is dropped unless it is an all-material total row.
                    return row.get(groupIndex) != null || "total".equals(row.get(objectIndex));
                }
            });
        }
        return srcData.map(new MapFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public RowX map(RowX row) {
                // The group is copied over only when one was found; otherwise the row's own
                // material group stays.
                if (row.get(groupIndex) != null) {
                    row.set(materialGroupIndex, row.get(groupIndex));
                }
                return row;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
    }
}
