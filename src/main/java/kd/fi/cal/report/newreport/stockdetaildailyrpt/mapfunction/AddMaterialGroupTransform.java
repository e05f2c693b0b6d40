package kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.MaterialGroupCoverTransform;

/**
 * Shows each material's group under the chosen grouping standard in {@code materialgroup} and,
 * when material groups are chosen, keeps only the rows of their materials: the stock detail
 * report's {@link kd.fi.cal.report.newreport.stockdetailrpt.handler.AddMaterialGroupTransform} and
 * {@link MaterialGroupCoverTransform}, without the helper column they pass the group in.
 */
public class AddMaterialGroupTransform implements IDataXTransform {

    private final StockDetailDailyRptParam param;
    private final ReportDataCtx ctx;

    public AddMaterialGroupTransform(StockDetailDailyRptParam param, ReportDataCtx ctx) {
        this.param = param;
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The order matters: the cover step reads the group column that this first step fills.
        DataSetX grouped = new kd.fi.cal.report.newreport.stockdetailrpt.handler.AddMaterialGroupTransform(ctx, param)
                .doTransform(srcData);
        // The group column only carries the value to the cover step, so it is dropped afterwards
        // and the result keeps the source's columns.
        return new MaterialGroupCoverTransform(ctx, param).doTransform(grouped).removeFields("group");
    }
}
