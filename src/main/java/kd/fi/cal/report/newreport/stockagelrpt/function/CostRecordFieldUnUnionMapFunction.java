/*
 * Maps each period cost record row, in place, into the stock age report's row layout. Quantities
 * and amounts are signed by calbilltype: IN keeps the sign and OUT negates it. accounttype D rows
 * go to the standard side, with standardamount taken from standardcost and standardbaseqty from
 * baseqty. All other rows go to the actual side, actualqty and actualamount, and the unused side
 * is zeroed. It then sets unionflag to 0, stamps datatype and resolves currency and amount
 * precision from the cost account, falling back to the ids passed to the constructor rather than
 * to a report parameter object.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;

/**
 * 期间成本表字段映射
 *
 */
public class CostRecordFieldUnUnionMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;
    private Map<Long, Long> costAccountCurrencyMap;
    private Map<Long, Integer> currencyAmtprecisionMap;
    /**
     * Used when the cost account has no currency mapping; in that case it is also the key for the
     * precision lookup.
     */
    private Long paramCurrencyId;
    /**
     * Written as amtprecision when the resolved currency has no entry in currencyAmtprecisionMap.
     */
    private Integer paramAmtprecision;

    public CostRecordFieldUnUnionMapFunction(RowMeta rowMeta, Map<Long, Long> costAccountCurrencyMap,
                                             Map<Long, Integer> currencyAmtprecisionMap, Long paramCurrencyId, Integer paramAmtprecision) {
        this.rowMeta = rowMeta;
        this.costAccountCurrencyMap = costAccountCurrencyMap;
        this.currencyAmtprecisionMap = currencyAmtprecisionMap;
        this.paramCurrencyId = paramCurrencyId;
        this.paramAmtprecision = paramAmtprecision;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        // Runs before the signing steps, so any column it also touches ends up with the value
        // computed below.
        StockAgeReportUtil.setNoUpdateCalFields(rowMeta, rowX);
        // 收发标识
        int calbilltypeIndex = rowMeta.getFieldIndex("calbilltype");
        String calbilltype = rowX.getString(calbilltypeIndex);
        int accounttypeIndex = rowMeta.getFieldIndex("accounttype");
        String accounttype = rowX.getString(accounttypeIndex);
        // 计算数量，如果不等于入库，转成负数
        int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
        BigDecimal baseqty = rowX.getBigDecimal(baseqtyIndex);
        int actualqtyIndex = rowMeta.getFieldIndex("actualqty");
        BigDecimal actualqty = rowX.getBigDecimal(actualqtyIndex);
        // Only non-D rows get an actual quantity. Example: OUT, accounttype null and baseqty 5
        // give actualqty -5, while IN gives 5.
        if ("IN".equals(calbilltype) && !"D".equals(accounttype)) {
            actualqty = baseqty;
        } else if ("OUT".equals(calbilltype) && !"D".equals(accounttype)) {
            actualqty = new BigDecimal("0").subtract(baseqty);
        } else {
            actualqty = BigDecimal.ZERO;
        }
        rowX.set(actualqtyIndex, actualqty);
        // Negates baseqty for every calbilltype other than IN, including null or unknown values,
        // while actualqty is signed only for OUT. An unknown type with baseqty 5 ends with baseqty
        // -5 and actualqty 0.
        if (!"IN".equals(calbilltype)) {
            rowX.set(baseqtyIndex, new BigDecimal("0").subtract(baseqty));
        }
        // 标准总成本，入库为正，出库为负
        int standardcostIndex = rowMeta.getFieldIndex("standardcost");
        BigDecimal standardcost = rowX.getBigDecimal(standardcostIndex);
        int standardamountIndex = rowMeta.getFieldIndex("standardamount");
        BigDecimal standardamount = rowX.getBigDecimal(standardamountIndex);
        // Example: OUT, accounttype D, standardcost 100 and baseqty 5 give standardamount -100 and
        // standardbaseqty -5, while actualqty and actualamount are 0.
        if ("IN".equals(calbilltype) && "D".equals(accounttype)) {
            standardamount = standardcost;
        } else if ("OUT".equals(calbilltype) && "D".equals(accounttype)) {
            standardamount = new BigDecimal("0").subtract(standardcost);
        } else {
            standardamount = BigDecimal.ZERO;
        }
        rowX.set(standardamountIndex, standardamount);
        int standardbaseqtyIndex = rowMeta.getFieldIndex("standardbaseqty");
        BigDecimal standardbaseqty = rowX.getBigDecimal(standardbaseqtyIndex);
        // Uses the local baseqty, which still holds the value as read, so the sign comes only from
        // calbilltype and not from the negation already written to the row.
        if ("IN".equals(calbilltype) && "D".equals(accounttype)) {
            standardbaseqty = baseqty;
        } else if ("OUT".equals(calbilltype) && "D".equals(accounttype)) {
            standardbaseqty = new BigDecimal("0").subtract(baseqty);
        } else {
            standardbaseqty = BigDecimal.ZERO;
        }
        rowX.set(standardbaseqtyIndex, standardbaseqty);
        // 实际总成本，入库为正，出库为负
        int actualcostIndex = rowMeta.getFieldIndex("actualamount");
        BigDecimal actualcost = rowX.getBigDecimal(actualcostIndex);
        int actualamountIndex = rowMeta.getFieldIndex("actualamount");
        BigDecimal actualamount = rowX.getBigDecimal(actualamountIndex);
        // actualamount is read and re-signed in place. IN with accounttype other than D keeps it,
        // OUT with accounttype other than D negates it, and every other row gets zero.
        if ("IN".equals(calbilltype) && !"D".equals(accounttype)) {
            actualamount = actualcost;
        } else if ("OUT".equals(calbilltype) && !"D".equals(accounttype)) {
            actualamount = new BigDecimal("0").subtract(actualcost);
        } else {
            actualamount = BigDecimal.ZERO;
        }
        rowX.set(actualamountIndex, actualamount);
        // unionflag
        int unionflagIndex = rowMeta.getFieldIndex("unionflag");
        rowX.set(unionflagIndex, 0);
        // 数据类型，取成本数据
        int datatypeIndex = rowMeta.getFieldIndex("datatype");
        // Labels these rows as period cost data, unlike the bill-derived rows.
        rowX.set(datatypeIndex, "cal_costrecord_subentity");
        // 币别、金额精度
        int costaccountIndex = rowMeta.getFieldIndex("costaccount");
        Long costaccountId = rowX.getLong(costaccountIndex);
        // An unmapped cost account takes paramCurrencyId, and the resolved id is then the key for
        // the precision lookup, which falls back to paramAmtprecision.
        Long currencyId = costAccountCurrencyMap.get(costaccountId);
        int currencyIndex = rowMeta.getFieldIndex("currency");
        if (currencyId != null) {
            rowX.set(currencyIndex, currencyId);
        } else {
            currencyId = paramCurrencyId;
            rowX.set(currencyIndex, currencyId);
        }
        int amtprecisionIndex = rowMeta.getFieldIndex("amtprecision");
        Integer amtprecision = currencyAmtprecisionMap.get(currencyId);
        if (amtprecision != null) {
            rowX.set(amtprecisionIndex, amtprecision);
        } else {
            amtprecision = paramAmtprecision;
            rowX.set(amtprecisionIndex, amtprecision);
        }

        // Returns the same row instance, with every signed column rewritten.
        return rowX;
    }

}
