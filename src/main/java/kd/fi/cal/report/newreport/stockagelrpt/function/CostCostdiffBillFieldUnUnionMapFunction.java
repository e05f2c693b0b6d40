/*
 * Maps each standard cost difference bill row, in place, into the stock age report's row layout
 * and sets unionflag to 0. Only standardamount can carry a value. adjustamt is copied for biztype
 * A and negated for B, but only when the org is flagged in containDiffermap, createtype is not C1
 * and accounttype is D. actualamount and baseqty are always zeroed and datatype is stamped.
 * Currency and amount precision come from the cost account, falling back to the report parameter.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * 标准差异单字段映射--非联合字段
 *
 */
public class CostCostdiffBillFieldUnUnionMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Gives both the field positions looked up in map and the layout returned by getResultRowMeta.
     */
    private RowMeta rowMeta;
    private Map<Long, Boolean> containDiffermap;
    private Map<Long, Long> costAccountCurrencyMap;
    private StockAgeReportBplatParam reportParam;
    private Map<Long, Integer> currencyAmtprecisionMap;

    /**
     * Lookup maps are fetched once here and then reused for every row.
     */
    public CostCostdiffBillFieldUnUnionMapFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam) {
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

    /**
     * 用于在MapFunction进行最终自定义的逻辑处理。
     *
     * @param rowX 作用于自定义映射的RowX行。
     * @return 返回RowX。
     */
    @Override
    public RowX map(RowX rowX) {
        // 核算组织是否包含差异
        int calorgIndex = rowMeta.getFieldIndex("calorg");
        Long calorgId = rowX.getLong(calorgIndex);
        boolean isContainDiffer = false;
        // An org with no entry is treated as having no differences, leaving standardamount at
        // zero.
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
            // difftype is never read in this mapping. Example: a flagged org, biztype A,
            // createtype null, accounttype D and adjustamt 12.50 give standardamount 12.50, and
            // the same row with biztype B gives -12.50.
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
        // Difference rows never feed actual cost, whatever their biztype or accounttype.
        rowX.set(actualamountIndex, BigDecimal.ZERO);
        // 计算数量，做0处理
        int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
        rowX.set(baseqtyIndex, BigDecimal.ZERO);
        // unionflag
        int unionflagIndex = rowMeta.getFieldIndex("unionflag");
        // 0 is written here; the rest of the row follows the same rules as the union form of this
        // mapping.
        rowX.set(unionflagIndex, 0);
        // 数据类型，取成本差异
        int datatypeIndex = rowMeta.getFieldIndex("datatype");
        rowX.set(datatypeIndex, "cal_stdcostdiffbill");
        // 币别、金额精度
        int costaccountIndex = rowMeta.getFieldIndex("costaccount");
        Long costaccountId = rowX.getLong(costaccountIndex);
        // An unmapped cost account takes the local currency id from reportParam, and that id then
        // selects the precision.
        Long currencyId = costAccountCurrencyMap.get(costaccountId);
        int currencyIndex = rowMeta.getFieldIndex("currency");
        if (currencyId != null) {
            rowX.set(currencyIndex, currencyId);
        } else {
            currencyId = reportParam.getLocalcurrency().getLong("id");
            rowX.set(currencyIndex, currencyId);
        }
        int amtprecisionIndex = rowMeta.getFieldIndex("amtprecision");
        // If the resolved currency has no precision entry, reportParam.getAmountPrecision() is
        // written instead.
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
