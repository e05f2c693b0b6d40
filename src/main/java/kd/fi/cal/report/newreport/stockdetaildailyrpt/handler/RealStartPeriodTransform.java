package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyReportUtils;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;

/**
 * Moves the opening row of each group from the start of the period to the first day of the report:
 * the bill rows booked before that day are read from the period's start, so their receipts and
 * issues (as {@link PeriodEndTransform} counts them) are added to the opening row's quantity and
 * cost ({@code periodinqtybak}, {@code periodinamountbak}) and the rows are dropped. A group whose
 * rows all fall before the first day keeps its opening row.
 */
public class RealStartPeriodTransform implements IDataXTransform {

    private final StockDetailDailyRptParam param;
    private final String[] order;
    private final String[] group;

    /**
     * @param order the report's row order within a group
     * @param group the fields of a group, e.g. calorg, cost account and material
     */
    public RealStartPeriodTransform(StockDetailDailyRptParam param, String[] order, String[] group,
            ReportDataCtx ctx) {
        this.param = param;
        this.order = order;
        this.group = group;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Each group is reduced on its own, so the first day of the report comes from the param
        // once and holds for every group.
        return srcData.groupBy(group).reduceGroup(new OpeningFunc(srcData.getRowMeta(), order, param.getBeginDate()));
    }

    private static class OpeningFunc extends GroupReduceFunction {

        private static final long serialVersionUID = 1L;

        private final RowMeta rowMeta;
        private final String[] order;
        private final Date beginDate;

        OpeningFunc(RowMeta rowMeta, String[] order, Date beginDate) {
            this.rowMeta = rowMeta;
            this.order = order;
            this.beginDate = beginDate;
        }

        @Override
        public void reduce(Iterable<RowX> iterable, Collector collector) {
            BigDecimal qty = BigDecimal.ZERO;
            BigDecimal amount = BigDecimal.ZERO;
            RowX opening = null;
            List<RowX> kept = new ArrayList<>();
            // The rows are walked in report order, and the opening row is recognised wherever it
            // falls in the group.
            for (RowX row : PeriodEndTransform.sorted(iterable, rowMeta, order)) {
                Object bookdate = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "bookdate");
                if ("period".equals(StockDetailDailyReportUtils.getRowValue(row, rowMeta, "bizentityobject"))) {
                    opening = row;
                } else if (beginDate != null && bookdate instanceof Date && ((Date) bookdate).before(beginDate)) {
                    BigDecimal[] moved = PeriodEndTransform.movement(row, rowMeta);
                    // The movement holds receipt qty, receipt cost, issue qty and issue cost at 0
                    // to 3. Opening 10, with earlier rows of in 5 and out 3, gives an opening of
                    // 12.
                    qty = qty.add(moved[0]).subtract(moved[2]);
                    amount = amount.add(moved[1]).subtract(moved[3]);
                } else {
                    kept.add(row);
                }
            }
            // A group without an opening row emits only its kept rows; the sums of its earlier
            // rows are not written anywhere.
            if (opening != null) {
                BigDecimal openingQty = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(opening, rowMeta,
                        "periodinqtybak");
                BigDecimal openingAmount = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(opening, rowMeta,
                        "periodinamountbak");
                StockDetailDailyReportUtils.setRowValue(opening, rowMeta, "periodinqtybak", openingQty.add(qty));
                StockDetailDailyReportUtils.setRowValue(opening, rowMeta, "periodinamountbak", openingAmount.add(amount));
                // The opening row is collected first, so it leads its group; the kept rows follow
                // in sorted order.
                collector.collect(opening);
            }
            for (RowX row : kept) {
                collector.collect(row);
            }
        }

        @Override
        public RowMeta getResultRowMeta() {
            // Rows are only changed in place, so the result has the input's columns.
            return rowMeta;
        }
    }
}
