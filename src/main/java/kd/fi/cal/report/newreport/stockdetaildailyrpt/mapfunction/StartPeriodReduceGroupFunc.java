/*
 * Reduces one group of report rows into the stock daily detail rows around the opening balance.
 * Rows tagged "balance" are not passed on; instead their opening quantity and cost are summed into
 * a single synthetic row tagged "period", while all other rows are collected unchanged. The
 * synthetic row takes its dimension values from the last row of the group. Its year and month come
 * from the last balance row or, failing that, from the earliest requested period. It carries the
 * opening totals in the backup in-quantity and in-amount fields.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyReportUtils;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;

public class StartPeriodReduceGroupFunc extends GroupReduceFunction {

    /**
     * Layout of both the incoming and the outgoing rows; fields are read and written by name
     * through it.
     */
    private RowMeta rowMeta;//返回字段
    /**
     * Text written into billtypename of the synthetic row.
     */
    private String showField;
    private StockDetailDailyRptParam param;

    public StartPeriodReduceGroupFunc(RowMeta rowMeta, String showField,StockDetailDailyRptParam param) {
        this.rowMeta = rowMeta;
        this.showField = showField;
        this.param = param;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {


        BigDecimal periodbeginqtySum = BigDecimal.ZERO;
        BigDecimal periodbeginactualcostSum = BigDecimal.ZERO;
        // Sorted ascending so that the first entry is the earliest period, encoded as year times
        // 100 plus month; the list must not be empty, or get(0) throws.
        List<Integer> periodNumber = param.getPeriodNumber();
        Collections.sort(periodNumber);
        Integer yearPeriod = periodNumber.get(0);
        Iterator<RowX> iterator = iterable.iterator();
        Integer year = 0;
        Integer month = 0;
        // Each row overwrites these dimension holders, so the synthetic row gets the values of the
        // last row iterated, with 0 for nulls.
        Long material = null;
        Long costaccount = null;
        Long calorg = null;
        Long baseunit = null;
        Long currency = null;
        Long materialgroup = 0L;
        Set<String> sedSpBills = param.getSedSpBills();
        Set<String> recSpBills = param.getRecSpBills();
        sedSpBills.addAll(recSpBills);
        while(iterator.hasNext()){
            RowX row = iterator.next();
            material = StockDetailDailyReportUtils.getRowValue(row,rowMeta,"material")==null?0L:
                    Long.parseLong(StockDetailDailyReportUtils.getRowValue(row,rowMeta,"material").toString());
            costaccount = StockDetailDailyReportUtils.getRowValue(row,rowMeta,"costaccount")==null?0L:
                    Long.parseLong(StockDetailDailyReportUtils.getRowValue(row,rowMeta,"costaccount").toString());
            calorg = StockDetailDailyReportUtils.getRowValue(row,rowMeta,"calorg")==null?0L:
                    Long.parseLong(StockDetailDailyReportUtils.getRowValue(row,rowMeta,"calorg").toString());
            baseunit = StockDetailDailyReportUtils.getRowValue(row,rowMeta,"baseunit")==null?0L:
                    Long.parseLong(StockDetailDailyReportUtils.getRowValue(row,rowMeta,"baseunit").toString());
            currency = StockDetailDailyReportUtils.getRowValue(row,rowMeta,"currency")==null?0L:
                    Long.parseLong(StockDetailDailyReportUtils.getRowValue(row,rowMeta,"currency").toString());
            materialgroup = StockDetailDailyReportUtils.getRowValue(row,rowMeta,"materialgroup")==null?0L:
                    Long.parseLong(StockDetailDailyReportUtils.getRowValue(row,rowMeta,"materialgroup").toString());
            String bizEntityObject = (String) StockDetailDailyReportUtils.getRowValue(row, rowMeta, "bizentityobject");
            // Only balance rows set year and month and add to the opening totals; a later balance
            // row overwrites the year and month of an earlier one.
            if ("balance".equals(bizEntityObject)) {
                year = StockDetailDailyReportUtils.getRowValue(row,rowMeta,"year")==null?0:
                        Integer.parseInt(StockDetailDailyReportUtils.getRowValue(row,rowMeta,"year").toString());
                month = StockDetailDailyReportUtils.getRowValue(row,rowMeta,"month")==null?0:
                        Integer.parseInt(StockDetailDailyReportUtils.getRowValue(row,rowMeta,"month").toString());
                BigDecimal periodbeginqty = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row,rowMeta,"periodbeginqty");
                BigDecimal periodbeginactualcost = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row,rowMeta,"periodbeginactualcost");
                periodbeginqtySum = periodbeginqtySum.add(periodbeginqty);
                periodbeginactualcostSum = periodbeginactualcostSum.add(periodbeginactualcost);
            } else {
                // Movement rows leave the reduce unchanged, ahead of the synthetic row.
                collector.collect(row);
            }
        }
        // Built after the loop, so each group emits exactly one synthetic row; when the group
        // holds no balance rows, its totals are 0.
        RowX row = new RowX(rowMeta.getFieldCount());
        int yearValue = year==null?0:Integer.parseInt(year.toString());
        int yearPeriodValue = yearPeriod == null?0:Integer.parseInt(yearPeriod.toString());
        // A year of 0, meaning no balance row or only null years, falls back to the earliest
        // period: 202403 gives year 2024 and, below, month and period 3.
        StockDetailDailyReportUtils.setRowValue(row,rowMeta, "year", yearValue==0?yearPeriodValue/100:yearValue);
        StockDetailDailyReportUtils.setRowValue(row,rowMeta, "yearshow", yearValue==0?String.valueOf(yearPeriodValue/100):String.valueOf(yearValue));
        StockDetailDailyReportUtils.setRowValue(row,rowMeta, "material", material);
        StockDetailDailyReportUtils.setRowValue(row,rowMeta, "materialgroup", materialgroup);
        int monthValue = month==null?0:Integer.parseInt(month.toString());
        StockDetailDailyReportUtils.setRowValue(row,rowMeta, "month", monthValue==0?yearPeriodValue%100:monthValue);
        StockDetailDailyReportUtils.setRowValue(row,rowMeta, "period", monthValue==0?yearPeriodValue%100:monthValue);
        StockDetailDailyReportUtils.setRowValue(row,rowMeta, "costaccount", costaccount);
        StockDetailDailyReportUtils.setRowValue(row,rowMeta, "calorg", calorg);
        StockDetailDailyReportUtils.setRowValue(row,rowMeta, "baseunit", baseunit);
        StockDetailDailyReportUtils.setRowValue(row,rowMeta, "currency", currency);
        // The regular opening and in-fields are zeroed; the summed opening quantity and cost
        // travel only in the bak fields.
        StockDetailDailyReportUtils.setRowValue(row,rowMeta, "periodinqty",BigDecimal.ZERO);
        StockDetailDailyReportUtils.setRowValue(row,rowMeta, "periodbeginqty",BigDecimal.ZERO);
        StockDetailDailyReportUtils.setRowValue(row,rowMeta, "periodinamount",BigDecimal.ZERO);
        StockDetailDailyReportUtils.setRowValue(row,rowMeta, "periodbeginactualcost",BigDecimal.ZERO);
        StockDetailDailyReportUtils.setRowValue(row,rowMeta, "periodinqtybak",periodbeginqtySum);
        StockDetailDailyReportUtils.setRowValue(row,rowMeta, "periodinamountbak",periodbeginactualcostSum);
        StockDetailDailyReportUtils.setRowValue(row, rowMeta,"billtypename", showField);
        // Tagged "period" rather than "balance", with both priority orders set to "0".
        StockDetailDailyReportUtils.setRowValue(row, rowMeta,"bizentityobject", "period");
        StockDetailDailyReportUtils.setRowValue(row, rowMeta,"priorityorder_first", "0");
        StockDetailDailyReportUtils.setRowValue(row, rowMeta,"priorityorder", "0");
        collector.collect(row);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
