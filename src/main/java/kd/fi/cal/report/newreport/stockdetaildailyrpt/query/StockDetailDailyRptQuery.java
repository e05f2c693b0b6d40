/*
 * Supplies the daily stock detail report's query parameters and export data on top of
 * AbstractReportQuery. getQueryParam takes the base parameters and converts their head filters
 * through StockDetailDailyReportUtils.getBalanceHeadFilters. When a StockDetailDailyRptParam is
 * present and that list is not empty, it stores the list as the param's value filter. export
 * returns null unless NewReportDataHelper.checkExportQueryData allows it.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.query;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;
import kd.fi.cal.report.newreport.base.NewReportDataHelper;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyReportUtils;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;

public class StockDetailDailyRptQuery extends AbstractReportQuery {
    @Override
    public ReportQueryParam getQueryParam() {
        ReportQueryParam reportQueryParam = super.getQueryParam();

        // The custom param map is keyed by the class name, so a missing entry gives null and the
        // filter step is skipped.
        StockDetailDailyRptParam stockDetailRptParam = (StockDetailDailyRptParam) reportQueryParam.getCustomParam()
                .get(StockDetailDailyRptParam.class.getName());
        List<QFilter> headFilters = reportQueryParam.getFilter().getHeadFilters();
        List<QFilter> balanceHeadFilters = StockDetailDailyReportUtils.getBalanceHeadFilters(headFilters);
        // If the conversion yields no filters, the param's value filter keeps whatever it held
        // before.
        if (stockDetailRptParam != null && balanceHeadFilters.size() != 0) {
            stockDetailRptParam.setValueFilter(balanceHeadFilters);
        }
        return reportQueryParam;
    }

    @Override
    public DataSet export(ReportQueryParam queryParam, Object selectedObj) {
        boolean isExportQueryData = NewReportDataHelper.checkExportQueryData();
        if (!isExportQueryData){
            return null;
        }
        return super.export(queryParam, selectedObj);
    }
}
