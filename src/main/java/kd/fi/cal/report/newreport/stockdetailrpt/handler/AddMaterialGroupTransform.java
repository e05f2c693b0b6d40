package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;

/**
 * Fills the hidden column {@code group} with each material's group under the chosen grouping
 * standard (the default standard when none is chosen), limited to the chosen material groups and
 * their subgroups. Rows whose material has no such group, such as the all-material total rows,
 * keep the row with an empty group.
 */
public class AddMaterialGroupTransform implements IDataXTransform {

    /** The grouping standard used when the panel names none. */
    private static final long DEFAULT_STANDARD = 730148448254487552L;

    private final ReportDataCtx ctx;
    private final StockDetailRptParam param;

    public AddMaterialGroupTransform(ReportDataCtx ctx, StockDetailRptParam param) {
        this.ctx = ctx;
        this.param = param;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        DynamicObject standard = param.getMaterialgroupstandard();
        // No grouping standard chosen means the default standard is used.
        QFilter filter = new QFilter("standard", "=", standard == null ? DEFAULT_STANDARD : standard.getPkValue());
        // Matching on the group's long number takes in the subgroups too. A null filter means no
        // group is chosen, and then every group of the standard is joined.
        QFilter groupFilter = ReportUtil.getGroupFilter(param.getMulmaterialgroup(), false, "group.longnumber");
        if (groupFilter != null) {
            filter.and(groupFilter);
        }
        // The material is aliased as groupmaterial so it does not clash with the source's material
        // column in the join.
        DataSetX groups = ctx.getCurrentJob().fromInput(new OrmInput(getClass().getName(), "bd_materialgroupdetail",
                "material as groupmaterial,group", filter.toArray()));
        List<String> leftFields = new ArrayList<>();
        // Any group column the source already has is left out, so the joined one replaces it
        // instead of clashing with it.
        for (String field : srcData.getRowMeta().getFieldNames()) {
            if (!"group".equals(field)) {
                leftFields.add(field);
            }
        }
        // With a left join, a row whose material has no match keeps the row itself with a null
        // group.
        return srcData.leftJoin(groups).on("material", "groupmaterial")
                .select(leftFields.toArray(new String[0]), new String[]{"group"});
    }
}
