package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.function.CalInitBillFieldMapFunction;

/**
 * Maps the initial balance bills of the ageing window (union flag 0) into the report's layout, so
 * the stock they brought in ages from their book date.
 */
public class CalInitBillFieldDataxTransform implements IDataXTransform {

    private final StockAgeReportBplatParam reportParam;

    public CalInitBillFieldDataxTransform(StockAgeReportBplatParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The function is built on the incoming row meta, so it reads the initial bill columns as
        // the block delivers them.
        return srcData.map(new CalInitBillFieldMapFunction(srcData.getRowMeta(), reportParam));
    }
}
