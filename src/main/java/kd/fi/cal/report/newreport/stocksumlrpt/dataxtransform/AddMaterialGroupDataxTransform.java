package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * Fills the column "group" with each material's group under the chosen grouping standard (the
 * default standard when none is chosen), from bd_materialgroupdetail. When material groups are
 * chosen on the panel, only the materials in them or in their subgroups stay; otherwise a material
 * without a group keeps an empty group. Nothing is done when the report shows no material group.
 */
public class AddMaterialGroupDataxTransform implements IDataXTransform {

    /**
     * Used only when no grouping standard is chosen.
     */
    private static final long DEFAULT_GROUP_STANDARD = 730148448254487552L;

    private ReportDataCtx ctx;

    public AddMaterialGroupDataxTransform(ReportDataCtx ctx) {
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        StockGatherSumReportParam reportParam = (StockGatherSumReportParam) ctx.getParam(
                StockGatherSumReportParam.class.getName());
        if (reportParam.isNotShowMaterialGroup()) {
            return srcData;
        }
        DynamicObject standard = reportParam.getMaterialgroupstandard();
        QFilter q = new QFilter("standard", "=", standard == null ? DEFAULT_GROUP_STANDARD : standard.getPkValue());
        // Only the group details of the materials in the rows are read.
        Set<Object> materials = new HashSet<>();
        // The material column is read into a local DataSet, which the try closes; the Set keeps
        // each material once in the IN list below.
        try (DataSet rows = BplatReportUtil.createDataSet(ctx, srcData.select("material"))) {
            for (Row row : rows) {
                materials.add(row.get("material"));
            }
        }
        q.and("material", "in", materials);
        QFilter groupFilter = ReportUtil.getGroupFilter(reportParam.getMulmaterialgroup(), false, "group.longnumber");
        if (groupFilter != null) {
            q.and(groupFilter);
        }
        DataSetX groups = ctx.getCurrentJob().fromInput(new OrmInput(getClass().getName(), "bd_materialgroupdetail",
                "material,group", q.toArray()));
        List<String> leftFields = new ArrayList<>();
        // The source's group column is left out so the joined group takes its place instead of
        // making a second field of that name.
        for (String field : srcData.getRowMeta().getFieldNames()) {
            if (!"group".equals(field)) {
                leftFields.add(field);
            }
        }
        // An inner join drops the materials outside the chosen groups.
        JoinDataSetX join = groupFilter == null ? srcData.leftJoin(groups) : srcData.join(groups);
        // Joined on material alone; the standard filter above keeps the details to one standard.
        return join.on("material", "material").select(leftFields.toArray(new String[0]), new String[] {"group"});
    }
}
