package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * Values the standard-cost quantity of an age group at the standard price in force on the end
 * date, for the accounting orgs whose amounts do not contain the differences:
 * standardamount = standardbaseqty x standardprice, rounded to the row's amount precision (the
 * report's when the row has none). A row without a standard price keeps its standard amount.
 */
public class StandardpriceMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    private int amountPrecision;

    public StandardpriceMapFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam) {
        this.rowMeta = rowMeta;
        this.amountPrecision = reportParam.getAmountPrecision();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        BigDecimal standardprice = rowX.getBigDecimal(rowMeta.getFieldIndex("standardprice"));
        if (standardprice == null) {
            return rowX;
        }
        BigDecimal standardbaseqty = rowX.getBigDecimal(rowMeta.getFieldIndex("standardbaseqty"));
        // A missing quantity counts as zero, so a priced row without a quantity gets a zero
        // standard amount instead of keeping its old one.
        if (standardbaseqty == null) {
            standardbaseqty = BigDecimal.ZERO;
        }
        // The amtprecision column is optional. When it is absent or null, the report's precision
        // applies. E.g. 3 x 1.235 = 3.705 at scale 2 gives 3.71 (HALF_UP).
        int amtprecisionIndex = rowMeta.getFieldIndex("amtprecision", false);
        Integer amtprecision = amtprecisionIndex < 0 ? null : rowX.getInteger(amtprecisionIndex);
        int scale = amtprecision == null ? amountPrecision : amtprecision;
        rowX.set(rowMeta.getFieldIndex("standardamount"),
            standardbaseqty.multiply(standardprice).setScale(scale, RoundingMode.HALF_UP));
        return rowX;
    }
}
