/*
 * Group reducer that passes every balance row through unchanged except for its date and tag
 * fields. It stamps each row with one fixed accounting period and marks it as a balance row.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

public class CalBalReduceFunc extends GroupReduceFunction {

    private RowMeta rowMeta;
    /**
     * Period encoded as year times 100 plus month, e.g. 202403 gives year 2024 and month 3 through
     * the divide and remainder below.
     */
    private Integer period;

    public CalBalReduceFunc(RowMeta rowMeta, Integer period) {
        this.rowMeta = rowMeta;
        this.period = period;
    }

    @Override
    public void reduce(Iterable<RowX> it, Collector collector) {

        Iterator<RowX> inIt = it.iterator();
        while (inIt.hasNext()){
            RowX row = inIt.next();
            //修改row的年、月和账期
            StockDetailUtils.setRowValue(row,rowMeta,"year", (period / 100));
            // yearshow holds the year as text, e.g. "2024", beside the numeric year field.
            StockDetailUtils.setRowValue(row,rowMeta,"yearshow", String.valueOf(period / 100));
            StockDetailUtils.setRowValue(row,rowMeta,"month", (period % 100));
            StockDetailUtils.setRowValue(row,rowMeta,"period",  (period % 100));
            // Rows tagged "balance" are not "initbalance", so CombineTotalReduceFunc passes them
            // on to the output instead of absorbing them into the year total.
            StockDetailUtils.setRowValue(row,rowMeta,"bizentityobject", "balance");

            collector.collect(row);
        }
    }


    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

}
