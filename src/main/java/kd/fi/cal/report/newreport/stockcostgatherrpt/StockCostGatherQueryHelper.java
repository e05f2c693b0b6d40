package kd.fi.cal.report.newreport.stockcostgatherrpt;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;

/**
 * Period and filter helpers of the stock cost reports.
 */
public class StockCostGatherQueryHelper {

    /**
     * Holds only static delegates, so it is never instantiated.
     */
    private StockCostGatherQueryHelper() {
    }

    /**
     * The period of the cost account's calendar that holds the date (periodyear, periodnumber,
     * begindate, enddate); null when none does.
     */
    public static DynamicObject getYearPeriodByDate(long costAccountId, Date date) {
        // The lookup lives in the common ReportUtil. The stock cost reports go through here, so a
        // change there reaches them all.
        return ReportUtil.getYearPeriodByDate(costAccountId, date);
    }

    /**
     * The filters of the report list's column heads as filters on the balance: the report shares
     * the stock summary's report entity, so they are translated as the stock summary translates
     * them (material reference columns to the material's number and model, other base data
     * columns to their display field, columns the entity lacks dropped).
     */
    public static List<QFilter> getBalanceHeadFilters(List<QFilter> headFilters) {
        return BplatReportUtil.getBalanceHeadFilters(headFilters);
    }
}
