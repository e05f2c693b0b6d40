/*
 * Prepares the query parameters and controls export for the stock cost gather report.
 * getQueryParam derives the current-balance filters from the head filters and stores them on the
 * custom report parameter, and export returns data only when export of query data is enabled.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt.query;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;
import kd.fi.cal.report.newreport.base.NewReportDataHelper;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherQueryHelper;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;

/**
 * 库存各类成本汇总表查询实现插件
 */
public class StockCostGatherQueryPlugin extends AbstractReportQuery {
    @Override
    public ReportQueryParam getQueryParam() {
        ReportQueryParam reportQueryParam = super.getQueryParam();
        //扩展自定义参数
        StockCostGatherRptParam stockCostGatherRptParam = (StockCostGatherRptParam) reportQueryParam.getCustomParam().get(StockCostGatherRptParam.class.getName());
        //获取当前 QFilter 列表
        List<QFilter> headFilters = reportQueryParam.getFilter().getHeadFilters();
        //设置本期结余的 reportQueryParam 公共过滤条件
        List<QFilter> balanceHeadFilters = StockCostGatherQueryHelper.getBalanceHeadFilters(headFilters);
        stockCostGatherRptParam.setBalanceHeadFilters(balanceHeadFilters);
        return reportQueryParam;
    }

    /**
     * 导出接口，未开启导出查询数据时返回空
     */
    @Override
    public DataSet export(ReportQueryParam queryParam, Object selectedObj) {
        boolean isExportQueryData = NewReportDataHelper.checkExportQueryData();
        if (!isExportQueryData)
            return null;
        return super.export(queryParam, selectedObj);
    }
}
