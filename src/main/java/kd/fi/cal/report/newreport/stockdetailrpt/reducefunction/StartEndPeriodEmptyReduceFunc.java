/*
 * Fills gaps in a grouped stock-detail row stream by adding zero-valued opening ("period") and
 * closing ("period_all") rows for each configured year and period that the group lacks. reduce
 * first forwards every incoming row unchanged. While doing so it records which periods already
 * have opening or closing rows and keeps the group's identity fields from the last non-ignored
 * row, and it then emits the filler rows. copyMap turns the constructor's encoded period list into
 * the year-to-periods map that both filler passes read, and getResultRowMeta reports the input
 * schema so filler rows share the input layout.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * 如果期初期末为空记录为空，则赋值空数据
 */
public class StartEndPeriodEmptyReduceFunc extends GroupReduceFunction {

    /**
     * Schema used to read input columns by name and to size and fill the new rows; it is also
     * returned as the output schema.
     */
    private RowMeta rowMeta;
    /**
     * Values of bizentityobject whose rows are forwarded at once, without being counted as
     * existing periods or feeding the identity fields.
     */
    private List<String> ignore;
    /**
     * Periods encoded as year * 100 + period, e.g. 202403 for period 3 of 2024; decoded by
     * copyMap.
     */
    private List<Integer> periodNumber;

    public StartEndPeriodEmptyReduceFunc(RowMeta rowMeta, List<Integer> periodNumber, List<String> ignore) {
        this.rowMeta = rowMeta;
        this.ignore = ignore;
        this.periodNumber = periodNumber;
    }



