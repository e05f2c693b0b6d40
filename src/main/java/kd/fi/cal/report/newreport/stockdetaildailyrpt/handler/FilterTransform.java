package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyReportUtils;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;

/**
 * Drops the groups the user does not want to see.
 * <ul>
 * <li>By group: the show conditions of the stock detail report on the subtotal row's closing
 * quantity and amount (A zero, B not zero, C above zero, D below zero; none shows all), and with
 * "no zero receipts and issues" the groups whose subtotal moved nothing.</li>
 * <li>By bill group (group plus period): when bills are filtered (bill numbers, bill types,
 * receive/send types or special bills), the groups without a bill row, which would show only
 * their opening balance.</li>
 * </ul>
 */
public class FilterTransform implements IDataXTransform {

    private final StockDetailDailyRptParam param;
    private final String[] group;
    private final String[] billGroup;

    public FilterTransform(StockDetailDailyRptParam param, String[] group, String[] billGroup, ReportDataCtx ctx) {
        this.param = param;
        this.group = group;
        this.billGroup = billGroup;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        RowMeta rowMeta = srcData.getRowMeta();
        // The subtotal check runs first. A group dropped for its subtotal is gone before the bill
        // check. Neither check adds fields, so both use the incoming meta.
        srcData = srcData.groupBy(group).reduceGroup(new GroupFilterFunc(rowMeta, param, false));
        // Bill numbers count only when not blank after trimming. Any non-null bill type collection
        // counts, even an empty one.
        boolean billFiltered = !StringUtils.isEmpty(param.getBillno().trim()) || param.getBilltypes() != null
                || !param.getRecSedTypes().isEmpty() || !param.getSedSpBills().isEmpty()
                || !param.getRecSpBills().isEmpty();
        if (billFiltered) {
            // The bill check groups by the finer bill group. Within one group, a period with only
            // opening and subtotal rows is dropped while its other periods stay.
            srcData = srcData.groupBy(billGroup).reduceGroup(new GroupFilterFunc(rowMeta, param, true));
        }
        return srcData;
    }

    /** Passes a whole group or nothing: by its bill rows, or else by its subtotal row. */
    private static class GroupFilterFunc extends GroupReduceFunction {

        private static final long serialVersionUID = 1L;

        private final RowMeta rowMeta;
        private final String qtyCondition;
        private final String amountCondition;
        private final boolean noZeroInOut;
        private final boolean byBills;

        GroupFilterFunc(RowMeta rowMeta, StockDetailDailyRptParam param, boolean byBills) {
            this.rowMeta = rowMeta;
            this.qtyCondition = param.getQtyShowCondition();
            this.amountCondition = param.getAmountShowCondition();
            this.noZeroInOut = param.isNoshowzeroinout();
            this.byBills = byBills;
        }

        @Override
        public void reduce(Iterable<RowX> iterable, Collector collector) {
            // By bills, a group starts hidden and any one bill row shows it. By subtotal, it
            // starts shown and only its subtotal row can hide it, so a group without a subtotal
            // row always passes.
            boolean show = !byBills;
            // The whole group is held, since the decision is known only after its last row.
            List<RowX> rows = new ArrayList<>();
            for (RowX row : iterable) {
                rows.add(row);
                Object object = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "bizentityobject");
                if (byBills) {
                    // Any row that is neither opening nor subtotal counts as a bill, null
                    // bizentityobject included.
                    show |= !"period".equals(object) && !"period_all".equals(object);
                } else if ("period_all".equals(object)) {
                    // With several subtotal rows, the last one read decides. With "no zero
                    // receipts and issues" set, any one non-zero receipt or issue value shows the
                    // group.
                    show = shows(qtyCondition, value(row, "periodendqty"))
                            && shows(amountCondition, value(row, "periodendamount"))
                            && (!noZeroInOut || value(row, "periodinqty").signum() != 0
                                || value(row, "periodinamount").signum() != 0 || value(row, "periodoutqty").signum() != 0
                                || value(row, "periodoutamount").signum() != 0);
                }
            }
            if (show) {
                for (RowX row : rows) {
                    collector.collect(row);
                }
            }
        }

        private BigDecimal value(RowX row, String field) {
            return StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row, rowMeta, field);
        }

        /**
         * An empty or null condition shows everything, and an unknown code hides everything. E.g.
         * C with -3 hides and D with -3 shows.
         */
        private static boolean shows(String condition, BigDecimal value) {
            if (StringUtils.isEmpty(condition)) {
                return true;
            }
            switch (condition) {
                case "A":
                    return value.signum() == 0;
                case "B":
                    return value.signum() != 0;
                case "C":
                    return value.signum() > 0;
                case "D":
                    return value.signum() < 0;
                default:
                    return false;
            }
        }

        @Override
        public RowMeta getResultRowMeta() {
            return rowMeta;
        }
    }
}
