/*
 * Expands balance rows across the listed periods. Each row gets a periodnumber computed as year *
 * 100 + month. Then, for each listed period, the row is emitted as is when the period equals its
 * own, or replaced by a carried-forward copy when the period lies strictly between its own period
 * and its endperiod. A copy's opening quantity and amount take the row's closing values and its in
 * and out movements are zeroed, so it shows an unchanged balance. Listed periods outside both
 * cases produce nothing for that row.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.function;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class ChangeBalDataDataGroupReduceFunction extends GroupReduceFunction{

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;
    private List<Integer> periodNumberList;
    
    public ChangeBalDataDataGroupReduceFunction(RowMeta rowMeta, List<Integer> periodNumberList) {
        this.rowMeta = rowMeta;
        this.periodNumberList = periodNumberList;
    }
    
    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        int yearIndex = this.rowMeta.getFieldIndex("year");
        int monthIndex = this.rowMeta.getFieldIndex("month");
        int periodIndex = this.rowMeta.getFieldIndex("period");
        int periodbeginqtyIndex = this.rowMeta.getFieldIndex("periodbeginqty");
        int periodbeginamountIndex = this.rowMeta.getFieldIndex("periodbeginamount");
        int periodinqtyIndex = this.rowMeta.getFieldIndex("periodinqty");
        int periodinamountIndex = this.rowMeta.getFieldIndex("periodinamount");
        int periodoutqtyIndex = this.rowMeta.getFieldIndex("periodoutqty");
        int periodoutamountIndex = this.rowMeta.getFieldIndex("periodoutamount");
        int periodendqtyIndex = this.rowMeta.getFieldIndex("periodendqty");
        int periodendamountIndex = this.rowMeta.getFieldIndex("periodendamount");
        int periodnumberIndex = this.rowMeta.getFieldIndex("periodnumber");
        int endperiodIndex = this.rowMeta.getFieldIndex("endperiod");
        
        String[] fieldNames = rowMeta.getFieldNames();
        Iterator<RowX> iterator = iterable.iterator();
        while(iterator.hasNext()) {
            RowX row = iterator.next();
            int year = row.getInteger(yearIndex);
            int month = row.getInteger(monthIndex);
            int rowPeriodNumber = year * 100 + month;
            // Written onto the input row itself, so the row collected unchanged below carries the
            // computed periodnumber.
            row.set(periodnumberIndex, rowPeriodNumber);
            int endperiod = row.getInteger(endperiodIndex);
            for (Integer periodNumber : periodNumberList) {
                // Both bounds are exclusive. A row for 202401 with endperiod 202404 and list
                // [202401, ..., 202405] yields itself for 202401 and copies for 202402 and 202403,
                // but nothing for 202404 or 202405.
                if(rowPeriodNumber < periodNumber.intValue() && endperiod > periodNumber.intValue()) {
                    RowX newRow = new RowX(rowMeta.getFieldCount());
                    for (String fieldName : fieldNames) {
                        if("month".equals(fieldName)) {
                            newRow.set(monthIndex, periodNumber.intValue() % 100);
                        }
                        else if("year".equals(fieldName)) {
                            newRow.set(yearIndex, periodNumber.intValue() / 100);
                        }
                        else if("period".equals(fieldName)) {
                            // period receives the month part as well, so on the copy it matches
                            // month.
                            newRow.set(periodIndex, periodNumber.intValue() % 100);
                        }
                        else if("periodnumber".equals(fieldName)) {
                            newRow.set(periodnumberIndex, periodNumber);
                        }
                        else {
                            newRow.set(rowMeta.getFieldIndex(fieldName), row.get(rowMeta.getFieldIndex(fieldName)));
                        }
                    }
                    // The closing fields were already copied unchanged by the loop above, so on
                    // each copy the opening values equal the closing ones, which agrees with the
                    // zeroed movements.
                    BigDecimal periodendqty = row.getBigDecimal(periodendqtyIndex);
                    BigDecimal periodendamount = row.getBigDecimal(periodendamountIndex);
                    newRow.set(periodbeginqtyIndex, periodendqty);
                    newRow.set(periodbeginamountIndex, periodendamount);
                    // 期初的期间内，本期入库金额本期入库总数，本期出库成本，本期出库数量都清0
                    newRow.set(periodinqtyIndex, BigDecimal.ZERO);
                    newRow.set(periodinamountIndex, BigDecimal.ZERO);
                    newRow.set(periodoutqtyIndex, BigDecimal.ZERO);
                    newRow.set(periodoutamountIndex, BigDecimal.ZERO);
                    collector.collect(newRow);
                }
                else {
                    // The original row is emitted only when its own period is listed. A period
                    // listed twice emits it twice, and a row whose period is missing from the list
                    // appears only through its copies.
                    if(rowPeriodNumber == periodNumber.intValue()) {
                        collector.collect(row);
                    }
                }
            }
        }
        
    }

}
