/*
 * Prepares the stock detail report query. Before the query runs, it turns the report's head
 * filters into balance filters and stores them on the custom report parameter. Export goes ahead
 * only when a helper check allows exporting query data.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.query;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;
import kd.fi.cal.report.newreport.base.NewReportDataHelper;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;
import kd.fi.cal.report.newreport.stockdetailrpt.formplugin.StockDetailNewRptFormPlugin;

public class StockDetailRptQuery extends AbstractReportQuery {

    @Override
    public ReportQueryParam getQueryParam() {
        ReportQueryParam reportQueryParam = super.getQueryParam();
        // The custom parameter is looked up under the form plugin's class name, so the plugin must
        // have stored a StockDetailRptParam under that key before this runs.
        StockDetailRptParam stockDetailRptParam = (StockDetailRptParam) reportQueryParam.getCustomParam().get(StockDetailNewRptFormPlugin.class.getName());
        //用头过滤重新设置余额过滤条件
        List<QFilter> filter = reportQueryParam.getFilter().getHeadFilters();
        List<QFilter> valueFilter = StockDetailUtils.getBalanceHeadFilters(filter);
        // The derived filters are set on the parameter object held inside reportQueryParam, so
        // returning reportQueryParam carries them to the query.
        stockDetailRptParam.setValueFilter(valueFilter);
        return reportQueryParam;
    }

    @Override
    public DataSet export(ReportQueryParam queryParam, Object selectedObj) {
        boolean isExportQueryData = NewReportDataHelper.checkExportQueryData();
        // When the check fails, null is returned in place of a DataSet and the superclass export
        // is never called.
        if (!isExportQueryData) {
            return null;
        } else {
            return super.export(queryParam, selectedObj);
        }
    }
}
