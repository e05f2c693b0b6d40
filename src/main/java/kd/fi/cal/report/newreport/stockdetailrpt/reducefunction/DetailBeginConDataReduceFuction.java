/*
 * Carries each opening-balance row forward into every queried period that is later than its own. A
 * row's year and month combine into a yyyymm number, which is compared with each entry of the
 * report parameter's period list. For each later period, a copy is emitted with year, month,
 * period and yearshow rewritten and all other fields unchanged, and the original row is not
 * emitted.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;

public class DetailBeginConDataReduceFuction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;

    /**
     * Supplies the queried periods as yyyymm integers through getPeriodNumber.
     */
    private StockDetailRptParam reportParam;

    public DetailBeginConDataReduceFuction(RowMeta rowMeta, StockDetailRptParam reportParam) {
        this.rowMeta = rowMeta;
        this.reportParam = reportParam;
    }

    @Override
    public RowMeta getResultRowMeta() {

        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> rowxs = iterable.iterator();
        List<Integer> periodNumberList = reportParam.getPeriodNumber();
        int yearIndex = rowMeta.getFieldIndex("year");
        int monthIndex = rowMeta.getFieldIndex("month");
        int periodIndex = rowMeta.getFieldIndex("period");
        int yearshowIndex = rowMeta.getFieldIndex("yearshow");
        String[] fieldNames = rowMeta.getFieldNames();
        while (rowxs.hasNext()) {
            RowX row = rowxs.next();
            // Year and month must be non-null, since unboxing a null Integer into int throws.
            int year = row.getInteger(yearIndex);
            int month = row.getInteger(monthIndex);
            // Example: year 2023, month 5 gives 202305.
            int rowPeriodNumber = year * 100 + month;

            // 对每个晚于本行期间的查询期间，复制一行并改写其年度和期间
            for (Integer periodNumber : periodNumberList) {
                // With periods [202305, 202306, 202307], a 202305 row yields copies for 202306 and
                // 202307 only; a row at or after every queried period yields nothing.
                if (rowPeriodNumber < periodNumber) {
                    RowX newRow = new RowX(rowMeta.getFieldCount());
                    for (String fieldName : fieldNames) {
                        if ("month".equals(fieldName)) {
                            // Both month and period take periodNumber % 100 (7 for 202307), and
                            // year takes 2023 as an int while yearshow takes "2023" as a string.
                            newRow.set(monthIndex, periodNumber % 100);
                        } else if ("year".equals(fieldName)) {
                            newRow.set(yearIndex, periodNumber / 100);
                        } else if ("yearshow".equals(fieldName)) {
                            newRow.set(yearshowIndex, String.valueOf(periodNumber / 100));
                        } else if ("period".equals(fieldName)) {
                            newRow.set(periodIndex, periodNumber % 100);
                        } else {
                            // Every other field is copied by position from the source row without
                            // conversion.
                            newRow.set(rowMeta.getFieldIndex(fieldName), row.get(rowMeta.getFieldIndex(fieldName)));
                        }
                    }
                    collector.collect(newRow);
                }
            }
        }
    }

}
