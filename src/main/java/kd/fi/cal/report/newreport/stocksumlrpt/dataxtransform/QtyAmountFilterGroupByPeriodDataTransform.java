/*
 * Each condition that is set runs as its own group-and-reduce pass over the same key columns, in
 * the order closing quantity, closing amount, no receipts and issues, all zero; a group dropped by
 * one pass is never seen by a later one. The keys are every column except the measures, their
 * prices and the cost-element columns, so all sub-element rows of one report row fall into one
 * group.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;
import kd.fi.cal.report.newreport.stocksumlrpt.function.PeriodCostsubelementAllZeroReFunction;
import kd.fi.cal.report.newreport.stocksumlrpt.function.PeriodCostsubelementAmountReFunction;
import kd.fi.cal.report.newreport.stocksumlrpt.function.PeriodCostsubelementNoInOutReFunction;

/**
 * Applies the panel's show conditions, as {@link QtyAmountFilterDataxTransform} does, to the rows
 * that GroupByPeriodDataxTransform made of the whole period range. The rows of one report row (its
 * cost sub-element rows in detail mode, else the row alone) stay or go together, judged by their
 * sums.
 */
public class QtyAmountFilterGroupByPeriodDataTransform implements IDataTransform {

    /**
     * A new list is needed because MEASURES is fixed-size and would reject add; the four price
     * columns join it so rows that differ only in price are not split into separate groups.
     */
    private static final List<String> VALUE_FIELDS = new ArrayList<>(QtyAmountFilterDataxTransform.MEASURES);

    static {
        VALUE_FIELDS.add("periodbeginprice");
        VALUE_FIELDS.add("periodinprice");
        VALUE_FIELDS.add("periodoutprice");
        VALUE_FIELDS.add("periodendprice");
    }

    private StockGatherSumReportParam reportParam;

    /** The rows' own columns tell the report rows apart, so the ctx is not needed. */
    public QtyAmountFilterGroupByPeriodDataTransform(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        // The keys are worked out once from the input meta; the quantity pass returns rows with
        // that same meta.
        String[] keys = QtyAmountFilterDataxTransform.getRowKeys(dataSet.getRowMeta(), VALUE_FIELDS);
        String qtyShowCondition = reportParam.getQtyShowCondition();
        // A null or empty condition skips the pass entirely, so no grouping is done for it.
        if (StringUtils.isNotEmpty(qtyShowCondition)) {
            dataSet = dataSet.groupBy(keys).reduceGroup(new QtyConditionReFunction(dataSet.getRowMeta(), qtyShowCondition));
        }
        String amountShowCondition = reportParam.getAmountShowCondition();
        if (StringUtils.isNotEmpty(amountShowCondition)) {
            dataSet = dataSet.groupBy(keys).reduceGroup(
                    new PeriodCostsubelementAmountReFunction(dataSet.getRowMeta(), amountShowCondition));
        }
        if (reportParam.isNoShowZeroInOut()) {
            dataSet = dataSet.groupBy(keys).reduceGroup(new PeriodCostsubelementNoInOutReFunction(dataSet.getRowMeta()));
        }
        if (reportParam.isShowAllZero()) {
            dataSet = dataSet.groupBy(keys).reduceGroup(new PeriodCostsubelementAllZeroReFunction(dataSet.getRowMeta()));
        }
        return dataSet;
    }

    /** Keeps or drops a group by the condition on the sum of its closing quantities. */
    private static class QtyConditionReFunction extends ReduceGroupFunctionWithCollector {

        private static final long serialVersionUID = 1L;

        private final RowMeta rowMeta;
        private final String qtyShowCondition;

        QtyConditionReFunction(RowMeta rowMeta, String qtyShowCondition) {
            this.rowMeta = rowMeta;
            this.qtyShowCondition = qtyShowCondition;
        }

        @Override
        public RowMeta getResultRowMeta() {
            return rowMeta;
        }

        @Override
        public void reduce(Iterator<Row> rows, Collector collector) {
            // Looked up once per group rather than once per row.
            int qtyIndex = rowMeta.getFieldIndex("periodendqty");
            BigDecimal total = BigDecimal.ZERO;
            List<Object[]> group = new ArrayList<>();
            while (rows.hasNext()) {
                Row row = rows.next();
                BigDecimal qty = row.getBigDecimal(qtyIndex);
                // A null closing quantity counts as zero. Example: sub-element rows with 5, null
                // and -5 sum to 0, so condition A keeps all three and condition C drops all three.
                total = qty == null ? total : total.add(qty);
                // Each row's values are copied out so the whole group can be held until its sum is
                // known.
                Object[] values = new Object[rowMeta.getFieldCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(i);
                }
                group.add(values);
            }
            // A condition other than A, B, C or D matches nothing, so every group is dropped.
            if (QtyAmountFilterDataxTransform.matches(qtyShowCondition, total)) {
                for (Object[] values : group) {
                    collector.collect(values);
                }
            }
        }
    }
}
