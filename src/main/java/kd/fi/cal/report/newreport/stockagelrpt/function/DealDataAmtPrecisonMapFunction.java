/*
 * Rounds money columns of each row to the row's own amtprecision using half-up rounding. It rounds
 * the column named by the constructor argument, when one is given, and always standardamount. Null
 * amounts stay null.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.config.client.util.StringUtils;

public class DealDataAmtPrecisonMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;
    private RowMeta  rowMeta;
    private String fieldNameStr;

    public DealDataAmtPrecisonMapFunction(RowMeta rowMeta, String fieldNameStr){
        this.rowMeta = rowMeta;
        this.fieldNameStr = fieldNameStr;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        int amtprecisionIndex = rowMeta.getFieldIndex("amtprecision");
        // amtprecision is unboxed to int, so every row must already carry one, such as the value
        // set by the cost-record and last-show map functions.
        int amtprecision = rowX.getInteger(amtprecisionIndex);

        // A null or empty field name skips this step, so only standardamount is rounded.
        if(!StringUtils.isEmpty(fieldNameStr)) {
            int actualamountIndex = rowMeta.getFieldIndex(fieldNameStr);
            BigDecimal actualamount = rowX.getBigDecimal(actualamountIndex);
            if (actualamount != null) {
                // Rounds half-up at the row's scale. Example: 12.345 with amtprecision 2 becomes
                // 12.35, and 12.344 becomes 12.34.
                actualamount = actualamount.setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
            }
            rowX.set(actualamountIndex, actualamount);
        }
        int standardamountIndex = rowMeta.getFieldIndex("standardamount");
        BigDecimal standardamount = rowX.getBigDecimal(standardamountIndex);
        if(standardamount != null){
            standardamount = standardamount.setScale(amtprecision,BigDecimal.ROUND_HALF_UP);
        }
        rowX.set(standardamountIndex,standardamount);
        return rowX;
    }
}
