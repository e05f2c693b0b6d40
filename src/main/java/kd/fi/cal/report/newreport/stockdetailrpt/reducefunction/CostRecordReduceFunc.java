/*
 * Maps each cost record row, in place, onto the detail report's quantity, amount and unit price
 * columns. Calbilltype IN or OUT chooses the inward or outward columns, and account type D chooses
 * standard over actual cost. Each row is then stamped with its source object names, audit time and
 * display year and month, and emitted.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * 成本记录转换为明细行的聚合函数
 */
public class CostRecordReduceFunc extends GroupReduceFunction {

    /**
     * Layout of both incoming and emitted rows; fields are read and written by name through it.
     */
    private RowMeta rowMeta;

    public CostRecordReduceFunc(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {

        Iterator<RowX> rowsIt = iterable.iterator();

        // 逐行处理
        while (rowsIt.hasNext()) {
            RowX row = rowsIt.next();
            // Missing codes become "", so a row that is neither IN nor OUT keeps its existing
            // quantity and amount columns but still gets the unit price and labels below.
            String calBillType = StockDetailUtils.getRowValue(row, rowMeta, "calbilltype") == null ? "" : (String) StockDetailUtils.getRowValue(row, rowMeta, "calbilltype");

            String accountType = StockDetailUtils.getRowValue(row, rowMeta, "accounttype") == null ? "" : (String) StockDetailUtils.getRowValue(row, rowMeta, "accounttype");
            BigDecimal baseqty = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "baseqty");
            BigDecimal standardcost = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "standardcost");
            BigDecimal actualcost = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "actualcost");
            BigDecimal unitstandardcost = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "unitstandardcost");
            BigDecimal unitactualcost = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "unitactualcost");
            Date auditdate = StockDetailUtils.getRowValue(row, rowMeta, "auditdate") == null ? null : (Date) StockDetailUtils.getRowValue(row, rowMeta, "auditdate");
            Integer period = StockDetailUtils.getRowValue(row, rowMeta, "period") == null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(row, rowMeta, "period").toString());
            String year = StockDetailUtils.getRowValue(row, rowMeta, "year") == null ? "" : StockDetailUtils.getRowValue(row, rowMeta, "year").toString();

            // Example: IN with baseqty 10 sets periodinqty and periodinqtybak to 10; OUT writes
            // only periodoutqty and has no backup column.
            if ("IN".equals(calBillType)) {
                StockDetailUtils.setRowValue(row, rowMeta, "periodinqty", baseqty);
                StockDetailUtils.setRowValue(row, rowMeta, "periodinqtybak", baseqty);
            }
            if ("OUT".equals(calBillType)) {
                StockDetailUtils.setRowValue(row, rowMeta, "periodoutqty", baseqty);
            }

            // 核算类型为D时取标准成本，否则取实际成本
            if ("IN".equals(calBillType)) {
                // IN with D, standardcost 50 and actualcost 52 gives periodinamount and
                // periodinamountbak 50; any other account type gives 52.
                if ("D".equals(accountType)) {
                    StockDetailUtils.setRowValue(row, rowMeta, "periodinamount", standardcost);
                    StockDetailUtils.setRowValue(row, rowMeta, "periodinamountbak", standardcost);
                } else {
                    StockDetailUtils.setRowValue(row, rowMeta, "periodinamount", actualcost);
                    StockDetailUtils.setRowValue(row, rowMeta, "periodinamountbak", actualcost);
                }
            } else if ("OUT".equals(calBillType)) {
                // OUT rows fill only periodoutamount, with no backup column.
                if ("D".equals(accountType)) {
                    StockDetailUtils.setRowValue(row, rowMeta, "periodoutamount", standardcost);
                } else {
                    StockDetailUtils.setRowValue(row, rowMeta, "periodoutamount", actualcost);
                }
            }

            // Unit price follows the same D rule, independent of calbilltype.
            if ("D".equals(accountType)) {
                StockDetailUtils.setRowValue(row, rowMeta, "unitprice", unitstandardcost);
            } else {
                StockDetailUtils.setRowValue(row, rowMeta, "unitprice", unitactualcost);
            }

            StockDetailUtils.setRowValue(row, rowMeta, "bizentityobject", "cal_costrecord_subentity");
            StockDetailUtils.setRowValue(row, rowMeta, "srcobject", "costrecord");
            StockDetailUtils.setRowValue(row, rowMeta, "priorityorder_first", "1");
            StockDetailUtils.setRowValue(row, rowMeta, "audittime", auditdate);
            StockDetailUtils.setRowValue(row, rowMeta, "month", period);
            StockDetailUtils.setRowValue(row, rowMeta, "yearshow", year);
            // The incoming row object itself is emitted; every row of the group is passed on.
            collector.collect(row);

        }

    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
