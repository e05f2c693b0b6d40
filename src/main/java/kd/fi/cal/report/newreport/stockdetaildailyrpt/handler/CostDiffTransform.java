package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;

/**
 * Turns standard cost difference entries into receipt or issue amount rows, as the stock detail
 * report does, named by the given bill type name.
 */
public class CostDiffTransform extends kd.fi.cal.report.newreport.stockdetailrpt.handler.CostDiffTransform {

    /** Each row is turned on its own, so the grouping only splits the work. */
    private static final String[] GROUP = {"calorg", "costaccount", "year", "period"};

    public CostDiffTransform(String costAdjustName, StockDetailDailyRptParam param) {
        // Unlike the adjustment transform, this one hands the param on to its parent.
        super(costAdjustName, GROUP, param);
    }
}
