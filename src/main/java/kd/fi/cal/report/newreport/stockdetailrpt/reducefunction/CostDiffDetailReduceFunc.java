/*
 * Expands each incoming standard cost adjustment row into one output row per element of the "data"
 * array held in its subentryentity_json column. Each element's sub_adjustamt, costelement_id and
 * costsubelement_id are written onto a copy of the parent row. Column positions inside "data" are
 * found by name in the JSON's "index" array and then reused for the rest of that parent's
 * elements. Each copy is relabelled as an IN or OUT detail line and its amounts are set from the
 * type codes. It is emitted only if an amount is nonzero and it passes the sub-element filter, and
 * input and output rows share the one rowMeta.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * 标准成本调整单的记录展开出来的聚合函数
 */
public class CostDiffDetailReduceFunc extends GroupReduceFunction {

    /**
     * Layout of both incoming and emitted rows; every field is read and written by name through
     * it, so it must contain every column named in reduce.
     */
    RowMeta rowMeta;
    /**
     * Written into billtypename of every emitted row.
     */
    String name;
    /**
     * When this set is non-empty and filter_qty_amt is false, only expanded rows whose
     * costsubelement is in the set are emitted.
     */
    Set<Long> subElementIds;
    boolean filter_qty_amt;

    public CostDiffDetailReduceFunc(RowMeta rowMeta, String name, Set<Long> subElementIds, boolean filter_qty_amt) {
        this.rowMeta = rowMeta;
        this.name = name;
        this.subElementIds = subElementIds;
        this.filter_qty_amt = filter_qty_amt;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {

        Iterator<RowX> rowsIt = iterable.iterator();

        // 展开行
        while (rowsIt.hasNext()) {
            RowX row = rowsIt.next();
            // The column holds a JSON object with a "data" array of row arrays and an "index"
            // array naming their columns in order, e.g. index
            // ["sub_adjustamt","costelement_id","costsubelement_id"] with data [[12.5,101,201]].
            String json = row.getString(rowMeta.getFieldIndex("subentryentity_json"));
            JSONObject jsonObj = JSON.parseObject(json);
            JSONArray dataArr = jsonObj.getJSONArray("data");
            JSONArray indexArr = jsonObj.getJSONArray("index");


            // Cached positions restart at -1 for each parent row because each parent's JSON
            // carries its own index array; within one parent, the first element that finds a name
            // fixes its position for the later elements.
            int sub_adjustamt_index = -1;
            int sub_costelement_index = -1;
            int sub_costsubelement_index = -1;

            for (int i = 0; i < dataArr.size(); i++) {
                JSONArray currRow = dataArr.getJSONArray(i);
                // Each element gets a fresh copy, so the writes below never touch the parent row
                // or earlier copies.
                Object[] currRowVals = copyRow(row, rowMeta);

                BigDecimal sub_adjustamt = BigDecimal.ZERO;
                Long costelement = null;
                Long costsubelement = null;


                // Each header name has "ddiff" rewritten to "diff" before the comparison; a null
                // cell gives zero and a non-numeric string makes the BigDecimal constructor throw.
                // If no header matches, the index stays -1, the search repeats on the next element
                // and the amount stays zero.
                if (sub_adjustamt_index == -1) {
                    for (int j = 0; j < indexArr.size(); j++) {
                        String field = indexArr.get(j).toString();
                        field = field.replace("ddiff", "diff");
                        if ("sub_adjustamt".equals(field)) {
                            sub_adjustamt = currRow.get(j) == null ? BigDecimal.ZERO : new BigDecimal(currRow.get(j).toString());
                            sub_adjustamt_index = j;
                            break;
                        }
                    }
                } else {
                    sub_adjustamt = currRow.get(sub_adjustamt_index) == null ? BigDecimal.ZERO : new BigDecimal(currRow.get(sub_adjustamt_index).toString());
                }

                if (sub_costelement_index == -1) {
                    for (int j = 0; j < indexArr.size(); j++) {
                        String field = indexArr.get(j).toString();
                        field = field.replace("ddiff", "diff");
                        if ("costelement_id".equals(field)) {
                            // A null cell leaves the id null; cell text that is not a plain
                            // integer, such as "101.0", makes Long.parseLong throw
                            // NumberFormatException.
                            costelement = currRow.get(j) == null ? null : Long.parseLong(currRow.get(j).toString());
                            sub_costelement_index = j;
                            break;
                        }
                    }
                } else {
                    costelement = currRow.get(sub_costelement_index) == null ? null : Long.parseLong(currRow.get(sub_costelement_index).toString());
                }

                if (sub_costsubelement_index == -1) {
                    for (int j = 0; j < indexArr.size(); j++) {
                        String field = indexArr.get(j).toString();
                        field = field.replace("ddiff", "diff");
                        if ("costsubelement_id".equals(field)) {
                            costsubelement = currRow.get(j) == null ? null : Long.parseLong(currRow.get(j).toString());
                            sub_costsubelement_index = j;
                            break;
                        }
                    }
                } else {
                    costsubelement = currRow.get(sub_costsubelement_index) == null ? null : Long.parseLong(currRow.get(sub_costsubelement_index).toString());
                }

                RowX currRowX = new RowX(currRowVals);

                // A missing code becomes "" so the equals tests below fall to their default
                // branches, and a missing period becomes 0.
                String biztype = StockDetailUtils.getRowValue(currRowX, rowMeta, "calbilltype") == null ? "" : (String) StockDetailUtils.getRowValue(currRowX, rowMeta, "calbilltype");
                String accounttype = StockDetailUtils.getRowValue(currRowX, rowMeta, "accounttype") == null ? "" : (String) StockDetailUtils.getRowValue(currRowX, rowMeta, "accounttype");
                String createtype = StockDetailUtils.getRowValue(currRowX, rowMeta, "createtype") == null ? "" : (String) StockDetailUtils.getRowValue(currRowX, rowMeta, "createtype");
                Date auditdate = StockDetailUtils.getRowValue(currRowX, rowMeta, "auditdate") == null ? null : (Date) StockDetailUtils.getRowValue(currRowX, rowMeta, "auditdate");
                Integer period = StockDetailUtils.getRowValue(currRowX, rowMeta, "period") == null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(currRowX, rowMeta, "period").toString());
                String year = StockDetailUtils.getRowValue(currRowX, rowMeta, "year") == null ? "" : StockDetailUtils.getRowValue(currRowX, rowMeta, "year").toString();

                // "A" becomes IN; every other value, including an empty one, becomes OUT.
                if ("A".equals(biztype)) {
                    StockDetailUtils.setRowValue(currRowX, rowMeta, "calbilltype", "IN");
                } else {
                    StockDetailUtils.setRowValue(currRowX, rowMeta, "calbilltype", "OUT");
                }


                // Only A rows with account type D and a create type other than C1 carry the amount
                // inward. For example, A, D, C2 with sub_adjustamt 12.5 gives periodinamount 12.5
                // and periodoutamount 0, while the same row with C1 gives both zero and is dropped
                // at the check below.
                if ("A".equals(biztype) && "D".equals(accounttype) && !"C1".equals(createtype)) {
                    StockDetailUtils.setRowValue(currRowX, rowMeta, "periodinamount", sub_adjustamt);
                } else if ("A".equals(biztype) && !"D".equals(accounttype)) {
                    StockDetailUtils.setRowValue(currRowX, rowMeta, "periodinamount", BigDecimal.ZERO);
                } else {
                    StockDetailUtils.setRowValue(currRowX, rowMeta, "periodinamount", BigDecimal.ZERO);
                }

                // Mirror case for B: B, D and not C1 puts the amount in periodoutamount; every
                // other combination leaves it zero.
                if ("B".equals(biztype) && "D".equals(accounttype) && !"C1".equals(createtype)) {
                    StockDetailUtils.setRowValue(currRowX, rowMeta, "periodoutamount", sub_adjustamt);
                } else if ("B".equals(biztype) && !"D".equals(accounttype)) {
                    StockDetailUtils.setRowValue(currRowX, rowMeta, "periodoutamount", BigDecimal.ZERO);
                } else {
                    StockDetailUtils.setRowValue(currRowX, rowMeta, "periodoutamount", BigDecimal.ZERO);
                }

                // The backup takes the adjustment for every A row whatever its account or create
                // type, so an A/D/C1 row has periodinamountbak 12.5 even though it is not emitted.
                if ("A".equals(biztype)) {
                    StockDetailUtils.setRowValue(currRowX, rowMeta, "periodinamountbak", sub_adjustamt);
                } else {
                    StockDetailUtils.setRowValue(currRowX, rowMeta, "periodinamountbak", BigDecimal.ZERO);
                }
                StockDetailUtils.setRowValue(currRowX, rowMeta, "periodinqtybak", BigDecimal.ZERO);
                StockDetailUtils.setRowValue(currRowX, rowMeta, "bizentityobject", "cal_stdcostdiffbill");
                StockDetailUtils.setRowValue(currRowX, rowMeta, "srcobject", "costadjustbill");
                StockDetailUtils.setRowValue(currRowX, rowMeta, "billtypename", name);
                StockDetailUtils.setRowValue(currRowX, rowMeta, "priorityorder_first", "1");
                StockDetailUtils.setRowValue(currRowX, rowMeta, "priorityorder", "0");
                StockDetailUtils.setRowValue(currRowX, rowMeta, "audittime", auditdate);
                StockDetailUtils.setRowValue(currRowX, rowMeta, "month", period);
                StockDetailUtils.setRowValue(currRowX, rowMeta, "yearshow", year);
                // The emitted copy no longer carries the JSON it was expanded from.
                StockDetailUtils.setRowValue(currRowX, rowMeta, "subentryentity_json", null);

                StockDetailUtils.setRowValue(currRowX, rowMeta, "costelement", costelement);
                StockDetailUtils.setRowValue(currRowX, rowMeta, "costsubelement", costsubelement);

                // 入库金额或出库金额不为0时才输出
                BigDecimal periodinamount = StockDetailUtils.getBigDecimalDefaultOrValue(currRowX, rowMeta, "periodinamount");
                BigDecimal periodoutamount = StockDetailUtils.getBigDecimalDefaultOrValue(currRowX, rowMeta, "periodoutamount");

                // A row with both amounts zero is never emitted. Otherwise, with subElementIds
                // {201} and filter_qty_amt false, an element with costsubelement 201 is kept and
                // 202 is dropped; an empty set or filter_qty_amt true keeps both.
                if (BigDecimal.ZERO.compareTo(periodinamount) != 0 || BigDecimal.ZERO.compareTo(periodoutamount) != 0) {
                    if (subElementIds.isEmpty() || filter_qty_amt) {
                        collector.collect(currRowX);
                    } else if (subElementIds.contains(costsubelement)) {
                        collector.collect(currRowX);
                    }
                }

            }
        }
    }

    /**
     * 要拷贝备份的字段直接拷贝，要还原的字段要设置默认值
     */
    private Object[] copyRow(RowX row,
                             RowMeta rowMeta) {

        // Copies each field by position, except noupdatecalfields and subentryentityjson, which
        // receive a single space whatever the source row held.
        Object[] currRowVals = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            if ("noupdatecalfields".equals(rowMeta.getFieldName(i))) {
                currRowVals[i] = " ";
            } else if ("subentryentityjson".equals(rowMeta.getFieldName(i))) {
                currRowVals[i] = " ";
            } else {
                currRowVals[i] = row.get(i);
            }
        }

        return currRowVals;
    }

    /**
     * Same meta as the input, since reduce only writes into copies laid out by it.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
