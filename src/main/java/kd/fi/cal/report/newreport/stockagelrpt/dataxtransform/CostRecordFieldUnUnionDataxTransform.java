package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.function.CostRecordFieldUnUnionMapFunction;

/**
 * Maps the receipts of the ageing window (cost records, union flag 0) into the report's layout.
 * A cost account without a currency takes the local currency, or none when the panel has no local
 * currency; a currency without a precision takes the report's amount precision.
 */
public class CostRecordFieldUnUnionDataxTransform implements IDataXTransform {

    private final StockAgeReportBplatParam reportParam;

    public CostRecordFieldUnUnionDataxTransform(StockAgeReportBplatParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The id is taken only when a local currency is set; otherwise null goes to the function.
        Long localCurrencyId = reportParam.getLocalcurrency() == null ? null
            : reportParam.getLocalcurrency().getLong("id");
        // The function gets only these values, not the whole param: currency per cost account,
        // precision per currency, and their fallbacks.
        return srcData.map(new CostRecordFieldUnUnionMapFunction(srcData.getRowMeta(),
            reportParam.getCostAccountCurrencyMap(), reportParam.getCurrencyAmtprecisionMap(), localCurrencyId,
            reportParam.getAmountPrecision()));
    }
}
