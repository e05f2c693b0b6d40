/*
 * Group reduce step that passes every row of a group through with hasvoucherbizidx set to 1, then
 * appends one account total row. While iterating, it sums quantity, standard cost, actual cost,
 * debit and credit in local currency, skipping null amounts. The total row carries the first
 * non-null calorg, costaccount, account and localcurrency, a localized label in materialname, the
 * five sums and the flags accountsumidx 1, newvoucherindex 0 and linetype 1. All output rows share
 * the input RowMeta.
 */
package kd.fi.cal.report.newreport.transdtlrpt.function;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;

/**
 * 明细行原样输出，并追加按科目汇总的合计行
 */
public class GroupMatAccountGroupFunction extends GroupReduceFunction {
    private RowMeta rowMeta;

    public GroupMatAccountGroupFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        int matIdx = rowMeta.getFieldIndex("material");
        int linetypeIdx = rowMeta.getFieldIndex("linetype");
        int hasvoucherbizIdx = rowMeta.getFieldIndex("hasvoucherbizidx");
        int newvoucherIdx = rowMeta.getFieldIndex("newvoucherindex");
        int accountsumIdx = rowMeta.getFieldIndex("accountsumidx");

        int calorgIdx = rowMeta.getFieldIndex("calorg");
        int costAccountIdx = rowMeta.getFieldIndex("costaccount");
        int accountIdx = rowMeta.getFieldIndex("account");
        int materialnameIdx = rowMeta.getFieldIndex("materialname");
        int localcurrencyIdx = rowMeta.getFieldIndex("localcurrency");


        int baseqtyIdx = rowMeta.getFieldIndex("baseqty");
        int standardcostIdx = rowMeta.getFieldIndex("standardcost");
        int actualcostIdx = rowMeta.getFieldIndex("actualcost");
        int debitlocalIdx = rowMeta.getFieldIndex("debitlocal");
        int creditlocalIdx = rowMeta.getFieldIndex("creditlocal");

        // Each key is read again on every row until a non-null value appears, so a group whose
        // first row has no calorg takes it from a later row.
        Long calorg = null, costAccount = null, account = null, localcurrency = null;
        // Sums start at zero, so a group whose amounts are all null still gets 0, not null, in the
        // total row.
        BigDecimal allQty = BigDecimal.ZERO;
        BigDecimal allStandardcost = BigDecimal.ZERO;
        BigDecimal allActualcost = BigDecimal.ZERO;
        BigDecimal allDebitlocal = BigDecimal.ZERO;
        BigDecimal allCreditlocal = BigDecimal.ZERO;
        Map<Long, BigDecimal> matQtyMap = new HashMap<>(16), matStandardcostMap = new HashMap<>(16), matActualcostMap
            = new HashMap<>(16);
        Map<Long, BigDecimal> matDebitlocalMap = new HashMap<>(16), matCreditlocalMap = new HashMap<>(16);
        for (Iterator<RowX> iter = iterable.iterator(); iter.hasNext();) {
            RowX rowX = iter.next();
            Long matId = rowX.getLong(matIdx);
            if (calorg == null) {
                calorg = rowX.getLong(calorgIdx);
            }
            if (costAccount == null) {
                costAccount = rowX.getLong(costAccountIdx);
            }
            if (account == null) {
                account = rowX.getLong(accountIdx);
            }
            if (localcurrency == null) {
                localcurrency = rowX.getLong(localcurrencyIdx);
            }
            // 合计金额列
            BigDecimal baseQty = rowX.getBigDecimal(baseqtyIdx);
            BigDecimal standardcost = rowX.getBigDecimal(standardcostIdx);
            BigDecimal actualcost = rowX.getBigDecimal(actualcostIdx);
            BigDecimal debitlocal = rowX.getBigDecimal(debitlocalIdx);
            BigDecimal creditlocal = rowX.getBigDecimal(creditlocalIdx);
            // Example: quantities 2, null and 3 give allQty 5; the row with null quantity is still
            // emitted.
            if (baseQty != null) {
                allQty = allQty.add(baseQty);
                addMatValue(matQtyMap, matId, baseQty);
            }
            if (standardcost != null) {
                allStandardcost = allStandardcost.add(standardcost);
                addMatValue(matStandardcostMap, matId, standardcost);
            }
            if (actualcost != null) {
                allActualcost = allActualcost.add(actualcost);
                addMatValue(matActualcostMap, matId, actualcost);
            }
            if (debitlocal != null) {
                allDebitlocal = allDebitlocal.add(debitlocal);
                addMatValue(matDebitlocalMap, matId, debitlocal);
            }
            if (creditlocal != null) {
                allCreditlocal = allCreditlocal.add(creditlocal);
                addMatValue(matCreditlocalMap, matId, creditlocal);
            }

            // The flag is written onto the incoming row object itself before it is collected.
            rowX.set(hasvoucherbizIdx, 1);
            collector.collect(rowX);
        }

        // 科目总计行
        RowX accountSumRowX = new RowX(rowMeta.getFieldCount());
        accountSumRowX.set(calorgIdx, calorg);
        accountSumRowX.set(costAccountIdx, costAccount);
        accountSumRowX.set(accountIdx, account);
        accountSumRowX.set(localcurrencyIdx, localcurrency);
        accountSumRowX.set(materialnameIdx, ResManager.loadKDString("科目总计", "StockEstimateGroupQueryPlugin_25", "fi-cal-report",
		new Object[0]));
        accountSumRowX.set(baseqtyIdx, allQty);
        accountSumRowX.set(standardcostIdx, allStandardcost);
        accountSumRowX.set(actualcostIdx, allActualcost);
        accountSumRowX.set(debitlocalIdx, allDebitlocal);
        accountSumRowX.set(creditlocalIdx, allCreditlocal);
        // 打标，标记该行为科目汇总
        accountSumRowX.set(accountsumIdx, 1);
        // newvoucherindex and linetype are fixed values; linetype is written as a BigDecimal while
        // the other flags are ints.
        accountSumRowX.set(newvoucherIdx, 0);
        accountSumRowX.set(hasvoucherbizIdx, 1);
        accountSumRowX.set(linetypeIdx, BigDecimal.ONE);
        // The total row is collected after the loop, so it comes after all of the group's rows;
        // with an empty iterable it is still emitted, with zero sums and null keys.
        collector.collect(accountSumRowX);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * Adds value to the running total for matId, starting from value itself when the material has
     * no entry yet; for example, 5 then 3 leaves 8, and a null matId is a usable HashMap key.
     */
    private void addMatValue(Map<Long, BigDecimal> matMap, Long matId, BigDecimal value) {
        BigDecimal matValue = matMap.get(matId);
        if (matValue == null) {
            matValue = value;
        } else {
            matValue = matValue.add(value);
        }
        matMap.put(matId, matValue);
    }

}
