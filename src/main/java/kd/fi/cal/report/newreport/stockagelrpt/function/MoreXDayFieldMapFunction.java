/*
 * Fills the aging-bucket columns of each stock row. It writes amount as standardamount plus
 * actualamount, then totals the quantity and the two amounts of the numbered range columns
 * (range0, range1, …) and writes each bucket's amount. Whatever part of baseqty, standardamount
 * and actualamount those buckets do not cover goes into the columns named by prefixField. The row
 * meta passed in is returned unchanged as the result meta, so every column written must already
 * exist in the incoming rows.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * more[x]day数据获取
 * 输入字段：baseqty、standardamount、actualamount和intervalDays生成的range0qty、range0standardamount等字段
 *
 */
public class MoreXDayFieldMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;
    /**
     * Layout of both the input and output rows; every field index below is looked up by name on
     * each call.
     */
    private RowMeta rowMeta;
    /**
     * Column-name stem of the catch-all bucket; its qty, standardamount, actualamount and amount
     * columns receive the remainders.
     */
    private String prefixField;
    /**
     * Number of numbered range columns summed, from range0 to range(intervalDays-1); zero skips
     * the loop, so the whole base values go to the prefixField bucket.
     */
    private int intervalDays;

    public MoreXDayFieldMapFunction(RowMeta rowmeta,String prefixField, int intervalDays) {
        this.rowMeta = rowmeta;
        this.prefixField = prefixField;
        this.intervalDays =intervalDays;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public RowX map(RowX row) {
        // 数据
        int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
        BigDecimal baseqty = row.getBigDecimal(baseqtyIndex);
        int standardamountIndex = rowMeta.getFieldIndex("standardamount");
        BigDecimal standardamount = row.getBigDecimal(standardamountIndex);
        int actualamountIndex = rowMeta.getFieldIndex("actualamount");
        BigDecimal actualamount = row.getBigDecimal(actualamountIndex);
        // 处理总金额
        int amountIndex = rowMeta.getFieldIndex("amount");
        // The row total is the sum of the standard and actual parts; no zero default is applied to
        // these two, so both must be non-null here.
        row.set(amountIndex, standardamount.add(actualamount));

        // 处理各区间数据
        BigDecimal totalRangeQty = BigDecimal.ZERO;
        BigDecimal totalRangeStandardamount = BigDecimal.ZERO;
        BigDecimal totalRangeCctualamount = BigDecimal.ZERO;
        // A missing bucket value counts as zero in both the running totals and that bucket's
        // amount, so a sparse row still sums correctly.
        for (int i = 0; i < intervalDays; i++) {
            String prevPrefixField = "range" + i;
            int rangeqtyIndex = rowMeta.getFieldIndex(prevPrefixField+"qty");
            BigDecimal rangeqty = row.getBigDecimal(rangeqtyIndex);
            if (null == rangeqty){
                rangeqty = BigDecimal.ZERO;
            }
            totalRangeQty = totalRangeQty.add(rangeqty);
            int rangestandardamountIndex = rowMeta.getFieldIndex(prevPrefixField+"standardamount");
            BigDecimal rangestandardamount = row.getBigDecimal(rangestandardamountIndex);
            if (null == rangestandardamount){
                rangestandardamount = BigDecimal.ZERO;
            }
            totalRangeStandardamount = totalRangeStandardamount.add(rangestandardamount);
            int rangeactualamountIndex = rowMeta.getFieldIndex(prevPrefixField+"actualamount");
            BigDecimal rangeactualamount = row.getBigDecimal(rangeactualamountIndex);
            if (null == rangeactualamount){
                rangeactualamount = BigDecimal.ZERO;
            }
            totalRangeCctualamount = totalRangeCctualamount.add(rangeactualamount);
            // 设置amount
            int rangeamountIndex = rowMeta.getFieldIndex(prevPrefixField+"amount");
            row.set(rangeamountIndex,rangestandardamount.add(rangeactualamount));
        }

        // 处理大于等于intervalDays的数据
        int rangeqtyLastIndex = rowMeta.getFieldIndex(prefixField+"qty");
        row.set(rangeqtyLastIndex,baseqty.subtract(totalRangeQty));
        int rangestandardamountLastIndex = rowMeta.getFieldIndex(prefixField+"standardamount");
        row.set(rangestandardamountLastIndex,standardamount.subtract(totalRangeStandardamount));
        int rangeactualamountLastIndex = rowMeta.getFieldIndex(prefixField+"actualamount");
        row.set(rangeactualamountLastIndex,actualamount.subtract(totalRangeCctualamount));
        int rangeamountLastIndex = rowMeta.getFieldIndex(prefixField+"amount");
        // The remainders just written are read back, so the catch-all amount matches its own
        // standard and actual parts.
        BigDecimal rangestandardamountLast = row.getBigDecimal(rangestandardamountLastIndex);
        BigDecimal rangeactualamountLast = row.getBigDecimal(rangeactualamountLastIndex);
        row.set(rangeamountLastIndex,rangestandardamountLast.add(rangeactualamountLast));
        return row;
    }
}
