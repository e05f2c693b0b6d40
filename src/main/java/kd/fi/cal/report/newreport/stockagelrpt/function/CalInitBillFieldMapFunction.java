/*
 * Reshapes each initial-bill row into the same row layout that CalBalancePerPeriodEndMapFunction
 * fills for balance rows, modifying the row in place. It first calls
 * StockAgeReportUtil.setNoUpdateCalFields. It then puts baseqty and the standardcost amount, plus
 * the cost difference when the calorg is flagged, into the standard columns for accounttype "D"
 * and into the actual columns otherwise. Rows are tagged with unionflag 0 and datatype
 * "cal_initbill". Currency and precision use the same map-then-parameter fallback as the balance
 * mapping.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;

public class CalInitBillFieldMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    private Map<Long, Boolean> containDiffermap;
    private Map<Long, Long> costAccountCurrencyMap;
    private StockAgeReportBplatParam reportParam;
    /**
     * Maps a currency id to the amount precision written to the row.
     */
    private Map<Long, Integer> currencyAmtprecisionMap;

    public CalInitBillFieldMapFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam) {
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
        // Runs before any field is set here, so the values written below replace anything it puts
        // in the same fields.
        StockAgeReportUtil.setNoUpdateCalFields(rowMeta, rowX);
        int calorgIndex = this.rowMeta.getFieldIndex("calorg");
        Long calorgId = rowX.getLong(calorgIndex);

        boolean isContainDiffer = false;
        // A calorg absent from the map is handled as not including the cost difference.
        if (this.containDiffermap.containsKey(calorgId)) {
            isContainDiffer = this.containDiffermap.get(calorgId);
        }

        int accounttypeIndex = this.rowMeta.getFieldIndex("accounttype");
        String accounttype = rowX.getString(accounttypeIndex);

        int actualqtyIndex = this.rowMeta.getFieldIndex("actualqty");
        int baseqtyIndex = this.rowMeta.getFieldIndex("baseqty");
        BigDecimal baseqty = rowX.getBigDecimal(baseqtyIndex);
        // Only non-"D" rows carry their quantity as actualqty; "D" rows get zero there and carry
        // it in standardbaseqty further down.
        if (!("D".equals(accounttype))) {
            rowX.set(actualqtyIndex, baseqty);
        } else {
            rowX.set(actualqtyIndex, BigDecimal.ZERO);
        }

        // The amount is read from the "standardcost" field, whatever the account type.
        int amountIndex = this.rowMeta.getFieldIndex("standardcost");
        BigDecimal amount = rowX.getBigDecimal(amountIndex);
        int costdiffIndex = this.rowMeta.getFieldIndex("periodendcostdiff");
        BigDecimal costdiff = rowX.getBigDecimal(costdiffIndex);

        int standardamountIndex = this.rowMeta.getFieldIndex("standardamount");
        int actualamountIndex = this.rowMeta.getFieldIndex("actualamount");
        // The amount, plus costdiff when differences are included, goes to exactly one column. For
        // example, standardcost 200 and diff 10 give 210 in standardamount for "D" rows, or 210 in
        // actualamount otherwise, with zero in the other column. Unlike the balance mapping,
        // non-"D" rows keep their amount here.
        if (isContainDiffer) {
            if ("D".equals(accounttype)) {
                rowX.set(standardamountIndex, amount.add(costdiff));
                rowX.set(actualamountIndex, BigDecimal.ZERO);
            } else {
                rowX.set(standardamountIndex, BigDecimal.ZERO);
                rowX.set(actualamountIndex, amount.add(costdiff));
            }
        } else {
            if ("D".equals(accounttype)) {
                rowX.set(standardamountIndex, amount);
                rowX.set(actualamountIndex, BigDecimal.ZERO);
            } else {
                rowX.set(standardamountIndex, BigDecimal.ZERO);
                rowX.set(actualamountIndex, amount);
            }
        }

        int standardbaseqtyIndex = this.rowMeta.getFieldIndex("standardbaseqty");
        // Mirrors the actualqty split above, so each row's quantity lands in exactly one of the
        // two quantity columns.
        if ("D".equals(accounttype)) {
            rowX.set(standardbaseqtyIndex, baseqty);
        } else {
            rowX.set(standardbaseqtyIndex, BigDecimal.ZERO);
        }

        int unionflagIndex = this.rowMeta.getFieldIndex("unionflag");
        // Tags the row with 0 and "cal_initbill", where balance rows carry 1 and "cal_balance".
        rowX.set(unionflagIndex, 0);

        int datatypeIndex = this.rowMeta.getFieldIndex("datatype");
        rowX.set(datatypeIndex, "cal_initbill");

        int costaccountIndex = this.rowMeta.getFieldIndex("costaccount");
        Long costaccountId = rowX.getLong(costaccountIndex);

        // A cost account with no mapped currency falls back to the report parameter's local
        // currency id.
        Long currencyId = this.costAccountCurrencyMap.get(costaccountId);

        int currencyIndex = this.rowMeta.getFieldIndex("currency");
        if (null != currencyId) {
            rowX.set(currencyIndex, currencyId);
        } else {
            currencyId = this.reportParam.getLocalcurrency().getLong("id");
            rowX.set(currencyIndex, currencyId);
        }

        int amtprecisionIndex = this.rowMeta.getFieldIndex("amtprecision");
        // Precision is looked up with the resolved currency, else the parameter's default amount
        // precision is used.
        Integer amtprecision = this.currencyAmtprecisionMap.get(currencyId);
        if (null != amtprecision) {
            rowX.set(amtprecisionIndex, amtprecision);
        } else {
            amtprecision = reportParam.getAmountPrecision();
            rowX.set(amtprecisionIndex, amtprecision);
        }

        return rowX;
    }

}
