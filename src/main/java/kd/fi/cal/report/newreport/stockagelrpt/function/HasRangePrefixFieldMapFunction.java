/*
 * Spreads a row's quantity and amounts into the bucket columns chosen by its rangeflag, copying
 * baseqty, standardamount and actualamount into the matching range columns. Rows without a
 * rangeflag pass through unchanged.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class HasRangePrefixFieldMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;
    private RowMeta  rowMeta;

    public HasRangePrefixFieldMapFunction(RowMeta rowMeta){
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {

        int rangeflagIndex = rowMeta.getFieldIndex("rangeflag");
        Integer rangeflag = rowX.getInteger(rangeflagIndex);
        if (rangeflag != null) {
            // Column names are built from the flag value: rangeflag 3 writes to range3qty,
            // range3standardamount and range3actualamount. rowMeta must therefore contain these
            // columns for every flag value that can occur. Range columns for other flags keep
            // whatever they held.
            String prefixField = "range" + rangeflag;
            int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
            int rangeqtyIndex = rowMeta.getFieldIndex(prefixField + "qty");
            int rangestandardamountIndex = rowMeta.getFieldIndex(prefixField + "standardamount");
            int rangeactualamountIndex = rowMeta.getFieldIndex(prefixField + "actualamount");
            BigDecimal baseqty = rowX.getBigDecimal(baseqtyIndex);
            int standardamountIndex = rowMeta.getFieldIndex("standardamount");
            BigDecimal standardamount = rowX.getBigDecimal(standardamountIndex);
            int actualamountIndex = rowMeta.getFieldIndex("actualamount");
            BigDecimal actualamount = rowX.getBigDecimal(actualamountIndex);

            rowX.set(rangeqtyIndex, baseqty);

            rowX.set(rangestandardamountIndex, standardamount);

            rowX.set(rangeactualamountIndex, actualamount);
        }
        return rowX;
    }
}
