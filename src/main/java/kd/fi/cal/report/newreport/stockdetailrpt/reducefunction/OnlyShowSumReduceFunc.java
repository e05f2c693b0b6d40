/*
 * Filters each group down to the rows whose priorityorder field parses to 1, passing them on
 * unchanged, with the constructor's RowMeta as the result meta.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

public class OnlyShowSumReduceFunc extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public OnlyShowSumReduceFunc(RowMeta rowMeta){
        this.rowMeta = rowMeta;
    }
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator = iterable.iterator();
        while (iterator.hasNext()) {
            RowX row = iterator.next();
            // An empty priorityorder counts as 0 and is dropped; a non-numeric value makes
            // Integer.parseInt throw NumberFormatException. Total rows built by
            // PeriodTotalSumReduceGroupFunc carry 2 and are removed here.
            int priority_order = StringUtils.isEmpty(StockDetailUtils.getStringDefaultOrValue(row,rowMeta,"priorityorder")) ? 0 : Integer.parseInt(StockDetailUtils.getStringDefaultOrValue(row,rowMeta,"priorityorder"));
            // 仅保留 priorityorder 为 1 的行
            if (priority_order == 1){
                collector.collect(row);
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

}
