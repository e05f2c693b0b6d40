/*
 * Maps each cost adjustment bill row, in place, into the stock age report's row layout and sets
 * unionflag to 1, after first passing the row to StockAgeReportUtil.setNoUpdateCalFields. The
 * row's calorg, biztypestr, difftype, createtype and accounttype decide whether adjustamt is
 * written to standardamount or actualamount. It is positive for biztype A and negated for B, and
 * the other column is zeroed. baseqty is then zeroed, datatype stamped, and currency and amount
 * precision resolved from the cost account, with the report parameter as fallback. The lookup maps
 * are captured once in the constructor and shared by all calls.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;

public class CostAdjustBillFieldUnionMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Serves as both the input field lookup and the returned result layout, so the row shape
     * passes through unchanged.
     */
    private RowMeta rowMeta;
    private Map<Long, Boolean> containDiffermap;
    private Map<Long, Long> costAccountCurrencyMap;
    private StockAgeReportBplatParam reportParam;
    private Map<Long, Integer> currencyAmtprecisionMap;

    /**
     * reportParam is held on to for the local currency and default precision fallbacks used when
     * the maps have no entry.
     */
    public CostAdjustBillFieldUnionMapFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam) {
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
        // Called before any column below is read or written, so any column it touches that is also
        // written below ends up with the value set later in this method.
        StockAgeReportUtil.setNoUpdateCalFields(rowMeta, rowX);
        // 核算组织是否包含差异
        int calorgIndex = rowMeta.getFieldIndex("calorg");
        Long calorgId = rowX.getLong(calorgIndex);
        boolean isContainDiffer = false;
        // A missing org leaves isContainDiffer false, and then standardamount is always zero for
        // the row.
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
            // Requires accounttype D, difftype other than B and createtype other than C1; null
            // values in difftype or createtype pass these tests. Example: a flagged org, biztype
            // A, accounttype D and adjustamt 12 give standardamount 12.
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
        // Uses the opposite accounttype test and excludes difftype M, so a given row fills at most
        // one of standardamount and actualamount. Example: biztype B, accounttype null and
        // adjustamt 12 give actualamount -12.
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
        // Written as 1 here, while the other columns follow the same rules as the 0-flagged
        // adjustment mapping.
        rowX.set(unionflagIndex, 1);
        // 数据类型，取调整单差异
        int datatypeIndex = rowMeta.getFieldIndex("datatype");
        rowX.set(datatypeIndex, "cal_costadjustbill");
        int costaccountIndex = rowMeta.getFieldIndex("costaccount");
        Long costaccountId = rowX.getLong(costaccountIndex);
        // Without a mapping for the cost account, the local currency id from reportParam is used.
        // That resolved id is also the key for the precision lookup.
        Long currencyId = costAccountCurrencyMap.get(costaccountId);
        int currencyIndex = rowMeta.getFieldIndex("currency");
        if (currencyId != null) {
            rowX.set(currencyIndex, currencyId);
        } else {
            currencyId = reportParam.getLocalcurrency().getLong("id");
            rowX.set(currencyIndex, currencyId);
        }
        int amtprecisionIndex = rowMeta.getFieldIndex("amtprecision");
        // Falls back to reportParam.getAmountPrecision() when the resolved currency has no
        // precision entry.
        Integer amtprecision = currencyAmtprecisionMap.get(currencyId);
        if (amtprecision != null) {
            rowX.set(amtprecisionIndex, amtprecision);
        } else {
            amtprecision = reportParam.getAmountPrecision();
            rowX.set(amtprecisionIndex, amtprecision);
        }

        return rowX;
    }

}
