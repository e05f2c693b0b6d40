/*
 * Zeroes a row's quantity and both amounts, marks it with lastshow 1, and then resolves currency
 * and amount precision the same way the cost-record function does. The currency comes from the
 * row's cost account, with the local currency and the report precision as fallbacks. Unlike the
 * cost-record function, the constructor leaves the report parameter untouched and only keeps its
 * two maps.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

public class LastShowQtyAmountMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;
    private RowMeta  rowMeta;
    private Map<Long, Long> costAccountCurrencyMap;
    private StockAgeReportBplatParam reportParam;
    private Map<Long, Integer> currencyAmtprecisionMap;

    public LastShowQtyAmountMapFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam){
        this.rowMeta = rowMeta;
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
        int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
        // The three figures are overwritten with zero whatever the row held, so only its other
        // columns, such as costaccount, carry information forward.
        rowX.set(baseqtyIndex, BigDecimal.ZERO);
        int actualamountIndex = rowMeta.getFieldIndex("actualamount");
        rowX.set(actualamountIndex, BigDecimal.ZERO);
        int standardamountIndex = rowMeta.getFieldIndex("standardamount");
        rowX.set(standardamountIndex, BigDecimal.ZERO);
        int lastshowIndex = rowMeta.getFieldIndex("lastshow");
        rowX.set(lastshowIndex, 1);

        int costaccountIndex = rowMeta.getFieldIndex("costaccount");
        Long costaccountId = rowX.getLong(costaccountIndex);
        // A cost account missing from the map falls back to the local currency id from the report
        // parameter.
        Long currencyId = costAccountCurrencyMap.get(costaccountId);
        int currencyIndex = rowMeta.getFieldIndex("currency");
        if(currencyId != null){
            rowX.set(currencyIndex, currencyId);
        }else {
            currencyId = reportParam.getLocalcurrency().getLong("id");
            rowX.set(currencyIndex,currencyId);
        }

        int amtprecisionIndex = rowMeta.getFieldIndex("amtprecision");
        // Precision follows the chosen currency and falls back to getAmountPrecision() when that
        // currency has no entry. Example: a cost account mapped to a currency with precision 2
        // gets amtprecision 2.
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
