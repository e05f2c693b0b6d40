package kd.fi.cal.report.newreport.stocksumlrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * Turns a receipt that is not summed (a cost record of the no-join range booked before the last
 * period) into an opening correction: the receipt's quantity and amount leave the opening and the
 * closing balance, and the row carries no receipt or issue of its own. The period number becomes
 * year * 100 + month, from which BeginConDataReduceFuction copies the row into the later periods.
 */
public class BeginInConDataMapFuction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;

    public BeginInConDataMapFuction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowX map(RowX row) {
        // The sign is -1. A receipt of 5 at amount 50 gives opening -5 / -50 and closing -5 / -50,
        // taking it out of the balance.
        return moveToBalance(rowMeta, row, "periodinqty", "periodinamount", BigDecimal.ONE.negate());
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * Moves the quantity and amount of the given columns, times the sign, into the opening and
     * closing columns and clears the receipt and issue columns. A null counts as zero.
     */
    static RowX moveToBalance(RowMeta rowMeta, RowX row, String qtyField, String amountField, BigDecimal sign) {
        // Read before the clearing below, since the source columns are among those set to zero.
        BigDecimal qty = zeroIfNull(row.getBigDecimal(rowMeta.getFieldIndex(qtyField))).multiply(sign);
        BigDecimal amount = zeroIfNull(row.getBigDecimal(rowMeta.getFieldIndex(amountField))).multiply(sign);
        // Opening and closing get the same value, so the row shifts the balance without any
        // movement of its own.
        row.set(rowMeta.getFieldIndex("periodbeginqty"), qty);
        row.set(rowMeta.getFieldIndex("periodbeginamount"), amount);
        row.set(rowMeta.getFieldIndex("periodendqty"), qty);
        row.set(rowMeta.getFieldIndex("periodendamount"), amount);
        row.set(rowMeta.getFieldIndex("periodinqty"), BigDecimal.ZERO);
        row.set(rowMeta.getFieldIndex("periodinamount"), BigDecimal.ZERO);
        row.set(rowMeta.getFieldIndex("periodoutqty"), BigDecimal.ZERO);
        row.set(rowMeta.getFieldIndex("periodoutamount"), BigDecimal.ZERO);
        // year and month are unboxed to int. A null in either throws.
        int year = row.getInteger(rowMeta.getFieldIndex("year"));
        int month = row.getInteger(rowMeta.getFieldIndex("month"));
        // For example, month 4 gives year * 100 + 4.
        row.set(rowMeta.getFieldIndex("periodnumber"), year * 100 + month);
        // The row is changed in place and the same row is returned.
        return row;
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