    /**
     * Walks the group once, so the output is all input rows first, then the opening fillers, then
     * the closing fillers.
     */
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Year to the periods that already have an opening row in this group; curEnd does the same
        // for closing rows.
        Map<Integer, List<Integer>> cur = new HashMap<>(16);
        Map<Integer, List<Integer>> curEnd = new HashMap<>(16);
        Map<Integer, List<Integer>> yearAndPeriod = copyMap(periodNumber);
        // These identity values are overwritten by each non-ignored row, so filler rows carry the
        // values of the last such row; if no row qualifies they keep these initial values.
        Long material = 0L;
        Long calorg = 0L;
        Long costaccount = 0L;
        Long baseunit = 0L;
        Long currency = 0L;
        Long materialgroup = 0L;
        String materialmodelnum = null;
        String bizentityobject = null;
        Iterator<RowX> iterator = iterable.iterator();
        while (iterator.hasNext()) {
            RowX row = iterator.next();
            String bizEntityObject = (String) StockDetailUtils.getRowValue(row, rowMeta, "bizentityobject");
            // 忽略的业务实体标识直接收集
            if (ignore.contains(bizEntityObject)) {
                collector.collect(row);
                continue;
            }
            // A missing year or period is read as 0.
            int year = StockDetailUtils.getRowValue(row, rowMeta, "year") == null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(row, rowMeta, "year").toString());
            Integer curPeriod = StockDetailUtils.getRowValue(row, rowMeta, "period") == null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(row, rowMeta, "period").toString());
            material = StockDetailUtils.getRowValue(row, rowMeta, "material") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "material").toString());
            costaccount = StockDetailUtils.getRowValue(row, rowMeta, "costaccount") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "costaccount").toString());
            calorg = StockDetailUtils.getRowValue(row, rowMeta, "calorg") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "calorg").toString());
            // Unlike material, calorg, costaccount and currency, which become 0 when absent,
            // baseunit and materialgroup stay null.
            baseunit = (Long) (StockDetailUtils.getRowValue(row, rowMeta, "baseunit") == null ? null : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "baseunit").toString()));
            currency = StockDetailUtils.getRowValue(row, rowMeta, "currency") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "currency").toString());
            materialgroup = (Long) (StockDetailUtils.getRowValue(row,rowMeta,"materialgroup") == null ? null :
                    Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "materialgroup").toString()));
            materialmodelnum =  StockDetailUtils.getRowValue(row, rowMeta, "materialmodelnum") == null ? null
                            : StockDetailUtils.getRowValue(row, rowMeta, "materialmodelnum").toString();
            bizentityobject = StockDetailUtils.getStringDefaultOrValue(row,rowMeta,"bizentityobject");
            // Only opening and closing rows are recorded, and a period repeated within a year is
            // stored once; every non-ignored row is still forwarded below.
            if ("period".equals(bizentityobject)) {
                // 期初记录
                if (!cur.containsKey(year)) {
                    List<Integer> p = new ArrayList<>(16);
                    p.add(curPeriod);
                    cur.put(year, p);
                } else {
                    List<Integer> p = cur.get(year);
                    if (!p.contains(curPeriod)) {
                        p.add(curPeriod);
                    }
                }
            }

            if ("period_all".equals(bizentityobject)) {
                // 期末记录
                if (!curEnd.containsKey(year)) {
                    List<Integer> p = new ArrayList<>(16);
                    p.add(curPeriod);
                    curEnd.put(year, p);
                } else {
                    List<Integer> p = curEnd.get(year);
                    if (!p.contains(curPeriod)) {
                        p.add(curPeriod);
                    }
                }
            }
            collector.collect(row);
        }

        // For configured {2024: [1, 2, 3]} and an existing opening row only for 2024 period 2,
        // this pass emits opening rows for periods 1 and 3. Years in cur that are not configured
        // are never visited.
        for (Map.Entry<Integer, List<Integer>> entry : yearAndPeriod.entrySet()) {
            Integer year = entry.getKey();
            // 复制一份，保留全部期间供期末补充使用
            List<Integer> totalPeriods = new ArrayList<>(entry.getValue());
            List<Integer> curPeriod = cur.get(year);
            if (curPeriod != null) {
                // 剔除掉当前年度已经有的期间
                totalPeriods.removeAll(curPeriod);
            }
            // A year whose configured periods all have opening rows produces nothing.
            if (totalPeriods == null || totalPeriods.isEmpty()) {
                continue;
            }
            for (Integer restPeriod : totalPeriods) {
                // 补充期初记录
                RowX row = new RowX(rowMeta.getFieldCount());
                // Filler rows copy the group's identity fields and set month and period to the
                // missing period. They zero the quantity and amount columns and leave the
                // remaining columns unset.
                StockDetailUtils.setRowValue(row, rowMeta, "year", year);
                StockDetailUtils.setRowValue(row,rowMeta,"yearshow",String.valueOf(year));
                StockDetailUtils.setRowValue(row, rowMeta, "material", material);
                StockDetailUtils.setRowValue(row,rowMeta,"materialgroup",materialgroup);
                StockDetailUtils.setRowValue(row, rowMeta, "baseunit", baseunit);
                StockDetailUtils.setRowValue(row, rowMeta, "currency", currency);
                StockDetailUtils.setRowValue(row, rowMeta, "month", restPeriod);
                StockDetailUtils.setRowValue(row, rowMeta, "period", restPeriod);
                StockDetailUtils.setRowValue(row, rowMeta, "calorg", calorg);
                StockDetailUtils.setRowValue(row, rowMeta, "costaccount", costaccount);
                StockDetailUtils.setRowValue(row, rowMeta, "materialmodelnum", materialmodelnum);
                StockDetailUtils.setRowValue(row, rowMeta, "periodinqty", BigDecimal.ZERO);
                StockDetailUtils.setRowValue(row, rowMeta, "periodbeginqty", BigDecimal.ZERO);
                StockDetailUtils.setRowValue(row, rowMeta, "periodinamount", BigDecimal.ZERO);
                StockDetailUtils.setRowValue(row, rowMeta, "periodbeginactualcost", BigDecimal.ZERO);
                StockDetailUtils.setRowValue(row, rowMeta, "periodinqtybak", BigDecimal.ZERO);
                StockDetailUtils.setRowValue(row, rowMeta, "periodinamountbak", BigDecimal.ZERO);
                // Marks the row as an opening entry with priority keys "0", against "1" on closing
                // fillers.
                StockDetailUtils.setRowValue(row, rowMeta, "billtypename", "startPeriodName");
                StockDetailUtils.setRowValue(row, rowMeta, "bizentityobject", "period");
                StockDetailUtils.setRowValue(row, rowMeta, "priorityorder_first", "0");
                StockDetailUtils.setRowValue(row, rowMeta, "priorityorder", "0");
                collector.collect(row);
            }
        }

        // Works on the configured lists themselves rather than copies. The opening pass already
        // copied them, so its output is unaffected, and yearAndPeriod is not read after this loop.
        for (Map.Entry<Integer, List<Integer>> entry : yearAndPeriod.entrySet()) {
            Integer year = entry.getKey();
            List<Integer> totalPeriods = entry.getValue();
            List<Integer> curPeriod = curEnd.get(year);
            if (curPeriod != null) {
                // 剔除掉当前年度已经有的期间
                totalPeriods.removeAll(curPeriod);
            }
            if (totalPeriods == null || totalPeriods.isEmpty()) {
                continue;
            }
            for (Integer restPeriod : totalPeriods) {
                // 期末记录
                RowX row = new RowX(rowMeta.getFieldCount());
                StockDetailUtils.setRowValue(row, rowMeta, "year", year);
                StockDetailUtils.setRowValue(row,rowMeta,"yearshow",String.valueOf(year));
                StockDetailUtils.setRowValue(row, rowMeta, "material", material);
                StockDetailUtils.setRowValue(row,rowMeta,"materialgroup",materialgroup);
                StockDetailUtils.setRowValue(row, rowMeta, "baseunit", baseunit);
                StockDetailUtils.setRowValue(row, rowMeta, "currency", currency);
                StockDetailUtils.setRowValue(row, rowMeta, "month", restPeriod);
                StockDetailUtils.setRowValue(row, rowMeta, "period", restPeriod);
                StockDetailUtils.setRowValue(row, rowMeta, "calorg", calorg);
                StockDetailUtils.setRowValue(row, rowMeta, "costaccount", costaccount);
                StockDetailUtils.setRowValue(row, rowMeta, "materialmodelnum", materialmodelnum);
                StockDetailUtils.setRowValue(row, rowMeta, "periodinqty", BigDecimal.ZERO);
                StockDetailUtils.setRowValue(row, rowMeta, "periodbeginqty", BigDecimal.ZERO);
                StockDetailUtils.setRowValue(row, rowMeta, "periodinamount", BigDecimal.ZERO);
                StockDetailUtils.setRowValue(row, rowMeta, "periodbeginactualcost", BigDecimal.ZERO);
                StockDetailUtils.setRowValue(row, rowMeta, "periodinqtybak", BigDecimal.ZERO);
                StockDetailUtils.setRowValue(row, rowMeta, "periodinamountbak", BigDecimal.ZERO);
                // A closing filler differs from an opening one only in billtypename,
                // bizentityobject and the priority keys.
                StockDetailUtils.setRowValue(row, rowMeta, "billtypename", "periodEndName");
                StockDetailUtils.setRowValue(row, rowMeta, "bizentityobject", "period_all");
                StockDetailUtils.setRowValue(row, rowMeta, "priorityorder_first", "1");
                StockDetailUtils.setRowValue(row, rowMeta, "priorityorder", "1");
                collector.collect(row);
            }
        }
    }

    /**
     * Passed-through and filler rows share this one layout, which is why new rows are sized by
     * rowMeta.getFieldCount().
     */
    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * Builds a new year-to-periods map by splitting each code with / 100 and % 100. For example,
     * 202401, 202402, 202401 and 202501 give {2024: [1, 2], 2025: [1]}, with repeats kept once in
     * first-seen order. An empty list gives an empty map, and reduce then emits no fillers.
     */
    public Map<Integer, List<Integer>> copyMap(List<Integer> periodNumber) {
        Map<Integer, List<Integer>> copy = new HashMap<>(16);
        for (Integer yearPeriod : periodNumber) {
            int year = yearPeriod / 100;
            int period = yearPeriod % 100;
            if (!copy.containsKey(year)) {
                List<Integer> p = new ArrayList<>(16);
                p.add(period);
                copy.put(year, p);
            } else {
                List<Integer> p = copy.get(year);
                if (!p.contains(period)) {
                    p.add(period);
                }
                copy.put(year, p);
            }
        }
        return copy;
    }


}
