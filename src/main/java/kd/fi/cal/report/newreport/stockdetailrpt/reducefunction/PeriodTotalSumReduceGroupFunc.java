/*
 * Runs once per group of stock-detail rows. It passes selected rows through and sums the in, out
 * and end quantities and amounts of rows whose bizentityobject matches the model's target. It then
 * appends one total row built from those sums. The showtotal flag decides which input rows pass,
 * topsumrow decides the total row's material, and model picks period_all or period_all_copy as the
 * rows to sum.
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
 * 按分组过滤明细行并追加一条合计行
 */
public class PeriodTotalSumReduceGroupFunc extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    /**
     * When true, only rows whose bizentityobject is total are passed on; when false, every row
     * except initbalance rows is passed on.
     */
    private boolean showtotal;
    /**
     * Chooses the total row's material: null when true, Long.MAX_VALUE when false.
     */
    private boolean topsumrow;

    // 为 new 时汇总 period_all 行, 否则汇总 period_all_copy 行
    private String model;

    public PeriodTotalSumReduceGroupFunc(RowMeta rowMeta,boolean showtotal,boolean topsumrow,String model){
        this.rowMeta = rowMeta;
        this.showtotal = showtotal;
        this.topsumrow = topsumrow;
        this.model = model;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator = iterable.iterator();
        // Year, month, cost account and calc org are overwritten on each row, so the total row
        // gets the last row's values; an empty group leaves them at zero and still emits a total
        // row with zero sums.
        Integer month = 0;
        Integer year = 0;
        // 按分组汇总收入/发出/期末的数量和金额
        BigDecimal inTotalQty = BigDecimal.ZERO;
        BigDecimal inTotalAmt = BigDecimal.ZERO;
        BigDecimal outTotalQty = BigDecimal.ZERO;
        BigDecimal outTotalAmt = BigDecimal.ZERO;
        BigDecimal endTotalQty = BigDecimal.ZERO;
        BigDecimal endTotalAmt = BigDecimal.ZERO;
        Long curMaterial = 0L;
        Long curCostaccount = 0L;
        Long curCalorg = 0L;

        // Nothing in the loop assigns currency, so the total row's currency is 0.
        Long currency = 0L;

        while (iterator.hasNext()) {
            RowX row = iterator.next();
            String bizEntityObject = StockDetailUtils.getStringDefaultOrValue(row, rowMeta, "bizentityobject");
            // new: period_all
            // 其他: period_all_copy
            String target;
            // Any model other than new, including null, makes period_all_copy the target; the
            // choice depends only on model, so it is the same for every row.
            if ("new".equals(model)){
                target = "period_all";
            }else {
                target = "period_all_copy";
            }

            // Values are read via toString and then parsed, so one that does not print as an
            // integer throws NumberFormatException; null becomes 0.
            year = StockDetailUtils.getRowValue(row, rowMeta, "year")== null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(row, rowMeta, "year").toString());
            month = StockDetailUtils.getRowValue(row, rowMeta, "month")== null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(row, rowMeta, "month").toString());

            curCostaccount = StockDetailUtils.getRowValue(row, rowMeta, "costaccount")== null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "costaccount").toString());
            curCalorg = StockDetailUtils.getRowValue(row, rowMeta, "calorg")== null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "calorg").toString());
            // Only target rows add to the sums; for example, two period_all rows with periodinqty
            // 5 and 3 give inTotalQty 8 under model new. Other rows are not summed but may still
            // be passed on below.
            if (target.equals(bizEntityObject)){
                Long rowMaterial = StockDetailUtils.getRowValue(row, rowMeta, "material") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "material").toString());
                curMaterial = curMaterial.compareTo(rowMaterial) >= 0 ? curMaterial : rowMaterial;

                BigDecimal periodinqty = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodinqty");
                BigDecimal periodinamount = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodinamount");
                BigDecimal periodoutqty = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodoutqty");
                BigDecimal periodoutamount = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodoutamount");
                BigDecimal periodendqty = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodendqty");
                BigDecimal periodendamount = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodendamount");

                inTotalQty = inTotalQty.add(periodinqty);
                inTotalAmt = inTotalAmt.add(periodinamount);
                outTotalQty = outTotalQty.add(periodoutqty);
                outTotalAmt = outTotalAmt.add(periodoutamount);
                endTotalQty = endTotalQty.add(periodendqty);
                endTotalAmt = endTotalAmt.add(periodendamount);
            }

            // 合计行打开特殊处理
            if (showtotal){
                // 显示合计行,期间汇总过滤只留合计行
                if ("total".equals(bizEntityObject)) {
                    collector.collect(row);
                }
            }else{
                // 不显示合计行,期间汇总过滤掉期初
                if (!"initbalance".equals(bizEntityObject)) {
                    collector.collect(row);
                }
            }
        }
        // A fresh row sized to the meta; fields not set below stay unset.
        RowX newRow = new RowX(rowMeta.getFieldCount());
        StockDetailUtils.setRowValue(newRow, rowMeta, "year", year);
        StockDetailUtils.setRowValue(newRow, rowMeta, "yearshow", String.valueOf(year));
        // 上面合计行 下面合计行
        if (!topsumrow){
            // Long.MAX_VALUE is the largest long, so an ascending sort by material would put this
            // row after every real material.
            StockDetailUtils.setRowValue(newRow, rowMeta, "material", Long.MAX_VALUE);
        }else{
            StockDetailUtils.setRowValue(newRow, rowMeta, "material",null);
        }
        StockDetailUtils.setRowValue(newRow, rowMeta, "period", month);
        StockDetailUtils.setRowValue(newRow, rowMeta, "month", month);
        StockDetailUtils.setRowValue(newRow, rowMeta, "costaccount", curCostaccount);
        StockDetailUtils.setRowValue(newRow, rowMeta, "calorg", curCalorg);
        StockDetailUtils.setRowValue(newRow, rowMeta, "baseunit",null);
        StockDetailUtils.setRowValue(newRow, rowMeta, "currency", currency);
        StockDetailUtils.setRowValue(newRow, rowMeta, "materialgroup",null);
        StockDetailUtils.setRowValue(newRow, rowMeta, "materialmodelnum",null);
        StockDetailUtils.setRowValue(newRow, rowMeta, "periodinqty", inTotalQty);
        StockDetailUtils.setRowValue(newRow, rowMeta, "periodinamount", inTotalAmt);
        StockDetailUtils.setRowValue(newRow, rowMeta, "periodoutqty", outTotalQty);
        StockDetailUtils.setRowValue(newRow, rowMeta, "periodoutamount", outTotalAmt);
        StockDetailUtils.setRowValue(newRow, rowMeta, "periodendqty", endTotalQty);
        StockDetailUtils.setRowValue(newRow, rowMeta, "periodendamount", endTotalAmt);

        // Priorityorder 2 means OnlyShowSumReduceFunc drops this row, and totalName is the label
        // FinalDataPriceMapFunc turns into linetype 4 when its color set contains total.
        StockDetailUtils.setRowValue(newRow, rowMeta, "bizentityobject", "total");
        StockDetailUtils.setRowValue(newRow, rowMeta, "priorityorder", "2");
        StockDetailUtils.setRowValue(newRow, rowMeta, "priorityorder_first", "4");
        StockDetailUtils.setRowValue(newRow, rowMeta, "billtypename", "totalName");

        // Bizentityobject was just set to total, so the total row is collected under either
        // showtotal setting.
        if (showtotal){
            String bizEntityObject = StockDetailUtils.getStringDefaultOrValue(newRow, rowMeta, "bizentityobject");
            if ("total".equals(bizEntityObject)) {
                collector.collect(newRow);
            }
        }else{
            collector.collect(newRow);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

}
