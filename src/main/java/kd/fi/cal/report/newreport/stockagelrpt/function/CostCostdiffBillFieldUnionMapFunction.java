/*
 * Maps each standard cost difference bill row, in place, into the stock age report's row layout
 * and sets unionflag to 1. The row is first handed to StockAgeReportUtil.setNoUpdateCalFields.
 * Then adjustamt goes into standardamount, positive for biztype A and negated for B, but only for
 * a flagged org with accounttype D and createtype other than C1; any other row gets zero.
 * actualamount and baseqty are always zeroed and datatype is stamped. Currency and precision are
 * resolved from the cost account with report parameter fallbacks.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;

/**
 * 标准差异单字段映射--联合字段
 *
 */
public class CostCostdiffBillFieldUnionMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    /**
     * The same meta is used to find input columns and is returned as the result layout.
     */
    private RowMeta rowMeta;
    private Map<Long, Boolean> containDiffermap;
    private Map<Long, Long> costAccountCurrencyMap;
    private StockAgeReportBplatParam reportParam;
    private Map<Long, Integer> currencyAmtprecisionMap;

    /**
     * The maps are read from reportParam once, and reportParam is kept for the fallback currency
     * and precision.
     */
    public CostCostdiffBillFieldUnionMapFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam) {
        this.rowMeta = rowMeta;
        this.containDiffermap = reportParam.getContainDiffermap();
        this.costAccountCurrencyMap = reportParam.getCostAccountCurrencyMap();
        this.reportParam = reportParam;
        this.currencyAmtprecisionMap = reportParam.getCurrencyAmtprecisionMap();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        // Runs before the fields below are set, so any column it also touches is overwritten by
        // this method.
        StockAgeReportUtil.setNoUpdateCalFields(rowMeta, rowX);
        // 核算组织是否包含差异
        int calorgIndex = rowMeta.getFieldIndex("calorg");
        Long calorgId = rowX.getLong(calorgIndex);
        boolean isContainDiffer = false;
        // Org ids not in the map leave isContainDiffer false and standardamount zero.
        if (containDiffermap.containsKey(calorgId)) {
            isContainDiffer = containDiffermap.get(calorgId);
        }
        int biztypeIndex = rowMeta.getFieldIndex("biztypestr");
        String biztype = rowX.getString(biztypeIndex);
        int accounttypeIndex = rowMeta.getFieldIndex("accounttype");
        String accounttype = rowX.getString(accounttypeIndex);
        int createtypeIndex = rowMeta.getFieldIndex("createtype");
        String createtype = rowX.getString(createtypeIndex);
        // 标准成本amount
        int adjustamtIndex = rowMeta.getFieldIndex("adjustamt");
        BigDecimal adjustamt = rowX.getBigDecimal(adjustamtIndex);
        int standardamountIndex = rowMeta.getFieldIndex("standardamount");
        // 对于数据A：按成本差异增加→标准总成本
        // 对于数据B：按成本差异减少→标准总成本
        // 对于数据C，不做处理
        if (isContainDiffer) {
            // Only biztype, createtype and accounttype decide the sign; difftype is not read.
            // Example: a flagged org, biztype B, createtype null, accounttype D and adjustamt 8
            // give standardamount -8.
            if ("A".equals(biztype) && !"C1".equals(createtype) && "D".equals(accounttype)) {
                rowX.set(standardamountIndex, adjustamt);
            } else if ("B".equals(biztype) && !"C1".equals(createtype) && "D".equals(accounttype)) {
                rowX.set(standardamountIndex, adjustamt.negate());
            } else {
                rowX.set(standardamountIndex, BigDecimal.ZERO);
            }
        } else {
            rowX.set(standardamountIndex, BigDecimal.ZERO);
        }
        // 期间实际成本，做0处理
        int actualamountIndex = rowMeta.getFieldIndex("actualamount");
        // Difference rows add nothing to actual cost, so this column is zero for every row.
        rowX.set(actualamountIndex, BigDecimal.ZERO);
        // 计算数量，做0处理
        int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
        rowX.set(baseqtyIndex, BigDecimal.ZERO);
        // unionflag
        int unionflagIndex = rowMeta.getFieldIndex("unionflag");
        // Set to 1, which is the only value that differs from the non-union cost difference
        // mapping apart from the initial helper call.
        rowX.set(unionflagIndex, 1);
        // 数据类型，取成本差异
        int datatypeIndex = rowMeta.getFieldIndex("datatype");
        rowX.set(datatypeIndex, "cal_stdcostdiffbill");
        // 币别、金额精度
        int costaccountIndex = rowMeta.getFieldIndex("costaccount");
        Long costaccountId = rowX.getLong(costaccountIndex);
        // A cost account with no currency entry falls back to reportParam's local currency id,
        // which then keys the precision lookup.
        Long currencyId = costAccountCurrencyMap.get(costaccountId);
        int currencyIndex = rowMeta.getFieldIndex("currency");
        if (currencyId != null) {
            rowX.set(currencyIndex, currencyId);
        } else {
            currencyId = reportParam.getLocalcurrency().getLong("id");
            rowX.set(currencyIndex, currencyId);
        }
        int amtprecisionIndex = rowMeta.getFieldIndex("amtprecision");
        Integer amtprecision = currencyAmtprecisionMap.get(currencyId);
        // reportParam.getAmountPrecision() is used when no per-currency precision is found.
        if (amtprecision != null) {
            rowX.set(amtprecisionIndex, amtprecision);
        } else {
            amtprecision = reportParam.getAmountPrecision();
            rowX.set(amtprecisionIndex, amtprecision);
        }

        return rowX;
    }

}
