package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.function.CostCostdiffBillFieldUnionMapFunction;

/**
 * Maps the standard cost difference bills of the end date's period into the report's layout: the
 * differences that change the standard value of the stock on the end date.
 */
public class CostcostdiffBillFieldUnionDataxTransform implements IDataXTransform {

    private final StockAgeReportBplatParam reportParam;

    public CostcostdiffBillFieldUnionDataxTransform(StockAgeReportBplatParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The function is built on the incoming row meta, so it reads the difference bill columns
        // as the block delivers them.
        return srcData.map(new CostCostdiffBillFieldUnionMapFunction(srcData.getRowMeta(), reportParam));
    }
}
