/*
 * Reshapes each period-end balance row into the stock age report's shared row layout, modifying
 * the row in place and returning it. A row whose accounttype is "D" gets its period-end quantity
 * and standard cost, plus the cost difference when its calorg is flagged in the difference map, in
 * the standard columns. Any other accounttype gets its quantity and actual cost in the actual
 * columns. The row is tagged with unionflag 1 and datatype "cal_balance". Currency comes from the
 * cost account map, and amount precision from that currency, each falling back to a value on the
 * report parameter.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

public class CalBalancePerPeriodEndMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    /**
     * Serves as both the input and the result layout, so every field name looked up in map must
     * already exist in it.
     */
    private RowMeta rowMeta;
    /**
     * Keyed by calorg id; a calorg missing from this map is handled as not including the cost
     * difference.
     */
    private Map<Long, Boolean> containDiffermap;
    /**
     * Maps a cost account id to its currency id.
     */
    private Map<Long, Long> costAccountCurrencyMap;
    private StockAgeReportBplatParam reportParam;
    /**
     * Maps a currency id to the amount precision written to the row.
     */
    private Map<Long, Integer> currencyAmtprecisionMap;

    /**
     * Keeps the maps returned by the parameter's getters at construction, and map reads them for
     * every row.
     */
    public CalBalancePerPeriodEndMapFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam) {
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

        int calorgIndex = this.rowMeta.getFieldIndex("calorg");
        Long calorgId = rowX.getLong(calorgIndex);

        boolean isContainDiffer = false;
        // The containsKey check means a calorg absent from the map leaves the flag false.
        if (this.containDiffermap.containsKey(calorgId)) {
            isContainDiffer = this.containDiffermap.get(calorgId);
        }
        int accounttypeIndex = this.rowMeta.getFieldIndex("accounttype");
        String accounttype = rowX.getString(accounttypeIndex);

        int periodendstandardcostIndex = this.rowMeta.getFieldIndex("periodendstandardcost");
        int periodendcostdiffIndex = this.rowMeta.getFieldIndex("periodendcostdiff");
        int periodendactualcostIndex = this.rowMeta.getFieldIndex("periodendactualcost");
        int periodendqtyIndex = this.rowMeta.getFieldIndex("periodendqty");

        int standardamountIndex = this.rowMeta.getFieldIndex("standardamount");
        int standardbaseqtyIndex = this.rowMeta.getFieldIndex("standardbaseqty");
        int actualamountIndex = this.rowMeta.getFieldIndex("actualamount");
        int actualqtyIndex = this.rowMeta.getFieldIndex("actualqty");

        BigDecimal periodendstandardcost = rowX.getBigDecimal(periodendstandardcostIndex);
        // With differences, a "D" row gets standardamount equal to periodendstandardcost plus
        // periodendcostdiff, for example 100 + (-5) = 95; without them it gets the standard cost
        // alone. Non-"D" rows get zero either way.
        if (isContainDiffer) {
            BigDecimal periodendcostdiff = rowX.getBigDecimal(periodendcostdiffIndex);
            if ("D".equals(accounttype)) {
                rowX.set(standardamountIndex, periodendstandardcost.add(periodendcostdiff));
            } else {
                rowX.set(standardamountIndex, BigDecimal.ZERO);
            }
        } else {
            if ("D".equals(accounttype)) {
                rowX.set(standardamountIndex, periodendstandardcost);
            } else {
                rowX.set(standardamountIndex, BigDecimal.ZERO);
            }
        }

        BigDecimal periodendqty = rowX.getBigDecimal(periodendqtyIndex);
        BigDecimal periodendactualcost = rowX.getBigDecimal(periodendactualcostIndex);
        // Each row fills only one side: non-"D" rows carry quantity and actual cost in the actual
        // columns and zero standardbaseqty, while "D" rows carry quantity in standardbaseqty and
        // zero both actual columns.
        if (!("D".equals(accounttype))) {
            rowX.set(standardbaseqtyIndex, BigDecimal.ZERO);
            rowX.set(actualamountIndex, periodendactualcost);
            rowX.set(actualqtyIndex, periodendqty);
        } else {
            rowX.set(standardbaseqtyIndex, periodendqty);
            rowX.set(actualamountIndex, BigDecimal.ZERO);
            rowX.set(actualqtyIndex, BigDecimal.ZERO);
        }

        int baseqtyIndex = this.rowMeta.getFieldIndex("baseqty");
        // baseqty always receives the period-end quantity, whatever the account type.
        rowX.set(baseqtyIndex, periodendqty);

        int unionflagIndex = this.rowMeta.getFieldIndex("unionflag");
        // unionflag 1 and datatype "cal_balance" set these rows apart from initial-bill rows,
        // which CalInitBillFieldMapFunction tags 0 and "cal_initbill".
        rowX.set(unionflagIndex, 1);

        int datatypeIndex = this.rowMeta.getFieldIndex("datatype");
        rowX.set(datatypeIndex, "cal_balance");

        int costaccountIndex = this.rowMeta.getFieldIndex("costaccount");
        Long costaccountId = rowX.getLong(costaccountIndex);
        // A cost account missing from the map falls back to the id of the report parameter's local
        // currency.
        Long currencyId = this.costAccountCurrencyMap.get(costaccountId);

        int currencyIndex = this.rowMeta.getFieldIndex("currency");
        if (null != currencyId) {
            rowX.set(currencyIndex, currencyId);
        } else {
            currencyId = this.reportParam.getLocalcurrency().getLong("id");
            rowX.set(currencyIndex, currencyId);
        }

        int amtprecisionIndex = this.rowMeta.getFieldIndex("amtprecision");
        // Precision is looked up with the currency after that fallback. For example, an unmapped
        // cost account resolves to the local currency, and that currency's precision is used if
        // mapped, otherwise the parameter's default amount precision.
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
