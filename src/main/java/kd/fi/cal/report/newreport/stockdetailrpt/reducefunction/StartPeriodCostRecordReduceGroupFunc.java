/*
 * Collapses each group's opening-balance rows into one new opening row that carries their summed
 * quantity and actual cost. reduce adds periodinqtybak and periodinamountbak over rows whose
 * bizentityobject is "period", "cal_costrecord_begin_in" or "cal_costrecord_begin_out". It
 * forwards "period_all" rows unchanged, drops every other row, and after the loop emits the new
 * row. getResultRowMeta keeps the input schema for that row.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * @description: 获取按照维度汇总期初归集数、并产生对应的期初、累计金额
 */
public class StartPeriodCostRecordReduceGroupFunc extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Schema for reading input columns by name and for building the output row.
     */
    private RowMeta rowMeta;

    public StartPeriodCostRecordReduceGroupFunc(RowMeta rowMeta){
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        BigDecimal periodbeginqtySum = BigDecimal.ZERO;
        // 获取期初归集实际成本
        BigDecimal periodbeginactualcostSum = BigDecimal.ZERO;
        Iterator<RowX> iterator = iterable.iterator();
        // Identity fields are overwritten by every row whatever its type, so the new row takes the
        // last row's values. An empty group yields year and month 0, null ids apart from
        // materialgroup 0, and zero sums.
        Integer year = 0;
        Integer month = 0;
        Long material = null;
        Long costaccount = null;
        Long calorg = null;
        Long baseunit = null;
        Long currency = null;
        Long materialgroup = 0L;
        String materialmodelnum = null;
        while (iterator.hasNext()) {
            RowX row = iterator.next();
            year = StockDetailUtils.getRowValue(row, rowMeta, "year") == null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(row, rowMeta, "year").toString());
            month = StockDetailUtils.getRowValue(row, rowMeta, "month") == null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(row, rowMeta, "month").toString());
            material = StockDetailUtils.getRowValue(row, rowMeta, "material") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "material").toString());
            costaccount = StockDetailUtils.getRowValue(row, rowMeta, "costaccount") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "costaccount").toString());
            calorg = StockDetailUtils.getRowValue(row, rowMeta, "calorg") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "calorg").toString());
            // Here every absent id becomes 0, baseunit and materialgroup included.
            baseunit = StockDetailUtils.getRowValue(row, rowMeta, "baseunit") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "baseunit").toString());
            currency = StockDetailUtils.getRowValue(row, rowMeta, "currency") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "currency").toString());
            materialgroup = StockDetailUtils.getRowValue(row, rowMeta, "materialgroup") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "materialgroup").toString());
            materialmodelnum = StockDetailUtils.getRowValue(row, rowMeta, "materialmodelnum") == null ? null
                            : StockDetailUtils.getRowValue(row, rowMeta, "materialmodelnum").toString();
            String bizEntityObject = (String)StockDetailUtils.getRowValue(row, rowMeta, "bizentityobject");
            // 累加期初及期初归集记录的数量和金额
            if ("period".equals(bizEntityObject) || "cal_costrecord_begin_in".equals(bizEntityObject) || "cal_costrecord_begin_out".equals(bizEntityObject)) {
                BigDecimal periodbeginqty = StockDetailUtils.getBigDecimalDefaultOrValue(row,rowMeta,"periodinqtybak");
                BigDecimal periodbeginactualcost = StockDetailUtils.getBigDecimalDefaultOrValue(row,rowMeta,"periodinamountbak");
                periodbeginqtySum = periodbeginqtySum.add(periodbeginqty);
                periodbeginactualcostSum = periodbeginactualcostSum.add(periodbeginactualcost);
            }
            if ("period_all".equals(bizEntityObject)) {
                // 期末记录直接返回
                collector.collect(row);
            }
        }
        // 新增一条期初作为明细的期初结余
        RowX newRow = new RowX(rowMeta.getFieldCount());
        // The new row keeps the sums in the bak columns, zeroes periodinqty, periodbeginqty,
        // periodinamount and periodbeginactualcost, and takes month as both month and period.
        StockDetailUtils.setRowValue(newRow, rowMeta, "year", year);
        StockDetailUtils.setRowValue(newRow, rowMeta, "material", material);
        StockDetailUtils.setRowValue(newRow, rowMeta, "month", month);
        StockDetailUtils.setRowValue(newRow, rowMeta, "period", month);
        StockDetailUtils.setRowValue(newRow, rowMeta, "costaccount", costaccount);
        StockDetailUtils.setRowValue(newRow, rowMeta, "calorg", calorg);
        StockDetailUtils.setRowValue(newRow, rowMeta, "baseunit", baseunit);
        StockDetailUtils.setRowValue(newRow, rowMeta, "currency", currency);
        StockDetailUtils.setRowValue(newRow, rowMeta, "materialgroup", materialgroup);
        StockDetailUtils.setRowValue(newRow, rowMeta, "materialmodelnum", materialmodelnum);
        StockDetailUtils.setRowValue(newRow, rowMeta, "periodinqty", BigDecimal.ZERO);
        StockDetailUtils.setRowValue(newRow, rowMeta, "periodbeginqty", BigDecimal.ZERO);
        StockDetailUtils.setRowValue(newRow, rowMeta, "periodinamount", BigDecimal.ZERO);
        StockDetailUtils.setRowValue(newRow, rowMeta, "periodbeginactualcost", BigDecimal.ZERO);
        StockDetailUtils.setRowValue(newRow, rowMeta, "periodinqtybak", periodbeginqtySum);
        StockDetailUtils.setRowValue(newRow, rowMeta, "periodinamountbak", periodbeginactualcostSum);
        StockDetailUtils.setRowValue(newRow, rowMeta, "billtypename", "startPeriodName");
        StockDetailUtils.setRowValue(newRow, rowMeta, "bizentityobject", "period");
        StockDetailUtils.setRowValue(newRow, rowMeta, "priorityorder_first", "0");
        StockDetailUtils.setRowValue(newRow, rowMeta, "yearshow", String.valueOf(year));
        // The summed opening values are also written as the row's ending quantity and amount.
        StockDetailUtils.setRowValue(newRow, rowMeta, "periodendqty", periodbeginqtySum);
        StockDetailUtils.setRowValue(newRow, rowMeta, "periodendamount", periodbeginactualcostSum);
        StockDetailUtils.setRowValue(newRow, rowMeta, "priorityorder", "0");
        // Exactly one opening row is emitted per group, even when no row added to the sums.
        collector.collect(newRow);

    }

    /**
     * Same schema as the input, matching the field count used for newRow.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
