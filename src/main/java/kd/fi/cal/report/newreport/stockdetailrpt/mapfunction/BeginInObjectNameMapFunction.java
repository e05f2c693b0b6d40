package kd.fi.cal.report.newreport.stockdetailrpt.mapfunction;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * Marks a receipt of the range that takes no part in the statistics, booked before the end period,
 * as an opening receipt ({@code cal_costrecord_begin_in}). The report leaves such a receipt out of
 * the movements, while the balances hold it; so its quantity and cost go negated into the backup
 * in-columns, which the period merge adds to the opening of each later period.
 */
public class BeginInObjectNameMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    public BeginInObjectNameMapFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowX map(RowX row) {
        // A receipt is negated: 5 at cost 100 gives periodinqtybak -5 and periodinamountbak -100.
        return mark(row, rowMeta, "cal_costrecord_begin_in", true);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * Tags the row with the opening object name, clears its entry id (the period merge tells
     * opening rows from movements by a null entry id), fills year and month from the record's
     * period, and puts the quantity and cost, negated when asked, into periodinqtybak and
     * periodinamountbak. The cost is the standard cost for account type D, else the actual cost,
     * as for the movement rows.
     */
    static RowX mark(RowX row, RowMeta rowMeta, String objectName, boolean negate) {
        BigDecimal qty = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "baseqty");
        String accountType = (String) StockDetailUtils.getRowValue(row, rowMeta, "accounttype");
        // Account type D takes the standard cost; every other type, null included, takes the
        // actual cost.
        BigDecimal cost = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta,
                "D".equals(accountType) ? "standardcost" : "actualcost");
        Object year = StockDetailUtils.getRowValue(row, rowMeta, "year");
        Object period = StockDetailUtils.getRowValue(row, rowMeta, "period");
        StockDetailUtils.setRowValue(row, rowMeta, "bizentityobject", objectName);
        // Clearing the entry id is what makes the period merge treat this row as an opening row,
        // not a movement.
        StockDetailUtils.setRowValue(row, rowMeta, "entryid", null);
        // Year and period are parsed from their text form into integers, and a null becomes 0. The
        // period fills month.
        StockDetailUtils.setRowValue(row, rowMeta, "year", year == null ? 0 : Integer.parseInt(year.toString()));
        StockDetailUtils.setRowValue(row, rowMeta, "month", period == null ? 0 : Integer.parseInt(period.toString()));
        StockDetailUtils.setRowValue(row, rowMeta, "periodinqtybak", negate ? qty.negate() : qty);
        StockDetailUtils.setRowValue(row, rowMeta, "periodinamountbak", negate ? cost.negate() : cost);
        return row;
    }
}
