/*
 * Group reducer that turns closing balance rows into opening balance rows for a fixed period. For
 * each row it copies the period-end quantity and actual cost into the period-begin fields. It then
 * stamps the year, month and period from the constructor value and tags the row as a balance row.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

public class CalBalanceReduceFunc extends GroupReduceFunction {

    private RowMeta rowMeta;
    /**
     * Encoded as year times 100 plus month, so 202407 splits into year 2024 and month 7 below.
     */
    private Integer period;

    public CalBalanceReduceFunc(RowMeta rowMeta, Integer period) {
        this.rowMeta = rowMeta;
        this.period = period;
    }

    @Override
    public void reduce(Iterable<RowX> it, Collector collector) {

        Iterator<RowX> inIt = it.iterator();
        while (inIt.hasNext()){
            RowX row = inIt.next();
            // Both end values are read before any field is written, so the begin fields get the
            // row's original closing figures.
            BigDecimal periodendactualcost = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta,"periodendactualcost");
            BigDecimal periodendqty = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta,"periodendqty");
            //期末值作为期初显示
            StockDetailUtils.setRowValue(row,rowMeta,"periodbeginqty", periodendqty);
            // For example, a row ending with quantity 30 and cost 900 will show 30 and 900 as its
            // opening quantity and cost.
            StockDetailUtils.setRowValue(row,rowMeta,"periodbeginactualcost", periodendactualcost);
            //修改row的年、月和账期
            StockDetailUtils.setRowValue(row,rowMeta,"year", (period / 100));
            // yearshow is the text form of the same year, e.g. "2024".
            StockDetailUtils.setRowValue(row,rowMeta,"yearshow", String.valueOf(period / 100));
            StockDetailUtils.setRowValue(row,rowMeta,"month", (period % 100));
            StockDetailUtils.setRowValue(row,rowMeta,"period",  (period % 100));
            // The "balance" tag keeps these rows out of the initbalance branch in
            // CombineTotalReduceFunc, so they are emitted rather than summed into the year total.
            StockDetailUtils.setRowValue(row,rowMeta,"bizentityobject", "balance");

            collector.collect(row);
        }
    }


    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

}
