/*
 * Builds running stock balances for one group of stock ledger rows and adds opening and closing
 * rows for that group, as the reduce step of a grouped dataset job. reduce sorts the group, sums
 * opening balances in a first pass, then walks the rows again and writes a running end quantity
 * and amount into each non-ignored row. In detail mode it also inserts a closing row for each bill
 * whenever the bill id changes. Rows are buffered and emitted, with a synthetic opening row and a
 * group closing row, only when the start-period check, the quantity and amount show conditions and
 * the zero-movement filter all pass. createDataSet, RowXIterator and getRowx convert between RowX
 * and the dataset, and getAccountYearAndStartPeriod parses each account's start year and period.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * 期初期末类型预处理算子
 */
public class CombinePeriodReduceFunc extends GroupReduceFunction{

    private static final long serialVersionUID = 1L;
    /**
     * Schema for both input and output rows. It builds the dataset, resolves every value read or
     * written by name, and sets the width of each synthetic RowX.
     */
    private RowMeta rowMeta;
    /**
     * Sort columns applied before both passes. The running balance written into each row depends
     * on this order, so changing it changes every end value.
     */
    private String[] order;
    //参数
    private StockDetailRptParam param;
    //忽略的单据类型
    private List<String> ignore;

    /**
     * Stores the arguments without checking them. reduce dereferences param and ignore on every
     * call, so both must be non-null.
     */
    public CombinePeriodReduceFunc(RowMeta rowMeta,String[] order,StockDetailRptParam param,List<String> ignore){
        this.rowMeta = rowMeta;
        this.order = order;
        this.param  = param;
        this.ignore = ignore;
    }

