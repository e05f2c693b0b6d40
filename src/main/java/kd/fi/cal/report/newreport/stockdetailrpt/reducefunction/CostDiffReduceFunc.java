/*
 * Turns each standard cost difference row, in place, into one detail line, using the header-level
 * adjustamt rather than any JSON sub-entries. The same type-code rules as the adjustment expansion
 * decide whether the amount lands in periodinamount, periodoutamount or neither. Every row is
 * emitted, even when both amounts are zero, and input and output share one rowMeta.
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
 * 标准成本差异单的记录转换为明细行的聚合函数
 */
public class CostDiffReduceFunc extends GroupReduceFunction {

    private RowMeta rowMeta;
    /**
     * Written into billtypename of every emitted row.
     */
    private String billTypeName;

    public CostDiffReduceFunc(RowMeta rowMeta, String name) {
        this.rowMeta = rowMeta;
        this.billTypeName = name;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {

        Iterator<RowX> rowsIt = iterable.iterator();

        // 逐行处理
        while (rowsIt.hasNext()) {
            RowX currRowX = rowsIt.next();
            // Codes default to "" and period to 0, so a missing code falls through to the
            // zero-amount branches.
            String biztype = StockDetailUtils.getRowValue(currRowX, rowMeta, "calbilltype") == null ? "" : (String) StockDetailUtils.getRowValue(currRowX, rowMeta, "calbilltype");
            String accounttype = StockDetailUtils.getRowValue(currRowX, rowMeta, "accounttype") == null ? "" : (String) StockDetailUtils.getRowValue(currRowX, rowMeta, "accounttype");
            String createtype = StockDetailUtils.getRowValue(currRowX, rowMeta, "createtype") == null ? "" : (String) StockDetailUtils.getRowValue(currRowX, rowMeta, "createtype");
            BigDecimal adjustamt = StockDetailUtils.getBigDecimalDefaultOrValue(currRowX, rowMeta, "adjustamt");
            Date auditdate = StockDetailUtils.getRowValue(currRowX, rowMeta, "auditdate") == null ? null : (Date) StockDetailUtils.getRowValue(currRowX, rowMeta, "auditdate");
            Integer period = StockDetailUtils.getRowValue(currRowX, rowMeta, "period") == null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(currRowX, rowMeta, "period").toString());
            String year = StockDetailUtils.getRowValue(currRowX, rowMeta, "year") == null ? "" : StockDetailUtils.getRowValue(currRowX, rowMeta, "year").toString();

            // "A" maps to IN; any other code, including empty, maps to OUT.
            if ("A".equals(biztype)) {
                StockDetailUtils.setRowValue(currRowX, rowMeta, "calbilltype", "IN");
            } else {
                StockDetailUtils.setRowValue(currRowX, rowMeta, "calbilltype", "OUT");
            }

            // Example: A, D, createtype C2 and adjustamt 30 give periodinamount 30 and
            // periodoutamount 0; with createtype C1, or any account type other than D, both stay
            // zero.
            if ("A".equals(biztype) && "D".equals(accounttype) && !"C1".equals(createtype)) {
                StockDetailUtils.setRowValue(currRowX, rowMeta, "periodinamount", adjustamt);
            } else if ("A".equals(biztype) && !"D".equals(accounttype)) {
                StockDetailUtils.setRowValue(currRowX, rowMeta, "periodinamount", BigDecimal.ZERO);
            } else {
                StockDetailUtils.setRowValue(currRowX, rowMeta, "periodinamount", BigDecimal.ZERO);
            }

            if ("B".equals(biztype) && "D".equals(accounttype) && !"C1".equals(createtype)) {
                StockDetailUtils.setRowValue(currRowX, rowMeta, "periodoutamount", adjustamt);
            } else if ("B".equals(biztype) && !"D".equals(accounttype)) {
                StockDetailUtils.setRowValue(currRowX, rowMeta, "periodoutamount", BigDecimal.ZERO);
            } else {
                StockDetailUtils.setRowValue(currRowX, rowMeta, "periodoutamount", BigDecimal.ZERO);
            }

            // The backup keeps adjustamt for every A row, including A/D/C1 rows whose
            // periodinamount is zero.
            if ("A".equals(biztype)) {
                StockDetailUtils.setRowValue(currRowX, rowMeta, "periodinamountbak", adjustamt);
            } else {
                StockDetailUtils.setRowValue(currRowX, rowMeta, "periodinamountbak", BigDecimal.ZERO);
            }
            StockDetailUtils.setRowValue(currRowX, rowMeta, "periodinqtybak", BigDecimal.ZERO);
            StockDetailUtils.setRowValue(currRowX, rowMeta, "bizentityobject", "cal_stdcostdiffbill");
            StockDetailUtils.setRowValue(currRowX, rowMeta, "srcobject", "costadjustbill");
            StockDetailUtils.setRowValue(currRowX, rowMeta, "billtypename", billTypeName);
            StockDetailUtils.setRowValue(currRowX, rowMeta, "priorityorder_first", "1");
            StockDetailUtils.setRowValue(currRowX, rowMeta, "audittime", auditdate);
            StockDetailUtils.setRowValue(currRowX, rowMeta, "month", period);
            StockDetailUtils.setRowValue(currRowX, rowMeta, "yearshow", year);
            // The incoming row object itself is emitted after being modified; there is no
            // zero-amount filter here.
            collector.collect(currRowX);
        }

    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
