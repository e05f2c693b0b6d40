package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.Row;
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
 * Writes the running balance into each row of a group and adds the group's subtotal row. In the
 * report's order, the opening row ("period") starts the balance with its opening quantity and
 * cost; each bill row adds its receipt and takes off its issue, as the stock detail report counts
 * them (quantity in {@code periodinqtybak}, amount in {@code periodinamountbak}, or
 * {@code periodinamount} for standard cost differences). The subtotal row ("period_all", named by
 * the given caption) holds the receipts and issues of the bill rows and the closing balance. The
 * opening row gets line type 1, the subtotal row line type 2.
 */
public class PeriodEndTransform implements IDataXTransform {

    private static final String OPENING = "period";
    private static final String SUBTOTAL = "period_all";
    /**
     * These fields are copied onto the subtotal from the group's first row in order. Every other
     * subtotal field stays null unless set below.
     */
    private static final String[] KEEP_ON_SUBTOTAL = {"calorg", "costaccount", "material", "baseunit", "currency",
        "materialgroup", "materialmodelnum", "year", "yearshow", "month", "period"};

    private final String[] order;
    private final String[] group;
    private final String subtotalName;

    /**
     * @param order the report's row order within a group
     * @param group the fields of a group, e.g. calorg, cost account and material
     * @param subtotalName the bill type name the subtotal row shows
     */
    public PeriodEndTransform(StockDetailDailyRptParam param, String[] order, String[] group, String subtotalName,
            ReportDataCtx ctx) {
        this.order = order;
        this.group = group;
        this.subtotalName = subtotalName;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The subtotal row is built on the same meta as the incoming rows, so both kinds share one
        // layout.
        return srcData.groupBy(group).reduceGroup(new RunningBalanceFunc(srcData.getRowMeta(), order, subtotalName));
    }

    /**
     * The stock a row moves: {receipt quantity, receipt amount, issue quantity, issue amount}.
     */
    static BigDecimal[] movement(RowX row, RowMeta rowMeta) {
        // bizentityobject must be a String or null, since another type fails the cast.
        String object = (String) StockDetailDailyReportUtils.getRowValue(row, rowMeta, "bizentityobject");
        String inAmount = "cal_stdcostdiffbill".equals(object) ? "periodinamount" : "periodinamountbak";
        return new BigDecimal[] {
            StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodinqtybak"),
            StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row, rowMeta, inAmount),
            StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodoutqty"),
            StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodoutamount")};
    }

    /** The rows of a group in the given order. */
    static List<RowX> sorted(Iterable<RowX> rows, RowMeta rowMeta, String[] order) {
        // The rows pass through a local data set only to use its orderBy. They are then rebuilt
        // cell by cell in the meta's field order. The whole group is held in memory.
        List<Object[]> values = new ArrayList<>();
        for (RowX row : rows) {
            values.add(row.values());
        }
        List<RowX> result = new ArrayList<>(values.size());
        for (Row row : Algo.create(PeriodEndTransform.class.getName()).createDataSet(values, rowMeta).orderBy(order)) {
            Object[] cells = new Object[rowMeta.getFieldCount()];
            for (int i = 0; i < cells.length; i++) {
                cells[i] = row.get(rowMeta.getFieldName(i));
            }
            result.add(new RowX(cells));
        }
        return result;
    }

    private static class RunningBalanceFunc extends GroupReduceFunction {

        private static final long serialVersionUID = 1L;

        private final RowMeta rowMeta;
        private final String[] order;
        private final String subtotalName;

        RunningBalanceFunc(RowMeta rowMeta, String[] order, String subtotalName) {
            this.rowMeta = rowMeta;
            this.order = order;
            this.subtotalName = subtotalName;
        }

        @Override
        public void reduce(Iterable<RowX> iterable, Collector collector) {
            List<RowX> rows = sorted(iterable, rowMeta, order);
            // The sums skip the opening row. The subtotal shows only the bill rows' movements,
            // while its closing includes the opening.
            BigDecimal[] sums = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
            BigDecimal qty = BigDecimal.ZERO;
            BigDecimal amount = BigDecimal.ZERO;
            // Each row's closing is the previous closing plus its receipt minus its issue, the
            // opening row counted through the same columns. E.g. opening 100, then in 20, then out
            // 30 give 100, 120 and 90; the subtotal shows in 20, out 30 and closing 90.
            for (RowX row : rows) {
                BigDecimal[] moved = movement(row, rowMeta);
                qty = qty.add(moved[0]).subtract(moved[2]);
                amount = amount.add(moved[1]).subtract(moved[3]);
                StockDetailDailyReportUtils.setRowValue(row, rowMeta, "periodendqty", qty);
                StockDetailDailyReportUtils.setRowValue(row, rowMeta, "periodendamount", amount);
                // Only the opening row's line type is set here; bill rows keep theirs.
                if (OPENING.equals(StockDetailDailyReportUtils.getRowValue(row, rowMeta, "bizentityobject"))) {
                    StockDetailDailyReportUtils.setRowValue(row, rowMeta, "linetype", "1");
                } else {
                    for (int i = 0; i < sums.length; i++) {
                        sums[i] = sums[i].add(moved[i]);
                    }
                }
                // Each row is collected as it is reached, and the subtotal after all of them.
                collector.collect(row);
            }
            // An empty group gets no subtotal, which also keeps rows.get(0) below in range.
            if (rows.isEmpty()) {
                return;
            }
            RowX subtotal = new RowX(rowMeta.getFieldCount());
            for (String field : KEEP_ON_SUBTOTAL) {
                StockDetailDailyReportUtils.setRowValue(subtotal, rowMeta, field,
                        StockDetailDailyReportUtils.getRowValue(rows.get(0), rowMeta, field));
            }
            StockDetailDailyReportUtils.setRowValue(subtotal, rowMeta, "periodinqty", sums[0]);
            StockDetailDailyReportUtils.setRowValue(subtotal, rowMeta, "periodinamount", sums[1]);
            StockDetailDailyReportUtils.setRowValue(subtotal, rowMeta, "periodoutqty", sums[2]);
            StockDetailDailyReportUtils.setRowValue(subtotal, rowMeta, "periodoutamount", sums[3]);
            StockDetailDailyReportUtils.setRowValue(subtotal, rowMeta, "periodendqty", qty);
            StockDetailDailyReportUtils.setRowValue(subtotal, rowMeta, "periodendamount", amount);
            StockDetailDailyReportUtils.setRowValue(subtotal, rowMeta, "bizentityobject", SUBTOTAL);
            StockDetailDailyReportUtils.setRowValue(subtotal, rowMeta, "billtypename", subtotalName);
            StockDetailDailyReportUtils.setRowValue(subtotal, rowMeta, "priorityorder_first", "2");
            StockDetailDailyReportUtils.setRowValue(subtotal, rowMeta, "priorityorder", "1");
            StockDetailDailyReportUtils.setRowValue(subtotal, rowMeta, "linetype", "2");
            collector.collect(subtotal);
        }

        @Override
        public RowMeta getResultRowMeta() {
            return rowMeta;
        }
    }
}
