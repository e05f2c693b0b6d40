/*
 * Group reducer that passes a group's detail rows through and appends one year-to-date total row.
 * While iterating, it sums the in and out figures of rows tagged "period_all". It also sums the
 * opening year-to-date figures of rows tagged "initbalance", which are absorbed and never emitted.
 * The total row adds both sums and takes its dimension fields from the last row read. Its month is
 * the largest month seen in the group.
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
 * Expects the group to hold rows already tagged by the other reducers, e.g. "initbalance",
 * "period_all" or "balance".
 */
public class CombineTotalReduceFunc extends GroupReduceFunction {

    private RowMeta rowMeta;

    public CombineTotalReduceFunc(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> it, Collector collector) {

        BigDecimal sum_periodinqty = BigDecimal.ZERO;//本期入库数量
        BigDecimal sum_periodinamount = BigDecimal.ZERO;//本期入库金额
        BigDecimal sum_periodoutqty = BigDecimal.ZERO;//本期出库数量
        BigDecimal sum_periodoutamount = BigDecimal.ZERO;//本期出库金额


        BigDecimal sum_yearinqty = BigDecimal.ZERO;//入库数量_期初
        BigDecimal sum_yearinactualcost = BigDecimal.ZERO;//入库实际成本_期初
        BigDecimal sum_yearissueqty = BigDecimal.ZERO;//出库数量_期初
        BigDecimal sum_yearissueactualcost = BigDecimal.ZERO;//出库实际成本_期初

        // Dimension holders for the total row; if the group has no rows these defaults of zero and
        // null are what the total row gets.
        Integer year = 0;
        Integer month = 0;
        Long material = 0L;
        Long costaccount = 0L;
        Long calorg = 0L;
        Long baseunit = 0L;
        Long currency = 0L;
        Long materialgroup = 0L;
        String materialmodelnum = null;
        Iterator<RowX> inIt = it.iterator();
        while (inIt.hasNext()){
            RowX row = inIt.next();
            String bizEntityObject = (String) StockDetailUtils.getRowValue(row, rowMeta, "bizentityobject");

            // Year and the dimensions below are overwritten on every row, so the total row carries
            // the last row's values; only month keeps the maximum.
            year =  StockDetailUtils.getRowValue(row, rowMeta, "year") == null ? 0 :  Integer.parseInt(StockDetailUtils.getRowValue(row, rowMeta, "year").toString());
            // For example, rows with months 1, 3 and 2 leave month at 3, which becomes the total
            // row's period and month.
            month =  Math.max(month, StockDetailUtils.getRowValue(row, rowMeta, "month") == null ? 0 :  Integer.parseInt(StockDetailUtils.getRowValue(row, rowMeta, "month").toString()));
            material = StockDetailUtils.getRowValue(row, rowMeta, "material") == null ? 0 : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "material").toString());
            costaccount = StockDetailUtils.getRowValue(row, rowMeta, "costaccount") == null ? 0 : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "costaccount").toString());
            calorg = StockDetailUtils.getRowValue(row, rowMeta, "calorg") == null ? 0 : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "calorg").toString());
            baseunit = StockDetailUtils.getRowValue(row, rowMeta, "baseunit") == null ? 0 : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "baseunit").toString());
            currency = StockDetailUtils.getRowValue(row, rowMeta, "currency")  == null ? 0 : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "currency" ).toString());
            materialgroup = StockDetailUtils.getRowValue(row, rowMeta, "materialgroup") == null ? 0 : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "materialgroup").toString());
            materialmodelnum = StockDetailUtils.getRowValue(row, rowMeta, "materialmodelnum") == null ? null : StockDetailUtils.getRowValue(row, rowMeta, "materialmodelnum").toString();

            BigDecimal periodinqty =
                    StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodinqty");
            BigDecimal periodinamount =
                    StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodinamount");
            BigDecimal periodoutqty =
                    StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodoutqty");
            BigDecimal periodoutamount =
                    StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodoutamount");

            BigDecimal yearinqty =
                    StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "yearinqty");
            BigDecimal yearinactualcost =
                    StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "yearinactualcost");
            BigDecimal yearissueqty =
                    StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "yearissueqty");
            BigDecimal yearissueactualcost =
                    StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "yearissueactualcost");
            //本期小计
            if("period_all".equals(bizEntityObject)){
                // Only period_all rows feed these sums; other tags such as balance or cost
                // adjustment rows do not, though they are still emitted.
                sum_periodinqty = sum_periodinqty.add(periodinqty);
                sum_periodinamount = sum_periodinamount.add(periodinamount);
                sum_periodoutqty = sum_periodoutqty.add(periodoutqty);
                sum_periodoutamount = sum_periodoutamount.add(periodoutamount);
            }
            //期初小计
            if("initbalance".equals(bizEntityObject)){
                // These opening sums use the year fields, which CalInitBalanceReduceFunc fills on
                // initbalance rows.
                sum_yearinqty = sum_yearinqty.add(yearinqty);
                sum_yearinactualcost = sum_yearinactualcost.add(yearinactualcost);
                sum_yearissueqty = sum_yearissueqty.add(yearissueqty);
                sum_yearissueactualcost = sum_yearissueactualcost.add(yearissueactualcost);
            }
            // Initbalance rows exist only to feed the opening sums, so they are left out of the
            // output; every other row is emitted as it arrives.
            if(!"initbalance".equals(bizEntityObject)){
                collector.collect(row);
            }
        }
        //本年累计行
        RowX row = new RowX(rowMeta.getFieldCount());
        // The total row starts as an empty row of the same width, so any field not set below stays
        // unset.
        StockDetailUtils.setRowValue(row,rowMeta,"year",year);
        StockDetailUtils.setRowValue(row,rowMeta,"yearshow", String.valueOf(year));
        StockDetailUtils.setRowValue(row,rowMeta,"material",material);
        StockDetailUtils.setRowValue(row,rowMeta,"period", month);//填充月为最大的月
        StockDetailUtils.setRowValue(row,rowMeta,"month", month);//填充月为最大的月
        StockDetailUtils.setRowValue(row,rowMeta,"costaccount",costaccount);
        StockDetailUtils.setRowValue(row,rowMeta,"calorg",calorg);
        StockDetailUtils.setRowValue(row,rowMeta,"baseunit",baseunit);
        StockDetailUtils.setRowValue(row,rowMeta,"currency",currency);
        StockDetailUtils.setRowValue(row,rowMeta,"materialgroup",materialgroup);
        StockDetailUtils.setRowValue(row,rowMeta,"materialmodelnum",materialmodelnum);
        // Each total adds the period sum to the opening sum, e.g. period_all inbound quantities 10
        // and 5 plus an initbalance yearinqty of 40 give periodinqty 55.
        StockDetailUtils.setRowValue(row,rowMeta,"periodinqty",sum_periodinqty.add(sum_yearinqty));
        // Amounts combine the same way: period_all inbound amount plus initbalance inbound actual
        // cost.
        StockDetailUtils.setRowValue(row,rowMeta,"periodinamount",sum_periodinamount.add(sum_yearinactualcost));
        StockDetailUtils.setRowValue(row,rowMeta,"periodoutqty",sum_periodoutqty.add(sum_yearissueqty));
        StockDetailUtils.setRowValue(row,rowMeta,"periodoutamount",sum_periodoutamount.add(sum_yearissueactualcost));
        // The "year_total" tag and the priority strings "2" and "1" mark this row as the year
        // total.
        StockDetailUtils.setRowValue(row,rowMeta,"bizentityobject", "year_total");
        StockDetailUtils.setRowValue(row,rowMeta,"priorityorder","2");
        StockDetailUtils.setRowValue(row,rowMeta,"priorityorder_first","1");
        // billtypename gets the literal "yearTotalName", not a translated caption.
        StockDetailUtils.setRowValue(row,rowMeta,"billtypename","yearTotalName");

        // Exactly one total row is emitted per group, even for a group whose rows were all
        // initbalance.
        collector.collect(row);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
