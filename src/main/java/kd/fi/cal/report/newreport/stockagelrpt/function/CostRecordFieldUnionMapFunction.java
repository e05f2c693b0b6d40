/*
 * Turns each cost-record row into the signed, tagged form used by the stock age report. Quantities
 * and amounts are split between actual and standard columns by accounting type and signed by
 * direction, and each row gets a currency and an amount precision. The constructor takes the
 * shared report parameter, clears its balance material id collection and keeps its two currency
 * maps, so building this function changes that parameter for anyone else holding it. map then
 * edits one row at a time in place.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;

public class CostRecordFieldUnionMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;
    private RowMeta  rowMeta;
    private Map<Long, Long> costAccountCurrencyMap;
    private StockAgeReportBplatParam reportParam;
    private Map<Long, Integer> currencyAmtprecisionMap;

    public CostRecordFieldUnionMapFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam){
        this.rowMeta = rowMeta;
        // This empties the balance material id collection held by the report parameter each time
        // one of these functions is built, before any row is mapped.
        reportParam.getBalanceMaterialIds().clear();
        // The cost-account-to-currency and currency-to-precision maps are read from the parameter
        // once and reused for every row in map.
        this.costAccountCurrencyMap = reportParam.getCostAccountCurrencyMap();
        this.reportParam = reportParam;
        this.currencyAmtprecisionMap = reportParam.getCurrencyAmtprecisionMap();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        StockAgeReportUtil.setNoUpdateCalFields(rowMeta, rowX);
        // 获取计算单据类型
        int calbilltypeIndex = rowMeta.getFieldIndex("calbilltype");
        String calbilltype = rowX.getString(calbilltypeIndex);
        // 核算类型，"D" 时计入标准成本字段
        int accounttypeIndex = rowMeta.getFieldIndex("accounttype");
        String accounttype = rowX.getString(accounttypeIndex);
        int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
        BigDecimal baseqty = rowX.getBigDecimal(baseqtyIndex);
        int actualqtyIndex = rowMeta.getFieldIndex("actualqty");
        BigDecimal actualqty = rowX.getBigDecimal(actualqtyIndex);

        // Only rows whose accounttype is not "D" keep an actual quantity. IN keeps baseqty, OUT
        // takes its negative, and every other case, including a null calbilltype, gets zero.
        // Example: OUT, type "A", baseqty 5 gives actualqty -5.
        if ("IN".equals(calbilltype) && !"D".equals(accounttype)) {
            actualqty = baseqty;
        } else if ("OUT".equals(calbilltype)&& !"D".equals(accounttype)) {
            actualqty = new BigDecimal("0").subtract(baseqty);
        } else {
            actualqty = BigDecimal.ZERO;
        }
        rowX.set(actualqtyIndex, actualqty);
        // Any row that is not IN has baseqty negated, so OUT rows and rows of any other bill type
        // end up with a negative base quantity; baseqty must therefore be non-null for them. The
        // local baseqty still holds the unnegated value, and the standard quantity below relies on
        // that.
        if (!"IN".equals(calbilltype)) {
            rowX.set(baseqtyIndex, new BigDecimal("0").subtract(baseqty));
        }

        int standardcostIndex = rowMeta.getFieldIndex("standardcost");
        BigDecimal standardcost = rowX.getBigDecimal(standardcostIndex);
        int standardamountIndex = rowMeta.getFieldIndex("standardamount");
        BigDecimal standardamount = rowX.getBigDecimal(standardamountIndex);
        // The standard columns mirror the actual ones but apply only to accounttype "D". Example:
        // OUT, "D", standardcost 20 gives standardamount -20, while an IN row of type "A" gets 0.
        if ("IN".equals(calbilltype) && "D".equals(accounttype)) {
            standardamount = standardcost;
        } else if ("OUT".equals(calbilltype)&& "D".equals(accounttype)) {
            standardamount = new BigDecimal("0").subtract(standardcost);
        } else {
            standardamount = BigDecimal.ZERO;
        }
        rowX.set(standardamountIndex, standardamount);

        int standardbaseqtyIndex = rowMeta.getFieldIndex("standardbaseqty");
        BigDecimal standardbaseqty = rowX.getBigDecimal(standardbaseqtyIndex);
        // This uses the unnegated local baseqty, so an OUT "D" row with baseqty 5 gets
        // standardbaseqty -5, the same sign already written to baseqty.
        if ("IN".equals(calbilltype) && "D".equals(accounttype)) {
            standardbaseqty = baseqty;
        } else if ("OUT".equals(calbilltype)&& "D".equals(accounttype)) {
            standardbaseqty = new BigDecimal("0").subtract(baseqty);
        } else {
            standardbaseqty = BigDecimal.ZERO;
        }
        rowX.set(standardbaseqtyIndex, standardbaseqty);

        // Both indexes resolve to the actualamount column, so the row's own actual amount is kept
        // for IN, negated for OUT, and zeroed for "D" rows or other bill types.
        int actualcostIndex = rowMeta.getFieldIndex("actualamount");
        BigDecimal actualcost = rowX.getBigDecimal(actualcostIndex);
        int actualamountIndex = rowMeta.getFieldIndex("actualamount");
        BigDecimal actualamount = rowX.getBigDecimal(actualamountIndex);
        if ("IN".equals(calbilltype) && !"D".equals(accounttype)) {
            actualamount = actualcost;
        } else if ("OUT".equals(calbilltype)&& !"D".equals(accounttype)) {
            actualamount = new BigDecimal("0").subtract(actualcost);
        } else {
            actualamount = BigDecimal.ZERO;
        }
        rowX.set(actualamountIndex, actualamount);

        // Every mapped row is given unionflag 1 and the fixed datatype string, which tags it as
        // cost-record data.
        int unionflagIndex = rowMeta.getFieldIndex("unionflag");
        rowX.set(unionflagIndex, 1);

        int datatypeIndex = rowMeta.getFieldIndex("datatype");
        rowX.set(datatypeIndex, "cal_costrecord_subentity");

        int costaccountIndex = rowMeta.getFieldIndex("costaccount");
        Long costaccountId = rowX.getLong(costaccountIndex);
        // The currency comes from the row's cost account. When the map has no entry for that
        // account, the id of the report's local currency is used instead.
        Long currencyId = costAccountCurrencyMap.get(costaccountId);
        int currencyIndex = rowMeta.getFieldIndex("currency");
        if(currencyId != null){
            rowX.set(currencyIndex, currencyId);
        }else {
            currencyId = reportParam.getLocalcurrency().getLong("id");
            rowX.set(currencyIndex,currencyId);
        }

        int amtprecisionIndex = rowMeta.getFieldIndex("amtprecision");
        // Precision is looked up by the currency just chosen, so a fallback currency is used here
        // as well. If that currency has no precision entry, the report-wide amount precision
        // applies. Example: a cost account missing from the map gives the local currency, and if
        // that currency is also absent from the precision map, the row gets getAmountPrecision().
        Integer amtprecision = currencyAmtprecisionMap.get(currencyId);
        if(amtprecision != null){
            rowX.set(amtprecisionIndex, amtprecision);
        }else {
            amtprecision = reportParam.getAmountPrecision();
            rowX.set(amtprecisionIndex,amtprecision);
        }
        return rowX;
    }
}
