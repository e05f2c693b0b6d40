/*
 * Filters whole groups. The eight begin, in, out and end quantity and amount columns are summed
 * over the group, with nulls read as zero. The group is dropped only if all eight sums are zero;
 * otherwise every row is passed on unchanged as an array copy. Because the test uses sums, rows
 * with non-zero values can still be dropped when they cancel out, for example two rows whose only
 * values are end amounts 10 and -10. Rows are buffered because the decision is known only after
 * the group has been read to the end.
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

/**
 * 期初、本期入库、本期出库、期末的数量和金额都为0的不显示
 *
 */
public class PeriodCostsubelementAllZeroReFunction extends ReduceGroupFunctionWithCollector{

	private static final long serialVersionUID = 1L;

	/**
	 * Gives the field positions looked up by name in reduce and is returned unchanged as the
	 * output schema, so the collected arrays keep the input column order.
	 */
	private RowMeta rowMeta;

    public PeriodCostsubelementAllZeroReFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }
    
    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterator<Row> iterable, Collector collector) {
        int periodbeginqtyIndex = rowMeta.getFieldIndex("periodbeginqty");
        int periodbeginamountIndex = rowMeta.getFieldIndex("periodbeginamount");
        int periodinqtyIndex = rowMeta.getFieldIndex("periodinqty");
        int periodinamountIndex = rowMeta.getFieldIndex("periodinamount");
        int periodoutqtyIndex = rowMeta.getFieldIndex("periodoutqty");
        int periodoutamountIndex = rowMeta.getFieldIndex("periodoutamount");
        int periodendqtyIndex = rowMeta.getFieldIndex("periodendqty");
        int periodendamountIndex = rowMeta.getFieldIndex("periodendamount");
        
        BigDecimal totalPeriodbeginqty = BigDecimal.ZERO;
        BigDecimal totalPeriodinqty = BigDecimal.ZERO;
        BigDecimal totalPeriodoutqty = BigDecimal.ZERO;
        BigDecimal totalPeriodendqty = BigDecimal.ZERO;
        BigDecimal totalPeriodbeginamount = BigDecimal.ZERO;
        BigDecimal totalPeriodinamount = BigDecimal.ZERO;
        BigDecimal totalPeriodoutamount = BigDecimal.ZERO;
        BigDecimal totalPeriodendamount = BigDecimal.ZERO;
        // Holds copies of every row of the group until the totals are complete; a group with no
        // rows leaves it empty and emits nothing.
        List<Object[]> resultRows = new ArrayList<>(16);
        while (iterable.hasNext()) {
            Row row = iterable.next();
            BigDecimal periodbeginqty = row.getBigDecimal(periodbeginqtyIndex);
            if(null == periodbeginqty) {
                periodbeginqty = BigDecimal.ZERO;
            }
            // Each column keeps its own signed running total, so opposite values in different rows
            // offset each other.
            totalPeriodbeginqty = totalPeriodbeginqty.add(periodbeginqty);
            BigDecimal periodbeginamount = row.getBigDecimal(periodbeginamountIndex);
            if(null == periodbeginamount) {
                periodbeginamount = BigDecimal.ZERO;
            }
            totalPeriodbeginamount = totalPeriodbeginamount.add(periodbeginamount);
            BigDecimal periodinqty = row.getBigDecimal(periodinqtyIndex);
            if(null == periodinqty) {
                periodinqty = BigDecimal.ZERO;
            }
            totalPeriodinqty = totalPeriodinqty.add(periodinqty);
            BigDecimal periodinamount = row.getBigDecimal(periodinamountIndex);
            if(null == periodinamount) {
                periodinamount = BigDecimal.ZERO;
            }
            totalPeriodinamount = totalPeriodinamount.add(periodinamount);
            BigDecimal periodoutqty = row.getBigDecimal(periodoutqtyIndex);
            if(null == periodoutqty) {
                periodoutqty = BigDecimal.ZERO;
            }
            totalPeriodoutqty = totalPeriodoutqty.add(periodoutqty);
            BigDecimal periodoutamount = row.getBigDecimal(periodoutamountIndex);
            if(null == periodoutamount) {
                periodoutamount = BigDecimal.ZERO;
            }
            totalPeriodoutamount = totalPeriodoutamount.add(periodoutamount);
            BigDecimal periodendqty = row.getBigDecimal(periodendqtyIndex);
            if(null == periodendqty) {
                periodendqty = BigDecimal.ZERO;
            }
            totalPeriodendqty = totalPeriodendqty.add(periodendqty);
            BigDecimal periodendamount = row.getBigDecimal(periodendamountIndex);
            if(null == periodendamount) {
                periodendamount = BigDecimal.ZERO;
            }
            totalPeriodendamount = totalPeriodendamount.add(periodendamount);
            Object[] copyRowVals = copyRow(row, rowMeta);
            resultRows.add(copyRowVals);
        }
        // compareTo is used rather than equals so that zero with any scale, such as 0.00, counts
        // as zero. The test is the same for every row, so the group is kept or dropped as a whole.
        for (Object[] row : resultRows) {
            if(!(totalPeriodbeginqty.compareTo(BigDecimal.ZERO) == 0 && totalPeriodinqty.compareTo(BigDecimal.ZERO) == 0 
                    && totalPeriodoutqty.compareTo(BigDecimal.ZERO) == 0 && totalPeriodendqty.compareTo(BigDecimal.ZERO) == 0
                    && totalPeriodbeginamount.compareTo(BigDecimal.ZERO) == 0 
                    && totalPeriodinamount.compareTo(BigDecimal.ZERO) == 0 
                    && totalPeriodoutamount.compareTo(BigDecimal.ZERO) == 0
                    &&  totalPeriodendamount.compareTo(BigDecimal.ZERO) == 0)) {
                collector.collect(row);
            }
        }
        
    }
    
    /**
     * 拷贝行数据
     */
    private Object[] copyRow(Row row, RowMeta rowMeta){
        // Copies each field value by index into a new array as wide as the schema. The array holds
        // the same value objects as the row, and it is what gets buffered and collected.
        Object[] currRowVals = new Object[rowMeta.getFieldCount()];
        for (int index = 0; index < rowMeta.getFieldCount(); index++) {
            currRowVals[index] = row.get(index);
        }
        return currRowVals;
    }

}
