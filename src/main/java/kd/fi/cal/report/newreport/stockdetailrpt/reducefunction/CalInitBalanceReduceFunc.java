/*
 * Group reducer that fills display and cost fields on each initial-balance row. It copies period
 * into month and year into yearshow. It adds each cost to its difference to get the year-to-date
 * in and out actual costs. Finally it tags the row "initbalance", so that CombineTotalReduceFunc
 * sums these figures into its year total row.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

public class CalInitBalanceReduceFunc extends GroupReduceFunction {

    private RowMeta rowMeta;

    public CalInitBalanceReduceFunc(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> it, Collector collector) {

        Iterator<RowX> inIt = it.iterator();
        while (inIt.hasNext()){
            RowX row = inIt.next();
            //填充月和年
            Integer month = StockDetailUtils.getRowValue(row, rowMeta, "period") == null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(row, rowMeta, "period").toString());
            // A null period gives month 0 rather than failing; a non-numeric period would throw
            // from parseInt.
            StockDetailUtils.setRowValue(row,rowMeta,"month", month);
            // A null year leaves yearshow as an empty string.
            String yearshow = StockDetailUtils.getRowValue(row, rowMeta, "year") == null ? "" : StockDetailUtils.getRowValue(row, rowMeta, "year").toString();
            StockDetailUtils.setRowValue(row,rowMeta,"yearshow", yearshow);
            //填充入库实际成本
            BigDecimal yearincost = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta,"yearincost");
            // Actual inbound cost is cost plus its difference, e.g. yearincost 100 and
            // yearincostdiff 5 give yearinactualcost 105.
            BigDecimal yearincostdiff =  StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta,"yearincostdiff");
            StockDetailUtils.setRowValue(row,rowMeta,"yearinactualcost", yearincost.add(yearincostdiff));
            //填充出库实际成本
            BigDecimal yearissuecost = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta,"yearissuecost");
            // Same rule for outbound cost, e.g. 80 plus -2 gives yearissueactualcost 78.
            BigDecimal yearissuecostdiff =  StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta,"yearissuecostdiff");
            StockDetailUtils.setRowValue(row,rowMeta,"yearissueactualcost", yearissuecost.add(yearissuecostdiff));
            // CombineTotalReduceFunc adds rows with this tag into the year total and does not emit
            // them itself.
            StockDetailUtils.setRowValue(row,rowMeta,"bizentityobject", "initbalance");

            collector.collect(row);
        }
    }


    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

}
