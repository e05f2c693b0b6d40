/*
 * Copies each row of a group forward into every later period of the supplied list, so a balance
 * read in one period also appears in each following listed period. The input rows themselves are
 * not emitted. Fields are found by name through the RowMeta given at construction, which is also
 * the output schema.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.function;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class BeginConDataReduceFuction extends GroupReduceFunction{

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;
    /**
     * Target periods encoded as year * 100 + month, as the year and month split below assumes;
     * each entry strictly greater than a row's periodnumber gets one copy of that row.
     */
    private List<Integer> periodNumberList;
    
    public BeginConDataReduceFuction(RowMeta rowMeta, List<Integer> periodNumberList) {
        this.rowMeta = rowMeta;
        this.periodNumberList = periodNumberList;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator = iterable.iterator();
        int periodnumberIndex = this.rowMeta.getFieldIndex("periodnumber");
        int yearIndex = this.rowMeta.getFieldIndex("year");
        int monthIndex = this.rowMeta.getFieldIndex("month");
        
        String[] fieldNames = this.rowMeta.getFieldNames();
        while (iterator.hasNext()) {
            RowX row = iterator.next();
            int rowPeriodNumber = row.getInteger(periodnumberIndex);
            // 将该行复制到其后的每个期间
            for (Integer periodNumber : periodNumberList) {
                // The comparison is strict. A row at 202401 with list [202401, 202402, 202403]
                // yields copies for 202402 and 202403 only, with year 2024 and months 2 and 3.
                if(rowPeriodNumber < periodNumber.intValue()) {
                    RowX newRow = new RowX(rowMeta.getFieldCount());
                    for (String fieldName : fieldNames) {
                        if("periodnumber".equals(fieldName)) {
                            newRow.set(periodnumberIndex, periodNumber);
                        }
                        else if("month".equals(fieldName)) {
                            newRow.set(monthIndex, periodNumber.intValue() % 100);
                        }
                        else if("year".equals(fieldName)) {
                            newRow.set(yearIndex, periodNumber.intValue() / 100);
                        }
                        else {
                            newRow.set(rowMeta.getFieldIndex(fieldName), row.get(rowMeta.getFieldIndex(fieldName)));
                        }
                    }
                    collector.collect(newRow);
                }
            }
        }
        
    }

}
