package kd.fi.cal.report.newreport.stockcostgatherrpt.function;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;

/**
 * Puts the amount of a cost adjustment or standard cost difference bill into the report's columns
 * by its booking date: booked before the start date it is part of the opening amount (bgn_amount),
 * booked from the start to the end date it is an adjustment (adj_amount), booked later it counts
 * nowhere. Business type A raises the cost by the amount, B lowers it; any other adds nothing.
 * Adjustments carry no quantity. The block reads the entry's adjusted amount into adj_amount;
 * biztype and bookdate must be among the fetched columns. Measure columns the query did not fetch
 * are left out.
 */
public class CostAdjustMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private static final String[] MEASURES = {"bgn_qty", "bgn_amount", "in_qty", "in_amount", "out_qty", "out_amount", "adj_amount"};

    private final RowMeta rowMeta;
    private final Date startDate;
    private final Date endDate;

    public CostAdjustMapFunction(RowMeta rowMeta, StockCostGatherRptParam rptParam) {
        this.rowMeta = rowMeta;
        this.startDate = rptParam.getStartDate();
        this.endDate = rptParam.getEndDate();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX row) {
        String biztype = row.getString(rowMeta.getFieldIndex("biztype"));
        Date bookdate = row.getDate(rowMeta.getFieldIndex("bookdate"));
        int amountIndex = rowMeta.getFieldIndex("adj_amount", false);
        // The amount is read before the loop below zeroes adj_amount. A missing column or a null
        // value counts as zero.
        BigDecimal amount = amountIndex < 0 || row.getBigDecimal(amountIndex) == null ? BigDecimal.ZERO : row.getBigDecimal(amountIndex);
        // Sign by business type: A keeps the amount and B negates it. Anything else, null
        // included, zeroes it. E.g. B with 50 gives -50.
        if ("B".equals(biztype)) {
            amount = amount.negate();
        } else if (!"A".equals(biztype)) {
            amount = BigDecimal.ZERO;
        }
        // Every measure is cleared so that the row carries only what this bill adds; the fetched
        // values would otherwise be summed too.
        for (String measure : MEASURES) {
            set(row, measure, BigDecimal.ZERO);
        }
        // Dates are compared with their time of day. A null booking date or end date never drops
        // the row, and a null booking date or start date puts the amount in adj_amount rather than
        // the opening.
        if (bookdate != null && endDate != null && bookdate.after(endDate)) {
            return row;
        }
        set(row, bookdate != null && startDate != null && bookdate.before(startDate) ? "bgn_amount" : "adj_amount", amount);
        return row;
    }

    private void set(RowX row, String field, BigDecimal v) {
        // Columns absent from the row meta are skipped rather than written.
        int i = rowMeta.getFieldIndex(field, false);
        if (i >= 0) {
            row.set(i, v);
        }
    }
}
