/*
 * Drops a whole group when the four in and out quantity and amount columns each sum to zero over
 * the group, with null read as zero, so a group that has balances but no movement is dropped.
 * Otherwise every row is emitted as an array copy. Begin and end columns play no part in the test.
 * The rows are buffered because the decision needs the totals of the whole group.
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
 * 本期入库数量、本期入库金额、本期出库数量、本期出库金额都为0时不显示
 *
 */
public class PeriodCostsubelementNoInOutReFunction extends ReduceGroupFunctionWithCollector{

	private static final long serialVersionUID = 1L;

	private RowMeta rowMeta;

    public PeriodCostsubelementNoInOutReFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }
    
    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterator<Row> iterable, Collector collector) {
        int periodinqtyIndex = rowMeta.getFieldIndex("periodinqty");
        int periodinamountIndex = rowMeta.getFieldIndex("periodinamount");
        int periodoutqtyIndex = rowMeta.getFieldIndex("periodoutqty");
        int periodoutamountIndex = rowMeta.getFieldIndex("periodoutamount");

        BigDecimal totalPeriodinqty = BigDecimal.ZERO;
        BigDecimal totalPeriodoutqty = BigDecimal.ZERO;
        BigDecimal totalPeriodinamount = BigDecimal.ZERO;
        BigDecimal totalPeriodoutamount = BigDecimal.ZERO;
        // Copies of every row, held until the totals are known; an empty group leaves this empty
        // and emits nothing.
        List<Object[]> resultRows = new ArrayList<>(16);
        while (iterable.hasNext()) {
            Row row = iterable.next();
            BigDecimal periodinqty = row.getBigDecimal(periodinqtyIndex);
            if(null == periodinqty) {
                periodinqty = BigDecimal.ZERO;
            }
            // Totals are signed sums. In quantities 3 and -3, with every other column zero, cancel
            // out and drop the group, while a single in amount of 0.01 keeps every row.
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
            Object[] copyRowVals = copyRow(row, rowMeta);
            resultRows.add(copyRowVals);
        }
        // compareTo makes zero of any scale count as zero. The condition does not depend on the
        // row, so all rows share the same outcome.
        for (Object[] row : resultRows) {
            if(!(totalPeriodinqty.compareTo(BigDecimal.ZERO) == 0 && totalPeriodinamount.compareTo(BigDecimal.ZERO) == 0
                    && totalPeriodoutqty.compareTo(BigDecimal.ZERO) == 0 && totalPeriodoutamount.compareTo(BigDecimal.ZERO) == 0)) {
                collector.collect(row);
            }
        }
        
    }
    
    /**
     * 拷贝行数据
     */
    private Object[] copyRow(Row row, RowMeta rowMeta){
        // Copies field values by index into a new array of the schema's width; the value objects
        // are shared with the row.
        Object[] currRowVals = new Object[rowMeta.getFieldCount()];
        for (int index = 0; index < rowMeta.getFieldCount(); index++) {
            currRowVals[index] = row.get(index);
        }
        return currRowVals;
    }

}
