/*
 * Moves part of a row's remaining ("has") quantity and amounts into one age range, named by a
 * field prefix. It reads the range quantity, standard amount and actual amount. When possible it
 * recomputes the range actual amount from the row's unit actual cost. It then caps each range
 * value by what remains and writes the reduced remainder back. Every branch is chosen from the
 * hasbaseqty value read once, before any write, so a later call on the same row sees only what is
 * left.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class CalRangeJudgeHasFieldMapFuction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    /**
     * Prefix P makes the range columns read here Pqty, Pstandardamount and Pactualamount.
     */
    private String prefixField;

    public CalRangeJudgeHasFieldMapFuction(RowMeta rowMeta, String prefixField) {
        this.rowMeta = rowMeta;
        this.prefixField = prefixField;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        int rangeqtyIndex = this.rowMeta.getFieldIndex(prefixField + "qty");
        int rangestandardamountIndex = this.rowMeta.getFieldIndex(prefixField + "standardamount");
        int rangeactualamountIndex = this.rowMeta.getFieldIndex(prefixField + "actualamount");

        BigDecimal rangeqty = rowX.getBigDecimal(rangeqtyIndex);
        // Null range quantity and standard amount count as zero, so the comparisons and
        // subtractions below work.
        if (null == rangeqty) {
            rangeqty = BigDecimal.ZERO;
        }
        BigDecimal rangestandardamount = rowX.getBigDecimal(rangestandardamountIndex);
        if (null == rangestandardamount) {
            rangestandardamount = BigDecimal.ZERO;
        }
        BigDecimal rangeactualamount = rowX.getBigDecimal(rangeactualamountIndex);
        // 区间实际金额 = 区间数量 * (实际金额 / 单据数量)
        if (rangeqty.compareTo(BigDecimal.ZERO) != 0) {
            // Runs only when baseqty and actualamount are both non-null and nonzero. The unit cost
            // is divided to 10 places with HALF_UP: actualamount 100 over baseqty 3 gives
            // 33.3333333333, and rangeqty 2 then gives 66.6666666666. Otherwise the stored range
            // actual amount is kept.
            int baseqtyIndex = this.rowMeta.getFieldIndex("baseqty");
            int actualamountIndex = this.rowMeta.getFieldIndex("actualamount");
            BigDecimal baseqty = rowX.getBigDecimal(baseqtyIndex);
            BigDecimal actualamount = rowX.getBigDecimal(actualamountIndex);
            if ((null != baseqty) && BigDecimal.ZERO.compareTo(baseqty) != 0 && (null != actualamount)
                && BigDecimal.ZERO.compareTo(actualamount) != 0) {
                rangeactualamount = rangeqty.multiply(actualamount.divide(baseqty, 10,
                    BigDecimal.ROUND_HALF_UP));
                rowX.set(rangeactualamountIndex, rangeactualamount);
            }
        }

        // A negative remainder stays as it is and the range gets zero. A remainder above rangeqty
        // drops by rangeqty and the range keeps rangeqty. Anything else becomes zero and the range
        // takes the whole remainder. For example, has 10 and range 4 give 6 and 4, while has 3 and
        // range 4 give 0 and 3.
        int hasbaseqtyIndex = this.rowMeta.getFieldIndex("hasbaseqty");
        BigDecimal hasbaseqty = rowX.getBigDecimal(hasbaseqtyIndex);
        if (hasbaseqty.compareTo(BigDecimal.ZERO) < 0) {
            rowX.set(hasbaseqtyIndex, hasbaseqty);
        } else if (hasbaseqty.compareTo(rangeqty) > 0) {
            rowX.set(hasbaseqtyIndex, hasbaseqty.subtract(rangeqty));
        } else {
            rowX.set(hasbaseqtyIndex, BigDecimal.ZERO);
        }

        if (hasbaseqty.compareTo(BigDecimal.ZERO) < 0) {
            rowX.set(rangeqtyIndex, BigDecimal.ZERO);
        } else if (hasbaseqty.compareTo(rangeqty) <= 0) {
            rowX.set(rangeqtyIndex, hasbaseqty);
        } else {
            rowX.set(rangeqtyIndex, rangeqty);
        }

        // The standard amount follows the same branches, still chosen by quantity: when the
        // quantity is used up, the range takes the whole remaining standard amount rather than its
        // own value.
        int hasstandardamountIndex = this.rowMeta.getFieldIndex("hasstandardamount");
        BigDecimal hasstandardamount = rowX.getBigDecimal(hasstandardamountIndex);
        if (hasbaseqty.compareTo(BigDecimal.ZERO) < 0) {
            rowX.set(hasstandardamountIndex, hasstandardamount);
        } else if (hasbaseqty.compareTo(rangeqty) > 0) {
            rowX.set(hasstandardamountIndex, hasstandardamount.subtract(rangestandardamount));
        } else {
            rowX.set(hasstandardamountIndex, BigDecimal.ZERO);
        }

        if (hasbaseqty.compareTo(BigDecimal.ZERO) < 0) {
            rowX.set(rangestandardamountIndex, BigDecimal.ZERO);
        } else if (hasbaseqty.compareTo(rangeqty) <= 0) {
            rowX.set(rangestandardamountIndex, hasstandardamount);
        } else {
            rowX.set(rangestandardamountIndex, rangestandardamount);
        }

        int hasactualamountIndex = this.rowMeta.getFieldIndex("hasactualamount");
        BigDecimal hasactualamount = rowX.getBigDecimal(hasactualamountIndex);
        // A null range actual amount, meaning nothing was stored and nothing recomputed, counts as
        // zero before the subtraction below.
        if (null == rangeactualamount) {
            rangeactualamount = BigDecimal.ZERO;
        }

        // The actual amount follows the same quantity-driven branches as the standard amount.
        if (hasbaseqty.compareTo(BigDecimal.ZERO) < 0) {
            rowX.set(hasactualamountIndex, hasactualamount);
        } else if (hasbaseqty.compareTo(rangeqty) > 0) {
            rowX.set(hasactualamountIndex, hasactualamount.subtract(rangeactualamount));
        } else {
            rowX.set(hasactualamountIndex, BigDecimal.ZERO);
        }

        if (hasbaseqty.compareTo(BigDecimal.ZERO) < 0) {
            rowX.set(rangeactualamountIndex, BigDecimal.ZERO);
        } else if (hasbaseqty.compareTo(rangeqty) <= 0) {
            rowX.set(rangeactualamountIndex, hasactualamount);
        } else {
            rowX.set(rangeactualamountIndex, rangeactualamount);
        }
        return rowX;
    }
}
