/*
 * Counts each quantity column once per group. The maximum of each of the four quantity columns
 * over the group, with null read as zero, is placed on the first row, and every other row's
 * quantities are set to zero; amounts and all other fields stay per row. The input rows are
 * modified in place and all of them are emitted in arrival order. For begin quantities 5, 5 and 3
 * the output carries 5, 0 and 0.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 组内各数量取最大值放到第一行，其余行的数量清0
 *
 */
public class ChangeCostelementGroupReduceFunction extends GroupReduceFunction{

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;
    
    public ChangeCostelementGroupReduceFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }
    
    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        int periodbeginqtyIndex = rowMeta.getFieldIndex("periodbeginqty");
        int periodinqtyIndex = rowMeta.getFieldIndex("periodinqty");
        int periodoutqtyIndex = rowMeta.getFieldIndex("periodoutqty");
        int periodendqtyIndex = rowMeta.getFieldIndex("periodendqty");
        
        Iterator<RowX> iterator = iterable.iterator();
        // The sets only gather values for Collections.max, which compares with compareTo, so
        // dropping duplicates or keeping 2.0 and 2.00 as separate entries does not change the
        // maximum.
        Set<BigDecimal> periodbeginqtySet = new HashSet<>(16);
        Set<BigDecimal> periodinqtySet = new HashSet<>(16);
        Set<BigDecimal> periodoutqtySet = new HashSet<>(16);
        Set<BigDecimal> periodendqtySet = new HashSet<>(16);
        List<RowX> resultRowxS = new ArrayList<>(16);
        while (iterator.hasNext()) {
            RowX row = iterator.next();
            BigDecimal periodbeginqty = row.getBigDecimal(periodbeginqtyIndex);
            // Null is replaced by zero so that Collections.max never has to compare a null.
            if(periodbeginqty == null) {
                periodbeginqty = BigDecimal.ZERO;
            }
            periodbeginqtySet.add(periodbeginqty);
            BigDecimal periodinqty = row.getBigDecimal(periodinqtyIndex);
            if(periodinqty == null) {
                periodinqty = BigDecimal.ZERO;
            }
            periodinqtySet.add(periodinqty);
            BigDecimal periodoutqty = row.getBigDecimal(periodoutqtyIndex);
            if(periodoutqty == null) {
                periodoutqty = BigDecimal.ZERO;
            }
            periodoutqtySet.add(periodoutqty);
            BigDecimal periodendqty = row.getBigDecimal(periodendqtyIndex);
            if(periodendqty == null) {
                periodendqty = BigDecimal.ZERO;
            }
            periodendqtySet.add(periodendqty);
            // Every row is zeroed first, which leaves the first row as the only one that gets a
            // quantity back below.
            row.set(periodbeginqtyIndex, BigDecimal.ZERO);
            row.set(periodinqtyIndex, BigDecimal.ZERO);
            row.set(periodoutqtyIndex, BigDecimal.ZERO);
            row.set(periodendqtyIndex, BigDecimal.ZERO);
            resultRowxS.add(row);
        }
        // Collections.max throws on an empty collection, so an empty group is skipped and emits
        // nothing.
        if(!resultRowxS.isEmpty()) {
            resultRowxS.get(0).set(periodbeginqtyIndex, Collections.max(periodbeginqtySet));
            resultRowxS.get(0).set(periodinqtyIndex, Collections.max(periodinqtySet));
            resultRowxS.get(0).set(periodoutqtyIndex, Collections.max(periodoutqtySet));
            resultRowxS.get(0).set(periodendqtyIndex, Collections.max(periodendqtySet));
            for (RowX row : resultRowxS) {
                collector.collect(row);
            }
        }
    }

}
