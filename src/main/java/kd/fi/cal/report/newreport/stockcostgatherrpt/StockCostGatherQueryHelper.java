package kd.fi.cal.report.newreport.stockcostgatherrpt;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.common.util.ReportUtil;

/**
 * Period and filter helpers of the stock cost reports.
 */
public class StockCostGatherQueryHelper {

    private StockCostGatherQueryHelper() {
    }

    /**
     * The period of the cost account's calendar that holds the date (periodyear, periodnumber,
     * begindate, enddate); null when none does.
     */
    public static DynamicObject getYearPeriodByDate(long costAccountId, Date date) {
        return ReportUtil.getYearPeriodByDate(costAccountId, date);
    }
}
