package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.function.CostRecordFieldUnionMapFunction;

/**
 * Maps the cost records of the end date's period into the report's layout; with the previous
 * period's closing balance they make up the stock on the end date. The context is not needed by
 * the mapping.
 */
public class CostRecordFieldUnionDataxTransform implements IDataXTransform {

    private final StockAgeReportBplatParam reportParam;

    /**
     * The context is dropped; only the param reaches the mapping.
     */
    public CostRecordFieldUnionDataxTransform(StockAgeReportBplatParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The function is built on the incoming row meta, so it reads the cost record columns as
        // the block delivers them.
        return srcData.map(new CostRecordFieldUnionMapFunction(srcData.getRowMeta(), reportParam));
    }
}
