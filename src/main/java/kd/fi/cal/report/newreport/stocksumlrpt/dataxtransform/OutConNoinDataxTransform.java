package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * Takes the issues of the no-join range out of the report: each record becomes a row of its period
 * whose issue is the record's quantity and amount negated and whose closing gets them back, so the
 * period's issues lose the record and closing = opening + receipts - issues still holds.
 */
public class OutConNoinDataxTransform implements IDataXTransform {

    private ReportDataCtx ctx;
    private boolean showdetail;
    private boolean costsubelementHasTotal;

    public OutConNoinDataxTransform(ReportDataCtx ctx, boolean showdetail, boolean costsubelementHasTotal) {
        this.ctx = ctx;
        this.showdetail = showdetail;
        this.costsubelementHasTotal = costsubelementHasTotal;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // This is the same merge as on the receipt side. It must come before the select for the
        // same reason.
        srcData = InConNoinDataxTransform.mergeCostElements(ctx, srcData, showdetail, costsubelementHasTotal);
        // false negates the issue columns and gives the closing the record's own sign. An issue of
        // 4 gives periodoutqty -4 and periodendqty 4.
        return srcData.select(InConNoinDataxTransform.netOutSelects(srcData, false));
    }
}
