/*
 * Prepares the stock gather summary report query. getQueryParam takes the head filters from the
 * base query parameter and derives balance head filters from them through BplatReportUtil. It
 * stores those filters on the StockGatherSumReportParam found in the custom parameters. export
 * gives no data set unless NewReportDataHelper.checkExportQueryData allows it.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.queryplugin;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;
import kd.fi.cal.report.newreport.base.NewReportDataHelper;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

public class StockGatherSummaryQuery extends AbstractReportQuery {

    @Override
    public ReportQueryParam getQueryParam() {
        ReportQueryParam reportQueryParam = super.getQueryParam();
        // The custom parameter is looked up under the param class's full name; if it is absent,
        // the setter call below throws a NullPointerException.
        StockGatherSumReportParam stockGatherSumReportParam = (StockGatherSumReportParam)reportQueryParam.getCustomParam().get(StockGatherSumReportParam.class.getName());

        List<QFilter> headFilters = reportQueryParam.getFilter().getHeadFilters();

        List<QFilter> balanceHeadFilters = BplatReportUtil.getBalanceHeadFilters(headFilters);
        stockGatherSumReportParam.setBalanceHeadFilters(balanceHeadFilters);
        return reportQueryParam;
    }

    @Override
    public DataSet export(ReportQueryParam queryParam, Object selectedObj) {
        boolean isExportQueryData = NewReportDataHelper.checkExportQueryData();
        // A false check makes export return null instead of delegating.
        if(!isExportQueryData){
            return null;
        }
        return super.export(queryParam, selectedObj);
    }

}
