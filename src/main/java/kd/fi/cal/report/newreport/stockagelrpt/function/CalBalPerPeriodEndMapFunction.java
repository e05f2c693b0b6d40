/*
 * Turns each period-end balance row into the quantity and cost columns used by the stock age
 * report, tagging it as cal_bal with unionflag 1. The split depends on accounttype: "D" rows put
 * their cost and quantity into the standard columns and zero the actual ones, while all other rows
 * do the reverse and zero the standard cost. It then fills currency and amount precision from maps
 * taken from reportParam in the constructor, falling back to report-wide defaults. The row is
 * changed in place and returned with the input layout.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * 当期结存渲染
 *
 */
public class CalBalPerPeriodEndMapFunction extends MapFunction{

	private static final long serialVersionUID = 1L;
	private RowMeta  rowMeta;
	private Map<Long, Boolean> containDiffermap;  	//核算组织是否带入差异<核算组织id,是否>
	/**
	 * Maps a cost account id to a currency id; it is read once in the constructor from
	 * reportParam.
	 */
	private Map<Long, Long> costAccountCurrencyMap;
	private StockAgeReportBplatParam reportParam;
	private Map<Long, Integer> currencyAmtprecisionMap;
	public CalBalPerPeriodEndMapFunction(RowMeta rowMeta,StockAgeReportBplatParam reportParam) {
		this.rowMeta=rowMeta;
		containDiffermap =reportParam.getContainDiffermap();
		costAccountCurrencyMap = reportParam.getCostAccountCurrencyMap(); 
		this.reportParam = reportParam;
		currencyAmtprecisionMap = reportParam.getCurrencyAmtprecisionMap();
	}
	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		int calorgIndex = rowMeta.getFieldIndex("calorg");
		Long calorgId = rowX.getLong(calorgIndex);
		boolean isContainDiffer = false;
		// Organizations missing from the map are treated as not carrying differences.
		if(containDiffermap.containsKey(calorgId)) {
			isContainDiffer = containDiffermap.get(calorgId);
		}
		
		int accounttypeIndex = rowMeta.getFieldIndex("accounttype");
		String accounttype = rowX.getString(accounttypeIndex);
		//计算标准零结存，带入差异
		int periodendstandardcostIndex = rowMeta.getFieldIndex("periodendstandardcost");
		int periodendcostdiffIndex = rowMeta.getFieldIndex("periodendcostdiff");
		int periodendactualcostIndex = rowMeta.getFieldIndex("periodendactualcost");
		int periodendqtyIndex = rowMeta.getFieldIndex("periodendqty");
		
		int standardamountIndex = rowMeta.getFieldIndex("standardamount");
		int standardbaseqtyIndex = rowMeta.getFieldIndex("standardbaseqty");
    	int actualamountIndex = rowMeta.getFieldIndex("actualamount");
    	int actualqtyIndex = rowMeta.getFieldIndex("actualqty");

    	//成本
    	BigDecimal periodendstandardcost = rowX.getBigDecimal(periodendstandardcostIndex);
		// Only "D" rows use the difference. With standard cost 100 and cost difference 5,
		// standardamount becomes 105 when the organization's flag is true and 100 otherwise; non-D
		// rows get 0 either way.
		if(isContainDiffer){
			// 带入差异
			BigDecimal periodendcostdiff = rowX.getBigDecimal(periodendcostdiffIndex);
			if("D".equals(accounttype)){
				rowX.set(standardamountIndex,periodendstandardcost.add(periodendcostdiff));			}else{
				rowX.set(standardamountIndex,BigDecimal.ZERO);
			}
			
		}else{
			//不带入差异 
			if("D".equals(accounttype)) {
				rowX.set(standardamountIndex, periodendstandardcost);	
			}else {
				rowX.set(standardamountIndex,BigDecimal.ZERO);
			}
		}
		
		//数量
		BigDecimal periodendqty = rowX.getBigDecimal(periodendqtyIndex);
		BigDecimal periodendactualcost = rowX.getBigDecimal(periodendactualcostIndex);
		//不是标准临时结存，调整数量
		if(!"D".equals(accounttype)){
			//给标准数量赋0
			rowX.set(standardbaseqtyIndex, BigDecimal.ZERO);
			rowX.set(actualamountIndex,periodendactualcost);
			rowX.set(actualqtyIndex, periodendqty);
		}else{
			//给实际数量赋0
			rowX.set(actualamountIndex,BigDecimal.ZERO);
			rowX.set(actualqtyIndex,BigDecimal.ZERO);
			rowX.set(standardbaseqtyIndex, periodendqty);
		}
		// baseqty always holds the period-end quantity, whichever of the standard or actual
		// quantity received it.
		int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
		rowX.set(baseqtyIndex, periodendqty);

		int unionflagIndex = rowMeta.getFieldIndex("unionflag");
		rowX.set(unionflagIndex, 1);
		
		int datatypeIndex = rowMeta.getFieldIndex("datatype");
		rowX.set(datatypeIndex, "cal_bal");
		
		//币别
		int costaccountIndex = rowMeta.getFieldIndex("costaccount");
		Long costaccountId = rowX.getLong(costaccountIndex);
		// A cost account missing from the map falls back to the local currency's id, and the
		// resolved currency then selects the precision.
		Long currencyId = costAccountCurrencyMap.get(costaccountId);
		int currencyIndex = rowMeta.getFieldIndex("currency");
		if(currencyId!=null) {
			rowX.set(currencyIndex, currencyId);
		}else {
			currencyId = reportParam.getLocalcurrency().getLong("id");
			rowX.set(currencyIndex, currencyId);
		}
		int amtprecisionIndex = rowMeta.getFieldIndex("amtprecision");
		// A currency not in the map uses reportParam's amount precision.
		Integer amtprecision = currencyAmtprecisionMap.get(currencyId);
		if(amtprecision != null){
			rowX.set(amtprecisionIndex,amtprecision); 
		}else{
			amtprecision = reportParam.getAmountPrecision();
			rowX.set(amtprecisionIndex, amtprecision);
		}
		return rowX;
	}
}