    /**
     * Reads the whole group, computes every balance, and collects nothing until the end. It then
     * emits either all of the buffered rows plus two synthetic rows, or nothing at all.
     */
    @Override
    public void reduce(Iterable<RowX> iterable,Collector collector){
        //从取出来的数据拼接期初
        Integer year = 0;
        Integer month = 0;
        Integer period = 0;
        Long material = null;
        Long costaccount = null;
        Long calorg = null;
        Long baseunit = null;
        Long currency = null;
        Long materialgroup = 0L;
        String materialmodelnum = null;
        // Rebuilt on each call. The key is the cost account id as a string and the value is
        // {startYear, startPeriod}. getAccountAndStartPeriod must return a non-null list.
        Map<String,int[]> accountYearAndStartPeriod = getAccountYearAndStartPeriod(param.getAccountAndStartPeriod());

        BigDecimal periodbeginqtySum = BigDecimal.ZERO;
        BigDecimal periodbeginactualcostSum = BigDecimal.ZERO;
        //期初到指定截止期间期末数量/金额
        BigDecimal periodendqty_startend = BigDecimal.ZERO;
        BigDecimal periodendamount_startend = BigDecimal.ZERO;
        //期初到截止期间暂存值，用于判断是否输出行记录（同一来源单据分悬挂的行，期初期末生成到收发明细行下方）
        BigDecimal pre_periodendqty_startend = BigDecimal.ZERO;
        BigDecimal pre_periodendamount_startend = BigDecimal.ZERO;

        // Also starts as the opening totals. The group closing row falls back to these when the
        // group has no in or out movement.
        BigDecimal sum_periodendqty = BigDecimal.ZERO;
        BigDecimal sum_periodendamt = BigDecimal.ZERO;

        //为期初拼入一条物料明细记录
        RowX material_detail_pre = null;
        RowX matreial_detail_cur = null;

        // 排序order
        DataSet curDataSet = createDataSet(iterable,rowMeta);
        // orderBy returns a new dataset, so the reassignment is required. Without it both loops
        // would read unsorted rows.
        curDataSet = curDataSet.orderBy(order);
        //原始数据循环一次,拿到期初金额数量
        for (Row row : curDataSet.copy()){
            String bizEntityObject = (String) StockDetailUtils.getRowValue(row,rowMeta,"bizentityobject");
            // Opening rows. A balance row contributes periodbeginqty and periodbeginactualcost,
            // and the two begin rows contribute their periodinqtybak and periodinamountbak.
            // Example: a balance row of 10/100 and a begin_in row of 5/40 give totals of 15 and
            // 140, and all four running totals start at those values.
            if("balance".equals(bizEntityObject) || "cal_costrecord_begin_out".equals(bizEntityObject)
                    || "cal_costrecord_begin_in".equals(bizEntityObject)){
                BigDecimal periodbeginqty = row.getBigDecimal("periodbeginqty");
                BigDecimal periodbeginactualcost = row.getBigDecimal("periodbeginactualcost");
                if("cal_costrecord_begin_out".equals(bizEntityObject)
                        || "cal_costrecord_begin_in".equals(bizEntityObject)){
                    periodbeginqty = row.getBigDecimal("periodinqtybak");
                    periodbeginactualcost = row.getBigDecimal("periodinamountbak");
                }
                periodbeginqtySum = periodbeginqtySum.add(periodbeginqty);
                periodbeginactualcostSum = periodbeginactualcostSum.add(periodbeginactualcost);
                periodendqty_startend = periodendqty_startend.add(periodbeginqty);
                periodendamount_startend = periodendamount_startend.add(periodbeginactualcost);
                // Keeps the opening snapshot that the first bill closing row starts from.
                pre_periodendqty_startend = periodendqty_startend;
                pre_periodendamount_startend = periodendamount_startend;
                sum_periodendqty = sum_periodendqty.add(periodbeginqty);
                sum_periodendamt = sum_periodendamt.add(periodbeginactualcost);
            }
        }


        // Running balance carried from row to row. It begins at the opening totals, and after the
        // loop it is the group's final end balance.
        BigDecimal preQty = periodbeginqtySum;
        BigDecimal preMoney = periodbeginactualcostSum;
        Long preEntryId = 0L;
        Long curEntryId = 0L;
        Long curId = 0L;
        Long preId = 0L;
        // Group-wide movement totals, used only by the group closing row.
        BigDecimal sum_periodinqty = BigDecimal.ZERO;
        BigDecimal sum_periodinamount = BigDecimal.ZERO;
        BigDecimal sum_periodoutqty = BigDecimal.ZERO;
        BigDecimal sum_periodoutamount = BigDecimal.ZERO;

        // Per-bill movement accumulators. Each is reduced by the previous bill's share whenever a
        // bill closing row is written.
        BigDecimal sum_in_qty = BigDecimal.ZERO;
        BigDecimal sum_out_qty = BigDecimal.ZERO;
        BigDecimal sum_in = BigDecimal.ZERO;
        BigDecimal sum_out = BigDecimal.ZERO;
        Integer cur_index_adj = null;
        Long costElementId = null;
        Long costSubElementId = null;
        Object bizdate = null;
        Object auditdate = null;
        Object bookdate = null;
        Object billno  = null;


        // Per-bill movement flags. The first flag covers any quantity or amount, the second covers
        // amounts only. Both reset when the bill id changes in detail mode.
        boolean bill_in_out = false;
        boolean bill_in_out_amt = false;
        // pre_ values hold what the previous row left behind. A bill closing row is built from
        // them once the next bill's first row is seen.
        BigDecimal pre_sum_in_qty = BigDecimal.ZERO;
        BigDecimal pre_sum_out_qty = BigDecimal.ZERO;
        BigDecimal pre_sum_in = BigDecimal.ZERO;
        BigDecimal pre_sum_out = BigDecimal.ZERO;

        Integer pre_cur_index_adj = null;
        Long pre_costElementId = null;
        Long pre_costSubElementId = null;
        Object pre_bizdate = null;
        Object pre_auditdate = null;
        Object pre_bookdate = null;
        Object pre_billno = null;
        Object pre_bizEntryEntity = null;

        boolean pre_in_out = false;
        boolean pre_in_out_amt = false;

        // Numbers the bill closing rows in orderline, starting from 1.
        int order_seq = 0;
        boolean qty_flag = false;
        boolean amount_flag = false;

        //是否输出
        boolean inOut = !param.isNoshowzeroinout();

        //是否期初记录条件合法
        boolean startPeriodLegal = false;


        // inOut, set above, starts true when zero-movement rows may show. With the filter on, it
        // becomes true only once a non-ignored row carries a nonzero in or out value. Like
        // startPeriodLegal, once true it stays true for the group.
        boolean noshowzeroinout = param.isNoshowzeroinout();


		// Output buffer. Collection waits until the show conditions, which depend on the final
		// balance, are known.
		List<RowX> cur = new ArrayList<>();
		for (Row r : curDataSet){
            // Copies the row into a writable RowX so that end balances can be set on it and it can
            // be buffered.
            RowX row = getRowx(r);
            String bizEntityObject = (String) StockDetailUtils.getRowValue(row,rowMeta,"bizentityobject");

            // Begin rows were already counted in the opening totals. They are skipped here, so
            // they are neither output nor used for the key values below.
            if ("cal_costrecord_begin_out".equals(bizEntityObject)
                    || "cal_costrecord_begin_in".equals(bizEntityObject)) {
                continue;
            }
            // Key values are re-read from every row. The synthetic rows use those of the last row
            // processed. A null becomes 0, or null for materialmodelnum.
            year = StockDetailUtils.getRowValue(row, rowMeta, "year") == null
                    ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(row, rowMeta, "year").toString());
            month = StockDetailUtils.getRowValue(row, rowMeta, "period") == null
                    ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(row, rowMeta, "period").toString());
            period = StockDetailUtils.getRowValue(row, rowMeta, "month") == null
                    ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(row, rowMeta, "month").toString());
            material = StockDetailUtils.getRowValue(row, rowMeta, "material") == null
                    ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "material").toString());
            costaccount = StockDetailUtils.getRowValue(row, rowMeta, "costaccount") == null
                    ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "costaccount").toString());
            calorg = StockDetailUtils.getRowValue(row, rowMeta, "calorg") == null
                    ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "calorg").toString());
            baseunit = StockDetailUtils.getRowValue(row, rowMeta, "baseunit") == null
                    ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "baseunit").toString());
            currency = StockDetailUtils.getRowValue(row, rowMeta, "currency") == null
                    ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "currency").toString());
            materialgroup = StockDetailUtils.getRowValue(row, rowMeta, "materialgroup") == null
                    ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "materialgroup").toString());
            materialmodelnum = StockDetailUtils.getRowValue(row, rowMeta, "materialmodelnum") == null
                    ? null : StockDetailUtils.getRowValue(row, rowMeta, "materialmodelnum").toString();

            // Non-ignored rows take part in the running balance. Ignored initbalance and balance
            // rows only affect the start-period check. Any other ignored row is dropped.
            if (!ignore.contains(bizEntityObject)) {
                BigDecimal periodinqty = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodinqtybak");

                BigDecimal periodoutqty = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodoutqty");
                //行分录id
                curEntryId = StockDetailUtils.getRowValue(row, rowMeta, "entryid")
                        == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "entryid").toString());
                bizdate = StockDetailUtils.getRowValue(row, rowMeta, "bizdate");
                auditdate = StockDetailUtils.getRowValue(row, rowMeta, "audittime");
                bookdate = StockDetailUtils.getRowValue(row, rowMeta, "bookdate");
                cur_index_adj = StockDetailUtils.getRowValue(row, rowMeta, "cur_index_adjust")
                        == null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(row, rowMeta, "cur_index_adjust").toString());
                //单据头id
                curId = StockDetailUtils.getRowValue(row, rowMeta, "billid")
                        == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "billid").toString());
                billno = StockDetailUtils.getRowValue(row, rowMeta, "billno");

                // In detail mode, a repeat of the previous row's nonzero entry id contributes no
                // quantity, though its amounts still count. Example: entry 7 arrives twice with
                // qty 5, and the running quantity rises by 5, not 10.
                if (param.isShowDetail() && curEntryId != 0 && curEntryId.compareTo(preEntryId) == 0) {
                    periodinqty = BigDecimal.ZERO;
                    periodoutqty = BigDecimal.ZERO;
                }

                // A new bill id clears the per-bill flags before this row sets them again.
                if (param.isShowDetail() && curId.compareTo(preId) != 0) {
                    if (bill_in_out) {
                        bill_in_out = false;
                    }
                }
                if (param.isShowDetail() && curId.compareTo(preId) != 0) {
                    if (bill_in_out_amt) {
                        bill_in_out_amt = false;
                    }
                }

                BigDecimal periodinamount = BigDecimal.ZERO;
                // Standard cost difference bills take their in amount from periodinamount. All
                // other types use periodinamountbak.
                if("cal_stdcostdiffbill".equals(bizEntityObject)){
                    periodinamount = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodinamount");
                }else{
                    periodinamount = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodinamountbak");
                }

                BigDecimal periodoutamount = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodoutamount");
                // Any nonzero in or out value on a kept row is enough to allow the group to be
                // output.
                if (noshowzeroinout) {
                    //有一个不为 0 ，则输出
                    if (BigDecimal.ZERO.compareTo(periodinqty) != 0
                            || BigDecimal.ZERO.compareTo(periodinamount) != 0
                            || BigDecimal.ZERO.compareTo(periodoutqty) != 0
                            || BigDecimal.ZERO.compareTo(periodoutamount) != 0) {
                        inOut = true;
                    }
                } else {
                    inOut = true;
                }

                if (!(BigDecimal.ZERO.compareTo(periodinqty) == 0
                        && BigDecimal.ZERO.compareTo(periodinamount) == 0
                        && BigDecimal.ZERO.compareTo(periodoutqty) == 0
                        && BigDecimal.ZERO.compareTo(periodoutamount) == 0)) {
                    bill_in_out = true;
                }

                if (!(BigDecimal.ZERO.compareTo(periodinamount) == 0
                        && BigDecimal.ZERO.compareTo(periodoutamount) == 0)) {
                    bill_in_out_amt = true;
                }

                // Cost element ids are tracked only in detail mode. Elsewhere they keep their null
                // start values.
                if (param.isShowDetail()) {
                    costElementId = StockDetailUtils.getRowValue(row, rowMeta, "costelement")
                            == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "costelement").toString());
                    costSubElementId = StockDetailUtils.getRowValue(row, rowMeta, "costsubelement")
                            == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "costsubelement").toString());
                    Long costsubelement = StockDetailUtils.getRowValue(row, rowMeta, "costsubelement")
                            == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "costsubelement").toString());
                    // Long compared with a long literal unboxes, so this is a numeric comparison.
                    // The latest matching row becomes the current candidate, and the first one is
                    // also kept as the pending one.
                    if (costsubelement == 773175233367685120L) {
                        matreial_detail_cur = row;
                        if (material_detail_pre == null) {
                            material_detail_pre = matreial_detail_cur;
                        }
                    }
                }

                String costAccountStr = costaccount + "";
                // Marks the group legal once any row is at or after its account's start. Example:
                // start {2023,4} makes 2023/5 and 2024/1 legal but not 2023/3. An account missing
                // from the map leaves the flag unchanged.
                if (accountYearAndStartPeriod != null && accountYearAndStartPeriod.get(costAccountStr) != null) {
                    int[] yearAndPeriod = accountYearAndStartPeriod.get(costAccountStr);
                    int startYear = yearAndPeriod[0];
                    int startPeriod = yearAndPeriod[1];
                    if (year > startYear || (year == startYear && startPeriod <= month)) {
                        startPeriodLegal = true;
                    }
                }

                // Example: preQty 15, in 10, out 3 writes periodendqty 22, and the next row starts
                // from 22.
                BigDecimal curPeriodQty = periodinqty.subtract(periodoutqty);
                BigDecimal curPeriodMoney = periodinamount.subtract(periodoutamount);
                StockDetailUtils.setRowValue(row, rowMeta,"periodendqty", preQty.add(curPeriodQty));
                StockDetailUtils.setRowValue(row, rowMeta,"periodendamount", preMoney.add(curPeriodMoney));

                // Reads the stored values back, so the next row continues from exactly what was
                // written.
                preQty = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta,"periodendqty");
                preMoney = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta,"periodendamount");

                sum_periodinqty = sum_periodinqty.add(periodinqty);
                sum_periodinamount = sum_periodinamount.add(periodinamount);
                sum_periodoutqty = sum_periodoutqty.add(periodoutqty);
                sum_periodoutamount = sum_periodoutamount.add(periodoutamount);

                sum_in_qty = sum_in_qty.add(periodinqty);
                sum_out_qty = sum_out_qty.add(periodoutqty);
                sum_in = sum_in.add(periodinamount);
                sum_out = sum_out.add(periodoutamount);
                // In detail mode only rows with a nonzero amount are buffered. Quantity-only rows
                // still move the balances but are not output.
                if (param.isShowDetail()) {
                    if (!(BigDecimal.ZERO.compareTo(periodinamount) == 0
                            && BigDecimal.ZERO.compareTo(periodoutamount) == 0)) {
                        cur.add(row);
                    }
                    // A bill boundary. The closing row describes the previous bill through the
                    // pre_ values, while the key values come from the current row.
                    if (preId != 0 && Long.compare(preId, curId) != 0) {
                        //拼接期初
                        if (!pre_in_out_amt && BigDecimal.ZERO.compareTo(pre_sum_in) == 0
                                && BigDecimal.ZERO.compareTo(pre_sum_out) == 0) {
                            if (material_detail_pre != null) {
                                cur.add(material_detail_pre);
                            }
                        }

                        //拼接期末
                        if (pre_in_out) {
                            // Closing row for the previous bill. Fields not set here are left as
                            // the new RowX holds them.
                            RowX detail_id_row = new RowX(this.rowMeta.getFieldCount());
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"year", year);
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"yearshow", String.valueOf(year));
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"material", material);
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"month", period);
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"period", period);
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"costaccount", costaccount);
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"calorg", calorg);
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"baseunit", baseunit);
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"currency", currency);
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"materialgroup", materialgroup);
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"materialmodelnum", materialmodelnum);
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"periodinqty", pre_sum_in_qty);
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"periodinamount", pre_sum_in);
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"periodoutqty", pre_sum_out_qty);
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"periodoutamount", pre_sum_out);
                            // If the previous bill moved no quantity, the carried end value is
                            // used. Otherwise the end value is the carried value plus in minus
                            // out. Example: carried 15, in 10, out 3 gives 22.
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"periodendqty",
                                    (BigDecimal.ZERO.compareTo(pre_sum_in_qty) == 0
                                            && BigDecimal.ZERO.compareTo(pre_sum_out_qty) == 0 ? pre_periodendqty_startend :
                                            pre_sum_in_qty.add(pre_periodendqty_startend).subtract(pre_sum_out_qty)));//预期期末数量
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"periodendamount",
                                    (BigDecimal.ZERO.compareTo(pre_sum_in) == 0
                                            && BigDecimal.ZERO.compareTo(pre_sum_out) == 0)
                                            ? pre_periodendamount_startend : pre_sum_in.add(pre_periodendamount_startend).subtract(pre_sum_out));//预期期末金额
                            // Prefixes the previous bill's object type. priorityorder_first 1 sits
                            // between the opening row's 0 and the group closing row's 2.
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"bizentityobject", "period_all_detail_" + pre_bizEntryEntity);
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"priorityorder_first", "1");
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"priorityorder", "0");
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"billtypename", "periodEndName");
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"bookdate", pre_bookdate);
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"bizdate", pre_bizdate);
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"audittime", pre_auditdate);
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"cur_index_adjust", pre_cur_index_adj);
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"entryid", preEntryId);
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"costelement", pre_costElementId);
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"costsubelement", pre_costSubElementId);
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"billid", preId);
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"billno", pre_billno);
                            StockDetailUtils.setRowValue(detail_id_row, rowMeta,"orderline", ++order_seq);
                            cur.add(detail_id_row);
                            // Removes the closed bill's share, so the sums now hold only the
                            // current row's values. Example: bill A took in 10 and this row of
                            // bill B takes in 4, so 14 minus 10 leaves 4.
                            sum_in_qty = sum_in_qty.subtract(pre_sum_in_qty);
                            sum_in = sum_in.subtract(pre_sum_in);
                            sum_out_qty = sum_out_qty.subtract(pre_sum_out_qty);
                            sum_out = sum_out.subtract(pre_sum_out);
                            // The next bill closing row starts from this row's end balance.
                            pre_periodendqty_startend = StockDetailUtils.getBigDecimalDefaultOrValue(detail_id_row, rowMeta,"periodendqty");
                            pre_periodendamount_startend = StockDetailUtils.getBigDecimalDefaultOrValue(detail_id_row, rowMeta,"periodendamount");

                            // Clears the flags carried for the closed bill and moves the pending
                            // material row to the current bill's candidate.
                            pre_in_out = false;
                            pre_in_out_amt = false;
                            material_detail_pre = matreial_detail_cur;

                        }
                    }
                    // Snapshot taken after the boundary test, so the next row compares against
                    // this row's bill.
                    preEntryId = curEntryId;
                    preId = curId;
                    pre_sum_in = sum_in;
                    pre_sum_out = sum_out;
                    pre_sum_in_qty = sum_in_qty;
                    pre_sum_out_qty = sum_out_qty;
                    pre_bookdate = bookdate;
                    pre_auditdate = auditdate;
                    pre_bizdate = bizdate;
                    pre_bizEntryEntity = bizEntityObject;
                    pre_cur_index_adj = cur_index_adj;
                    pre_costSubElementId = costSubElementId;
                    pre_costElementId = costElementId;
                    pre_billno = billno;
                    // OR-ed so that movement on any row of a bill marks the bill. The flags clear
                    // only when a bill closing row is written.
                    pre_in_out = pre_in_out || bill_in_out;
                    pre_in_out_amt = pre_in_out_amt || bill_in_out_amt;
                } else {
                    // In summary mode every non-ignored row is buffered, whatever its amounts.
                    cur.add(row);
                }
            } else if ("initbalance".equals(bizEntityObject) || "balance".equals(bizEntityObject)) {

                //期初单 不按照显示期间过滤
                long costAccountNumber = costaccount;
                String costAccountStr = costAccountNumber + "";
                if (accountYearAndStartPeriod != null && accountYearAndStartPeriod.get(costAccountStr) != null) {
                    int[] yearAndPeriod = accountYearAndStartPeriod.get(costAccountStr);
                    int startYear = yearAndPeriod[0];
                    int startPeriod = yearAndPeriod[1];
                    if (year > startYear || (year == startYear && startPeriod <= month)) {
                        startPeriodLegal = true;
                        if ("initbalance".equals(bizEntityObject)) {
                            cur.add(row);
                        }
                    } else {
                        continue;
                    }

                } else {
                    continue;
                }
            }
        }

		// 期末明细：最后一个单据
		if (param.isShowDetail()) {
			//拼接期初
		    if (!pre_in_out_amt && BigDecimal.ZERO.compareTo(pre_sum_in) == 0
		            && BigDecimal.ZERO.compareTo(pre_sum_out) == 0) {
		        // After the loop, the last bill has no following boundary, so its material row and
		        // closing row are added here with the same tests as inside the loop.
		        if (material_detail_pre != null) {
		        	cur.add(material_detail_pre);
		        }
		    }

		    //拼接期末
		    if (pre_in_out) {
		        // Closing row for the last bill, built from the same pre_ values and formulas as
		        // the in-loop version.
		        RowX detail_id_row = new RowX(this.rowMeta.getFieldCount());
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"year", year);
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"yearshow", String.valueOf(year));
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"material", material);
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"month", period);
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"period", period);
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"costaccount", costaccount);
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"calorg", calorg);
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"baseunit", baseunit);
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"currency", currency);
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"materialgroup", materialgroup);
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"materialmodelnum", materialmodelnum);
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"periodinqty", pre_sum_in_qty);
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"periodinamount", pre_sum_in);
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"periodoutqty", pre_sum_out_qty);
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"periodoutamount", pre_sum_out);
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"periodendqty",
		                (BigDecimal.ZERO.compareTo(pre_sum_in_qty) == 0 && BigDecimal.ZERO.compareTo(pre_sum_out_qty) == 0 ? pre_periodendqty_startend :
		                        pre_sum_in_qty.add(pre_periodendqty_startend).subtract(pre_sum_out_qty)));//预期期末数量
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"periodendamount",
		                (BigDecimal.ZERO.compareTo(pre_sum_in) == 0 && BigDecimal.ZERO.compareTo(pre_sum_out) == 0)
		                        ? pre_periodendamount_startend : pre_sum_in.add(pre_periodendamount_startend).subtract(pre_sum_out));//预期期末金额
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"bizentityobject", "period_all_detail_" + pre_bizEntryEntity);
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"priorityorder_first", "1");
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"priorityorder", "0");
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"billtypename", "periodEndName");
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"bookdate", pre_bookdate);
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"bizdate", pre_bizdate);
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"audittime", pre_auditdate);
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"cur_index_adjust", pre_cur_index_adj);
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"entryid", preEntryId);
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"costelement", pre_costElementId);
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"costsubelement", pre_costSubElementId);
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"billid", preId);
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"billno", pre_billno);
		        StockDetailUtils.setRowValue(detail_id_row, rowMeta,"orderline", ++order_seq);
		        cur.add(detail_id_row);

		    }
		}

		// Show conditions for the final end balance: A means zero, B nonzero, C positive, D
		// negative. A null or empty condition always passes, and any other code fails.
		String amountShowCondition = param.getAmountShowCondition();
		String qtyShowCondition = param.getQtyShowCondition();


		// Example: condition C with a final quantity of -2 leaves qty_flag false, and the group
		// emits nothing.
		BigDecimal periodendqty = preQty;
		BigDecimal periodendamount = preMoney;
		if (qtyShowCondition != null && "A".equals(qtyShowCondition)
		        && BigDecimal.ZERO.compareTo(periodendqty) == 0) {
		    qty_flag = true;
		} else if (qtyShowCondition != null && "B".equals(qtyShowCondition)
		        && BigDecimal.ZERO.compareTo(periodendqty) != 0) {
		    qty_flag = true;
		} else if (qtyShowCondition != null && "C".equals(qtyShowCondition)
		        && BigDecimal.ZERO.compareTo(periodendqty) < 0) {
		    qty_flag = true;
		} else if (qtyShowCondition != null && "D".equals(qtyShowCondition)
		        && BigDecimal.ZERO.compareTo(periodendqty) > 0) {
		    qty_flag = true;
		}

		if (amountShowCondition != null && "A".equals(amountShowCondition)
		        && BigDecimal.ZERO.compareTo(periodendamount) == 0) {
		    amount_flag = true;
		} else if (amountShowCondition != null && "B".equals(amountShowCondition)
		        && BigDecimal.ZERO.compareTo(periodendamount) != 0) {
		    amount_flag = true;
		} else if (amountShowCondition != null && "C".equals(amountShowCondition)
		        && BigDecimal.ZERO.compareTo(periodendamount) < 0) {
		    amount_flag = true;
		} else if (amountShowCondition != null && "D".equals(amountShowCondition)
		        && BigDecimal.ZERO.compareTo(periodendamount) > 0) {
		    amount_flag = true;
		}
		if (amountShowCondition == null || StringUtils.isEmpty(amountShowCondition)) {
			amount_flag = true;
		}
		if (qtyShowCondition == null || StringUtils.isEmpty(qtyShowCondition)) {
			qty_flag = true;
		}

		// The condition is the same for every buffered row, so the group is output as a whole or
		// suppressed as a whole.
		for (RowX row: cur) {
		    //当显示某个期间会计当期期末数据时，需要有会计当期期初数据
            if (startPeriodLegal && qty_flag && amount_flag && inOut) {
                collector.collect(row);
            }
        }




        //拼接期初期末记录
        if (startPeriodLegal && qty_flag && amount_flag && inOut) {
            // Opening row. Movement is zero and the end balance equals the opening totals, which
            // are also copied into the begin and bak fields. It takes month where the closing rows
            // take period.
            RowX startPeriodRow = new RowX(this.rowMeta.getFieldCount());

            StockDetailUtils.setRowValue(startPeriodRow, rowMeta,"year", year);
            StockDetailUtils.setRowValue(startPeriodRow, rowMeta,"yearshow", String.valueOf(year));
            StockDetailUtils.setRowValue(startPeriodRow, rowMeta,"material", material);
            StockDetailUtils.setRowValue(startPeriodRow, rowMeta,"month", month);
            StockDetailUtils.setRowValue(startPeriodRow, rowMeta,"period", month);
            StockDetailUtils.setRowValue(startPeriodRow, rowMeta,"costaccount", costaccount);
            StockDetailUtils.setRowValue(startPeriodRow, rowMeta,"calorg", calorg);
            StockDetailUtils.setRowValue(startPeriodRow, rowMeta,"baseunit", baseunit);
            StockDetailUtils.setRowValue(startPeriodRow, rowMeta,"currency", currency);
            StockDetailUtils.setRowValue(startPeriodRow, rowMeta,"materialgroup", materialgroup);
            StockDetailUtils.setRowValue(startPeriodRow, rowMeta,"materialmodelnum", materialmodelnum);
            StockDetailUtils.setRowValue(startPeriodRow, rowMeta,"periodinqty", BigDecimal.ZERO);
            StockDetailUtils.setRowValue(startPeriodRow, rowMeta,"periodbeginqty", BigDecimal.ZERO);
            StockDetailUtils.setRowValue(startPeriodRow, rowMeta,"periodinamount", BigDecimal.ZERO);
            // periodendqty_startend is unchanged since the first pass, so this is the opening
            // quantity.
            StockDetailUtils.setRowValue(startPeriodRow, rowMeta,"periodendqty", periodendqty_startend);
            StockDetailUtils.setRowValue(startPeriodRow, rowMeta,"periodendamount", periodendamount_startend);
            StockDetailUtils.setRowValue(startPeriodRow, rowMeta,"periodbeginactualcost", periodbeginactualcostSum);//期初金额
            StockDetailUtils.setRowValue(startPeriodRow, rowMeta,"periodinqtybak", periodbeginqtySum);//期初数量
            StockDetailUtils.setRowValue(startPeriodRow, rowMeta,"periodinamountbak", periodbeginactualcostSum);//期初金额
            StockDetailUtils.setRowValue(startPeriodRow, rowMeta,"billtypename", "startPeriodName");
            StockDetailUtils.setRowValue(startPeriodRow, rowMeta,"bizentityobject", "period");
            StockDetailUtils.setRowValue(startPeriodRow, rowMeta,"priorityorder_first", "0");
            StockDetailUtils.setRowValue(startPeriodRow, rowMeta,"priorityorder", "0");
            collector.collect(startPeriodRow);


            // Group closing row, built from the group-wide movement totals.
            RowX periodEndRow = new RowX(this.rowMeta.getFieldCount());

            StockDetailUtils.setRowValue(periodEndRow, rowMeta,"year", year);
            StockDetailUtils.setRowValue(periodEndRow, rowMeta,"yearshow", String.valueOf(year));
            StockDetailUtils.setRowValue(periodEndRow, rowMeta,"material", material);
            StockDetailUtils.setRowValue(periodEndRow, rowMeta,"month", period);
            StockDetailUtils.setRowValue(periodEndRow, rowMeta,"period", period);
            StockDetailUtils.setRowValue(periodEndRow, rowMeta,"costaccount", costaccount);
            StockDetailUtils.setRowValue(periodEndRow, rowMeta,"calorg", calorg);
            StockDetailUtils.setRowValue(periodEndRow, rowMeta,"baseunit", baseunit);
            StockDetailUtils.setRowValue(periodEndRow, rowMeta,"currency", currency);
            StockDetailUtils.setRowValue(periodEndRow, rowMeta,"materialgroup", materialgroup);
            StockDetailUtils.setRowValue(periodEndRow, rowMeta,"materialmodelnum", materialmodelnum);
            StockDetailUtils.setRowValue(periodEndRow, rowMeta,"periodinqty", sum_periodinqty);
            StockDetailUtils.setRowValue(periodEndRow, rowMeta,"periodinamount", sum_periodinamount);
            StockDetailUtils.setRowValue(periodEndRow, rowMeta,"periodoutqty", sum_periodoutqty);
            StockDetailUtils.setRowValue(periodEndRow, rowMeta,"periodoutamount", sum_periodoutamount);

            // If the group had no quantity movement, the opening total is used. Otherwise the
            // value is opening plus in minus out. Example: 15 + 10 − 3 = 22.
            StockDetailUtils.setRowValue(periodEndRow, rowMeta,"periodendqty",
                    (BigDecimal.ZERO.compareTo(sum_periodinqty) == 0 && BigDecimal.ZERO.compareTo(sum_periodoutqty) == 0) ? sum_periodendqty :
                            sum_periodinqty.add(periodendqty_startend).subtract(sum_periodoutqty));
            StockDetailUtils.setRowValue(periodEndRow, rowMeta,"periodendamount",
                    (BigDecimal.ZERO.compareTo(sum_periodinamount) == 0 && BigDecimal.ZERO.compareTo(sum_periodoutamount) == 0) ? sum_periodendamt :
                            sum_periodinamount.add(periodendamount_startend).subtract(sum_periodoutamount));
            StockDetailUtils.setRowValue(periodEndRow, rowMeta,"bizentityobject", "period_all");

            StockDetailUtils.setRowValue(periodEndRow, rowMeta,"priorityorder_first", "2");
            StockDetailUtils.setRowValue(periodEndRow, rowMeta,"priorityorder", "1");
            StockDetailUtils.setRowValue(periodEndRow, rowMeta,"billtypename", "periodEndName");
            collector.collect(periodEndRow);
        }
    }

    /**
     * Wraps the group's iterator as Object[] rows, so the iterable is consumed once here.
     * Algo.create receives a fixed name string.
     */
    public DataSet createDataSet(Iterable<RowX> iterable,RowMeta rowMeta){
        Algo algo = Algo.create("kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.PeriodEndReduceGroupFunc");
        Iterator<RowX> funcIterator = iterable.iterator();
        return algo.createDataSet(new RowXIterator(funcIterator), rowMeta);
    }

    /**
     * Output schema, the same object passed to the constructor for input.
     */
    public RowMeta getResultRowMeta(){
        return this.rowMeta;
    }

    /**
     * Iterator adapter that hands the algo dataset each RowX's value array in place of the RowX
     * itself.
     */
    private static class RowXIterator implements Iterator<Object[]>, Serializable {
        private static final long serialVersionUID = -8990351274825611328L;
        private Iterator<RowX> iterable;

        RowXIterator(Iterator<RowX> iterable) {
            this.iterable = iterable;
        }

        @Override
        public boolean hasNext() {
            return this.iterable.hasNext();
        }

        @Override
        public Object[] next() {
            return this.iterable.next().values();
        }
    }

    /**
     * 根据Row获取RowX
     * @param row 行
     * @return RowX
     */
    private RowX getRowx(Row row){
        // Copies values by field name in rowMeta order, so the RowX's positions line up with
        // rowMeta for later reads and writes.
        Field[] fields = getResultRowMeta().getFields();
        Object[] values  = new Object[fields.length];
        for (int i = 0;i < fields.length;i++) {
            values[i] = row.get(fields[i].getName());
        }
        return new RowX(values);
    }

    /**
     * 获得成本核算体系期间
     * @param list 成本核算体系年期参数
     */
    private Map<String,int[]> getAccountYearAndStartPeriod(List<String> list){
        // Each entry is account#year#period. Example: "100#2023#4" maps "100" to {2023,4}. The -1
        // limit keeps trailing empty parts, so "100##" maps to {0,0}. A duplicate account keeps
        // its last entry, and fewer than three parts throws.
        Map<String,int[]> accountYearAndStartPeriod = new HashMap<>(16);
        for(String accountAndYearAndStartPeriod : list){
            String[] cur = accountAndYearAndStartPeriod.split("#", -1);
            String costAccount = cur[0];
            int startYear = cur[1] == null || StringUtils.isEmpty(cur[1]) ? 0 : Integer.parseInt(cur[1]);
            int startPeriod = cur[2] == null || StringUtils.isEmpty(cur[2]) ? 0 : Integer.parseInt(cur[2]);
            accountYearAndStartPeriod.put(costAccount,new int[]{startYear,startPeriod});
        }
        return accountYearAndStartPeriod;
    }
}
