/*
 * Keeps or drops a whole group by the sign of its periodendamount total, summed over the group
 * with null read as zero, according to a condition code: "A" keeps groups totalling zero, "B"
 * non-zero, "C" positive and "D" negative. Rows are buffered as array copies until the total is
 * known, then every row of a kept group is emitted.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.util.StringUtils;

/**
 * 期末结存金额：为0、不为0、>0、<0，将过滤数据
 *
 */
public class PeriodCostsubelementAmountReFunction extends ReduceGroupFunctionWithCollector{

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;
    /**
     * Condition code. Null, empty or any value other than A, B, C or D matches no branch, so then
     * nothing is emitted at all.
     */
    private String amountShowCondition;

    public PeriodCostsubelementAmountReFunction(RowMeta rowMeta, String amountShowCondition) {
        this.rowMeta = rowMeta;
        this.amountShowCondition = amountShowCondition;
    }
    
    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterator<Row> iterable, Collector collector) {
        int periodendamountIndex = rowMeta.getFieldIndex("periodendamount");
        BigDecimal totalPeriodendamount = BigDecimal.ZERO;
        List<Object[]> resultRows = new ArrayList<>(16);
        while (iterable.hasNext()) {
            Row row = iterable.next();
            BigDecimal periodendamount = row.getBigDecimal(periodendamountIndex);
            if(null == periodendamount) {
                periodendamount = BigDecimal.ZERO;
            }
            totalPeriodendamount = totalPeriodendamount.add(periodendamount);
            Object[] copyRowVals = copyRow(row, rowMeta);
            resultRows.add(copyRowVals);
        }
        // For end amounts 30 and -10 the total is 20, so both rows are kept under B and C and both
        // are dropped under A and D; compareTo treats 0.00 as zero.
        for (Object[] row : resultRows) {
            if(StringUtils.isNotEmpty(amountShowCondition)) {
                if("A".equals(amountShowCondition)
                        && totalPeriodendamount.compareTo(BigDecimal.ZERO) == 0) {
                    collector.collect(row);
                }
                else if("B".equals(amountShowCondition)
                        && totalPeriodendamount.compareTo(BigDecimal.ZERO) != 0) {
                    collector.collect(row);
                }
                else if("C".equals(amountShowCondition)
                        && totalPeriodendamount.compareTo(BigDecimal.ZERO) > 0) {
                    collector.collect(row);
                }
                else if("D".equals(amountShowCondition)
                        && totalPeriodendamount.compareTo(BigDecimal.ZERO) < 0) {
                    collector.collect(row);
                }
            }
        }
        
    }

    /**
     * 拷贝行数据
     */
    private Object[] copyRow(Row row, RowMeta rowMeta){
        // Copies field values by index into a new array of the schema's width; the values
        // themselves are shared with the row.
        Object[] currRowVals = new Object[rowMeta.getFieldCount()];
        for (int index = 0; index < rowMeta.getFieldCount(); index++) {
            currRowVals[index] = row.get(index);
        }
        return currRowVals;
    }
}
