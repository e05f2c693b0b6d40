/*
 * Maps each cost adjustment bill row, in place, into the stock age report's row layout and sets
 * unionflag to 0. It reads calorg, biztypestr, difftype, createtype and accounttype to decide
 * whether adjustamt goes into standardamount or actualamount. The amount keeps its sign for
 * biztype A and is negated for B, and the other column is set to zero. It then zeroes baseqty,
 * stamps datatype, and resolves currency and amount precision from the cost account, falling back
 * to the report parameter. The lookup maps are read from the report parameter once, in the
 * constructor, and every call to map shares them.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

public class CostAdjustBillFieldUnUnionMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Used both to find input columns by name and as the result layout, so map may only overwrite
     * values and must not add or drop fields.
     */
    private RowMeta rowMeta;
    private Map<Long, Boolean> containDiffermap;
    private Map<Long, Long> costAccountCurrencyMap;
    private StockAgeReportBplatParam reportParam;
    private Map<Long, Integer> currencyAmtprecisionMap;

    /**
     * The three lookup maps are copied out here, so later calls to map read whatever those maps
     * hold; reportParam is kept only for the local currency and default precision fallbacks.
     */
    public CostAdjustBillFieldUnUnionMapFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam) {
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
        // 核算组织是否包含差异
        int calorgIndex = rowMeta.getFieldIndex("calorg");
        // An org absent from containDiffermap counts as not containing differences, which forces
        // standardamount to zero below.
        Long calorgId = rowX.getLong(calorgIndex);
        boolean isContainDiffer = false;
        if (containDiffermap.containsKey(calorgId)) {
            isContainDiffer = containDiffermap.get(calorgId);
        }
        int biztypeIndex = rowMeta.getFieldIndex("biztypestr");
        String biztype = rowX.getString(biztypeIndex);
        int difftypeIndex = rowMeta.getFieldIndex("difftype");
        String difftype = rowX.getString(difftypeIndex);
        int accounttypeIndex = rowMeta.getFieldIndex("accounttype");
        String accounttype = rowX.getString(accounttypeIndex);
        int createtypeIndex = rowMeta.getFieldIndex("createtype");
        String createtype = rowX.getString(createtypeIndex);
        // 标准成本amount
        int adjustamtIndex = rowMeta.getFieldIndex("adjustamt");
        BigDecimal adjustamt = rowX.getBigDecimal(adjustamtIndex);
        int standardamountIndex = rowMeta.getFieldIndex("standardamount");
        // 对于数据A：按调整金额增加→标准总成本
        // 对于数据B，未按标准产生成本差异的，按调整金额减少→标准总成本
        // 对于数据C，不做处理
        if (isContainDiffer) {
            // Only accounttype D rows can reach standardamount, and difftype B and createtype C1
            // are excluded. A null difftype or createtype passes, because equals on a literal is
            // false for null. Example: org flagged true, biztype B, difftype null, createtype
            // null, accounttype D and adjustamt 30 give standardamount -30.
            if ("A".equals(biztype) && !"B".equals(difftype) && !"C1".equals(createtype) && "D".equals(accounttype)) {
                rowX.set(standardamountIndex, adjustamt);
            } else if ("B".equals(biztype) && !"B".equals(difftype) && !"C1".equals(createtype) && "D".equals(accounttype)) {
                rowX.set(standardamountIndex, adjustamt.negate());
            } else {
                rowX.set(standardamountIndex, BigDecimal.ZERO);
            }
        } else {
            rowX.set(standardamountIndex, BigDecimal.ZERO);
        }
        // 期间实际成本
        // 对于数据A：按调整金额增加→实际总成本
        // 对于数据B：按调整金额减少→实际总成本
        // 对于数据C，不做处理
        int actualamountIndex = rowMeta.getFieldIndex("actualamount");
        // This mirrors the standard branch with the opposite accounttype test and with difftype M
        // excluded, so no row gets a nonzero value in both standardamount and actualamount. The
        // -30 example above gets actualamount 0.
        if ("A".equals(biztype) && !"M".equals(difftype) && !"C1".equals(createtype) && !"D".equals(accounttype)) {
            rowX.set(actualamountIndex, adjustamt);
        } else if ("B".equals(biztype) && !"M".equals(difftype) && !"C1".equals(createtype) && !"D".equals(accounttype)) {
            rowX.set(actualamountIndex, adjustamt.negate());
        } else {
            rowX.set(actualamountIndex, BigDecimal.ZERO);
        }
        // 计算数量，做0处理
        int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
        rowX.set(baseqtyIndex, BigDecimal.ZERO);
        // unionflag
        int unionflagIndex = rowMeta.getFieldIndex("unionflag");
        rowX.set(unionflagIndex, 0);
        // 数据类型，取调整单差异
        int datatypeIndex = rowMeta.getFieldIndex("datatype");
        rowX.set(datatypeIndex, "cal_costadjustbill");
        // 币别、金额精度
        int costaccountIndex = rowMeta.getFieldIndex("costaccount");
        Long costaccountId = rowX.getLong(costaccountIndex);
        // A cost account missing from the map falls back to the report's local currency id. The
        // resolved currency id, not the cost account, is then the key for the precision lookup.
        Long currencyId = costAccountCurrencyMap.get(costaccountId);
        int currencyIndex = rowMeta.getFieldIndex("currency");
        if (currencyId != null) {
            rowX.set(currencyIndex, currencyId);
        } else {
            currencyId = reportParam.getLocalcurrency().getLong("id");
            rowX.set(currencyIndex, currencyId);
        }
        int amtprecisionIndex = rowMeta.getFieldIndex("amtprecision");
        // Example: if the resolved currency has no entry in currencyAmtprecisionMap, amtprecision
        // becomes reportParam.getAmountPrecision().
        Integer amtprecision = currencyAmtprecisionMap.get(currencyId);
        if (amtprecision != null) {
            rowX.set(amtprecisionIndex, amtprecision);
        } else {
            amtprecision = reportParam.getAmountPrecision();
            rowX.set(amtprecisionIndex, amtprecision);
        }

        // Returns the same RowX it was given, now changed in place.
        return rowX;
    }

}
