package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ShowCostsubelementReduceFunction;

/**
 * Applies the panel's show conditions to the grouped rows of each period: the closing quantity and
 * the closing amount conditions (A = 0, B not 0, C above 0, D below 0), "no rows without receipts
 * and issues" and "no rows that are all zero". In detail mode a row is one cost sub-element, and
 * the conditions judge the sum of the sub-element rows of one report row, which stay or go
 * together. Without total rows, detail mode also hides the sub-element rows without any amount
 * (ShowCostsubelementReduceFunction).
 */
public class QtyAmountFilterDataxTransform implements IDataXTransform {

    /** The measures in the order {@link #keep} reads them. */
    static final List<String> MEASURES = Arrays.asList("periodbeginqty", "periodbeginamount", "periodinqty",
        "periodinamount", "periodoutqty", "periodoutamount", "periodendqty", "periodendamount");
    /**
     * These are left out of the group keys, so the sub-element rows of one report row fall into
     * one group.
     */
    static final List<String> COST_ELEMENT_FIELDS = Arrays.asList("costelement", "costsubelement", "costelementnum",
        "costsubelementnum");

    private StockGatherSumReportParam reportParam;

    /** The rows' own columns tell the report rows apart, so the ctx is not needed. */
    public QtyAmountFilterDataxTransform(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // With no condition set, the first grouped pass is skipped entirely.
        boolean hasCondition = StringUtils.isNotEmpty(reportParam.getQtyShowCondition())
                || StringUtils.isNotEmpty(reportParam.getAmountShowCondition()) || reportParam.isNoShowZeroInOut()
                || reportParam.isShowAllZero();
        // Keys are every column except the measures and the cost elements. Any other column that
        // differs between sub-element rows would split their group.
        String[] keys = getRowKeys(srcData.getRowMeta(), MEASURES);
        if (hasCondition) {
            // Each group is one report row, so every condition judges the group's sums, not single
            // sub-element rows.
            srcData = srcData.groupBy(keys).reduceGroup(new ShowConditionReduceFunction(srcData.getRowMeta(),
                    reportParam.getQtyShowCondition(), reportParam.getAmountShowCondition(),
                    reportParam.isNoShowZeroInOut(), reportParam.isShowAllZero()));
        }
        // With total rows the summary step hides the zero sub-element rows itself, after it has
        // summed them: a quantity kept on such a row still counts there.
        if (reportParam.isShowdetail() && !reportParam.isCostsubelementHasTotal()) {
            // The reduce function returns the input row meta unchanged, so this second pass can be
            // built from srcData's meta.
            srcData = srcData.groupBy(keys).reduceGroup(new ShowCostsubelementReduceFunction(srcData.getRowMeta()));
        }
        return srcData;
    }

    /** The columns of one report row: all but the given value columns and the cost elements. */
    static String[] getRowKeys(RowMeta rowMeta, List<String> valueFields) {
        List<String> keys = new ArrayList<>();
        for (String field : rowMeta.getFieldNames()) {
            if (!valueFields.contains(field) && !COST_ELEMENT_FIELDS.contains(field)) {
                keys.add(field);
            }
        }
        return keys.toArray(new String[0]);
    }

    /**
     * Whether a row with these sums (in the order of {@link #MEASURES}) passes the conditions. An
     * empty condition lets every row pass.
     */
    static boolean keep(BigDecimal[] sums, String qtyShowCondition, String amountShowCondition,
            boolean noShowZeroInOut, boolean showAllZero) {
        // Index 6 is periodendqty and index 7 is periodendamount, by the order of MEASURES.
        // Reordering that list moves these checks.
        if (StringUtils.isNotEmpty(qtyShowCondition) && !matches(qtyShowCondition, sums[6])) {
            return false;
        }
        if (StringUtils.isNotEmpty(amountShowCondition) && !matches(amountShowCondition, sums[7])) {
            return false;
        }
        // Indexes 2 to 5 are the receipt and issue quantities and amounts. The opening and closing
        // are not checked here.
        if (noShowZeroInOut && allZero(sums, 2, 6)) {
            return false;
        }
        // This checks all eight measures, opening through closing.
        return !(showAllZero && allZero(sums, 0, 8));
    }

    /** A = 0, B not 0, C above 0, D below 0; any other condition lets nothing pass. */
    static boolean matches(String condition, BigDecimal value) {
        // signum ignores scale, so 0.00 counts as zero.
        int sign = value.signum();
        switch (condition) {
            case "A":
                return sign == 0;
            case "B":
                return sign != 0;
            case "C":
                return sign > 0;
            case "D":
                return sign < 0;
            default:
                // An unknown code drops every row rather than ignoring the condition.
                return false;
        }
    }

    private static boolean allZero(BigDecimal[] sums, int from, int to) {
        for (int i = from; i < to; i++) {
            // Sums are never null here, because the reduce seeds them with zero.
            if (sums[i].signum() != 0) {
                return false;
            }
        }
        return true;
    }

    /** Keeps or drops the rows of a group together, by the conditions on the group's sums. */
    private static class ShowConditionReduceFunction extends GroupReduceFunction {

        private static final long serialVersionUID = 1L;

        private final RowMeta rowMeta;
        private final String qtyShowCondition;
        private final String amountShowCondition;
        private final boolean noShowZeroInOut;
        private final boolean showAllZero;

        ShowConditionReduceFunction(RowMeta rowMeta, String qtyShowCondition, String amountShowCondition,
                boolean noShowZeroInOut, boolean showAllZero) {
            this.rowMeta = rowMeta;
            this.qtyShowCondition = qtyShowCondition;
            this.amountShowCondition = amountShowCondition;
            this.noShowZeroInOut = noShowZeroInOut;
            this.showAllZero = showAllZero;
        }

        @Override
        public RowMeta getResultRowMeta() {
            return rowMeta;
        }

        @Override
        public void reduce(Iterable<RowX> rows, Collector collector) {
            BigDecimal[] sums = new BigDecimal[MEASURES.size()];
            // Starting at zero makes null values count as zero, so an all-null group sums to zero.
            Arrays.fill(sums, BigDecimal.ZERO);
            // Rows are held until the whole group is summed, because keep decides for all of them
            // at once. Memory grows with group size.
            List<RowX> group = new ArrayList<>();
            for (RowX row : rows) {
                for (int i = 0; i < sums.length; i++) {
                    BigDecimal value = row.getBigDecimal(rowMeta.getFieldIndex(MEASURES.get(i)));
                    if (value != null) {
                        sums[i] = sums[i].add(value);
                    }
                }
                group.add(row);
            }
            if (keep(sums, qtyShowCondition, amountShowCondition, noShowZeroInOut, showAllZero)) {
                for (RowX row : group) {
                    collector.collect(row);
                }
            }
        }
    }
}
