package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;

/**
 * Turns cost adjustment entries into receipt (business type A) or issue amount rows, as the stock
 * detail report does, named by the given bill type name.
 */
public class CostAdjustTransform extends kd.fi.cal.report.newreport.stockdetailrpt.handler.CostAdjustTransform {

    /** Each row is turned on its own, so the grouping only splits the work. */
    private static final String[] GROUP = {"calorg", "costaccount", "year", "period"};

    public CostAdjustTransform(String costAdjustName, StockDetailDailyRptParam param) {
        // The record and difference transforms declare the same four fields, so all three split
        // the work alike.
        super(costAdjustName, GROUP);
    }
}
