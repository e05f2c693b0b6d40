/*
 * Corrects rounding within each group of rows. It sums actualamount over the group, compares the
 * sum with oldallamount, and adds any difference to the first row whose baseqty is non-null and
 * nonzero. All rows are then emitted in the order they arrived, whether adjusted or not.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class CalrangeAmountGroupReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public CalrangeAmountGroupReduceFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator = iterable.iterator();
        // Rows are buffered so the adjustment can revisit them once the sum is known.
        List<RowX> resultRowSet = new ArrayList<>(16);

        BigDecimal oldallamount = BigDecimal.ZERO;
        BigDecimal allactualamount = BigDecimal.ZERO;
        BigDecimal amountdiff = BigDecimal.ZERO;
        int oldallamountIndex = this.rowMeta.getFieldIndex("oldallamount");

        int actualamountIndex = this.rowMeta.getFieldIndex("actualamount");
        int baseqtyIndex = this.rowMeta.getFieldIndex("baseqty");
        while (iterator.hasNext()) {
            RowX rowX = iterator.next();
            BigDecimal amount = rowX.getBigDecimal(actualamountIndex);
            // Overwritten on each row, so the value from the last row in the group is the one
            // compared.
            oldallamount = rowX.getBigDecimal(oldallamountIndex);
            allactualamount = allactualamount.add(amount);
            resultRowSet.add(rowX);
        }
        // Groups whose actual amounts sum to zero are emitted unchanged. For example, oldallamount
        // 100.00 against rows of 33.33, 33.33 and 33.33 sums to 99.99, and the 0.01 difference
        // turns the first row with a nonzero quantity into 33.34.
        if (allactualamount.compareTo(BigDecimal.ZERO) != 0) {
            amountdiff = oldallamount.subtract(allactualamount);
            // 金额差异不为0时，将差异加到第一笔单据数量不为0且不为null的行上
            if (amountdiff.compareTo(BigDecimal.ZERO) != 0) {
                for (RowX rowX : resultRowSet) {

                    BigDecimal baseqty = rowX.getBigDecimal(baseqtyIndex);
                    if ((null != baseqty) && BigDecimal.ZERO.compareTo(baseqty) != 0) {

                        BigDecimal actualamount = rowX.getBigDecimal(actualamountIndex);
                        actualamount = actualamount.add(amountdiff);
                        rowX.set(actualamountIndex, actualamount);
                        break;
                    } else {
                        continue;
                    }
                }
            }
        }
        // Every buffered row is emitted, including those left unadjusted.
        for (RowX rowX : resultRowSet) {
            collector.collect(rowX);
        }
    }

}
