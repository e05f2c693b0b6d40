package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.function.CalBalPerPeriodEndMapFunction;

/**
 * Maps the previous period's closing rows of the balance table cal_bal into the report's layout:
 * the stock at the start of the end date's period. The context is not needed by the mapping.
 */
public class CalBalPerPeriodEndFieldDataxTransform implements IDataXTransform {

    private final StockAgeReportBplatParam reportParam;

    /**
     * The context is dropped; only the param reaches the mapping.
     */
    public CalBalPerPeriodEndFieldDataxTransform(StockAgeReportBplatParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The function gets the incoming rows' meta, so it reads the cal_bal columns by the layout
        // the block delivers.
        return srcData.map(new CalBalPerPeriodEndMapFunction(srcData.getRowMeta(), reportParam));
    }
}
