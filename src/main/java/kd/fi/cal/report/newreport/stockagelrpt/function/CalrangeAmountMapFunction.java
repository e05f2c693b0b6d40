/*
 * Sets both calrangeamount and actualamount to baseqty times actualprice, rounded HALF_UP to the
 * row's own amtprecision.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class CalrangeAmountMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public CalrangeAmountMapFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        int baseqtyIndex = this.rowMeta.getFieldIndex("baseqty");
        BigDecimal baseqty = rowX.getBigDecimal(baseqtyIndex);

        int actualpriceIndex = this.rowMeta.getFieldIndex("actualprice");
        BigDecimal actualprice = rowX.getBigDecimal(actualpriceIndex);

        int calrangeamountIndex = this.rowMeta.getFieldIndex("calrangeamount");
        int actualamountIndex = this.rowMeta.getFieldIndex("actualamount");

        int amtprecisionIndex = this.rowMeta.getFieldIndex("amtprecision");
        // The precision is read from the row itself, so rows in different currencies round
        // differently.
        int amtprecision = rowX.getInteger(amtprecisionIndex);

        // For example, baseqty 3 and actualprice 33.335 at precision 2 give 100.005, which rounds
        // to 100.01.
        BigDecimal mount = baseqty.multiply(actualprice).setScale(amtprecision, RoundingMode.HALF_UP);

        rowX.set(calrangeamountIndex, mount);
        rowX.set(actualamountIndex, mount);

        return rowX;
    }

}
