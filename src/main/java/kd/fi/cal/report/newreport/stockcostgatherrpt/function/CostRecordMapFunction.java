package kd.fi.cal.report.newreport.stockcostgatherrpt.function;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;

/**
 * Puts a cost record's quantity and actual cost into the report's columns by its booking date and
 * direction: booked before the start date it is part of the opening (bgn_qty, bgn_amount; an issue
 * lowers it), booked from the start to the end date it is a receipt (in_qty, in_amount) or an issue
 * (out_qty, out_amount), booked later it counts nowhere. The block reads the entry's quantity and
 * actual cost into both the receipt and the issue columns; calbilltype (IN or OUT) and bookdate
 * must be among the fetched columns. Measure columns the query did not fetch are left out.
 */
public class CostRecordMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private static final String[] MEASURES = {"bgn_qty", "bgn_amount", "in_qty", "in_amount", "out_qty", "out_amount", "adj_amount"};

    private final RowMeta rowMeta;
    private final Date startDate;
    private final Date endDate;

    public CostRecordMapFunction(RowMeta rowMeta, StockCostGatherRptParam rptParam) {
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
        String calbilltype = row.getString(rowMeta.getFieldIndex("calbilltype"));
        Date bookdate = row.getDate(rowMeta.getFieldIndex("bookdate"));
        // Only IN and OUT are directions. Any other bill type, null included, leaves the row all
        // zero below.
        boolean in = "IN".equals(calbilltype);
        boolean out = "OUT".equals(calbilltype);
        // Quantity and amount are read from the direction's own columns before the loop zeroes
        // them. Absent or null values count as zero.
        BigDecimal qty = value(row, in ? "in_qty" : "out_qty");
        BigDecimal amount = value(row, in ? "in_amount" : "out_amount");
        for (String measure : MEASURES) {
            set(row, measure, BigDecimal.ZERO);
        }
        // Rows of no direction or booked after the end date stay all zero. They are still
        // returned, so they reach the grouping but add nothing.
        if ((!in && !out) || (bookdate != null && endDate != null && bookdate.after(endDate))) {
            return row;
        }
        // Before the start date the movement nets into the opening: in 10 and out 4 give bgn_qty
        // 10 and -4, summing to 6. A null booking date or start date counts as inside the range.
        if (bookdate != null && startDate != null && bookdate.before(startDate)) {
            set(row, "bgn_qty", in ? qty : qty.negate());
            set(row, "bgn_amount", in ? amount : amount.negate());
        } else if (in) {
            set(row, "in_qty", qty);
            set(row, "in_amount", amount);
        } else {
            set(row, "out_qty", qty);
            set(row, "out_amount", amount);
        }
        return row;
    }

    private BigDecimal value(RowX row, String field) {
        // A missing column and a null value both read as zero.
        int i = rowMeta.getFieldIndex(field, false);
        BigDecimal v = i < 0 ? null : row.getBigDecimal(i);
        return v == null ? BigDecimal.ZERO : v;
    }

    private void set(RowX row, String field, BigDecimal v) {
        int i = rowMeta.getFieldIndex(field, false);
        if (i >= 0) {
            row.set(i, v);
        }
    }
}
