/*
 * Copies each row's baseqty, standardamount and actualamount into the hasbaseqty,
 * hasstandardamount and hasactualamount columns and leaves the source columns unchanged. The row
 * is edited in place, and rowMeta must hold all six columns.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class HasBaseqtyAmountMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;
    private RowMeta  rowMeta;

    public HasBaseqtyAmountMapFunction(RowMeta rowMeta){
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
        int standardamountIndex = rowMeta.getFieldIndex("standardamount");
        int actualamountIndex = rowMeta.getFieldIndex("actualamount");
        BigDecimal baseqty = rowX.getBigDecimal(baseqtyIndex);
        BigDecimal standardamount = rowX.getBigDecimal(standardamountIndex);
        BigDecimal actualamount = rowX.getBigDecimal(actualamountIndex);
        int hasbaseqtyIndex = rowMeta.getFieldIndex("hasbaseqty");
        // The same value goes into both columns, null included, so the has* columns hold the
        // quantity and amounts as they stand when this function runs.
        rowX.set(hasbaseqtyIndex, baseqty);

        int hasstandardamountIndex = rowMeta.getFieldIndex("hasstandardamount");
        rowX.set(hasstandardamountIndex, standardamount);

        int hasactualamountIndex = rowMeta.getFieldIndex("hasactualamount");
        rowX.set(hasactualamountIndex, actualamount);
        return rowX;
    }
}
