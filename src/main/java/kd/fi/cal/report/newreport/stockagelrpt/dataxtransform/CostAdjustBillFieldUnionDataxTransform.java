package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.function.CostAdjustBillFieldUnionMapFunction;

/**
 * Maps the cost adjustments of the end date's period into the report's layout: amounts without
 * quantity that change the value of the stock on the end date.
 */
public class CostAdjustBillFieldUnionDataxTransform implements IDataXTransform {

    private final StockAgeReportBplatParam reportParam;

    public CostAdjustBillFieldUnionDataxTransform(StockAgeReportBplatParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The function is built on the incoming row meta, so it reads the adjustment columns as
        // the block delivers them.
        return srcData.map(new CostAdjustBillFieldUnionMapFunction(srcData.getRowMeta(), reportParam));
    }
}
