package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * Orders the rows of a report without summary columns, which gets no total rows: by cost account,
 * org and period, then material, storage org, warehouse, location, the other shown columns and the
 * cost elements.
 */
public class OrderSumKeyEmptyDataxTransform implements IDataTransform {

    private StockGatherSumReportParam reportParam;
    private ReportDataCtx ctx;

    public OrderSumKeyEmptyDataxTransform(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
        this.ctx = ctx;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        // The helper returns the order as one comma-separated string. The first entry sorts first,
        // so the sequence inside that string sets the precedence.
        return dataSet.orderBy(BplatReportUtil.getEmptySumKeyOrders(reportParam, ctx).split(","));
    }
}
