package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;

/**
 * Turns cost record entries into receipt and issue rows, as the stock detail report does: quantity
 * and amount in or out by the record's direction, the unit price, and the row marks.
 */
public class CostRecordTransform extends kd.fi.cal.report.newreport.stockdetailrpt.handler.CostRecordTransform {

    /** Each row is turned on its own, so the grouping only splits the work. */
    private static final String[] GROUP = {"calorg", "costaccount", "year", "period"};

    public CostRecordTransform(ReportDataCtx ctx, StockDetailDailyRptParam param) {
        // The parent takes the context and param, with the fixed group last.
        super(ctx, param, GROUP);
    }
}
