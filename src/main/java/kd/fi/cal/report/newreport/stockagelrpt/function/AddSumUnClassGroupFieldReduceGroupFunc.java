/*
 * Passes every row of a group through unchanged and then appends one subtotal row that uses the
 * same row layout. While iterating, it sums baseqty, amount and each range{i}qty/range{i}amount
 * pair, and it remembers costaccount, calorg and currency. Afterwards it fills the subtotal row
 * field by field: sumString goes into the material number, each displayed key column gets zero or
 * a blank, and the sums go into the quantity, amount and range columns. A working copy of the
 * displayed key columns is drained as each field is written, so whatever is left gets a type-based
 * default at the end.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;

public class AddSumUnClassGroupFieldReduceGroupFunc extends GroupReduceFunction{

	private static final long serialVersionUID = 1L;
	private RowMeta  rowMeta;
	private StockAgeReportBplatParam reportParam;
	private String sumString;
	/**
	 * The same rowMeta serves as both the input and the result layout, so the pass-through rows
	 * and the subtotal row must both fit it. reportParam supplies the interval days, the displayed
	 * key columns and the property types, and sumString is the label written into materialnumber.
	 */
	public AddSumUnClassGroupFieldReduceGroupFunc(RowMeta rowMeta,StockAgeReportBplatParam reportParam,String sumString) {
		this.rowMeta = rowMeta;
		this.reportParam= reportParam;
		this.sumString = sumString;
	}
	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		Iterator<RowX> iterator = iterable.iterator();	
		// These are overwritten by every row, so the subtotal carries the values of the group's
		// last row. With an empty group they stay 0, and the range sums are absent from the map,
		// so null is written for them.
		Long costaccount=0L;
		Long calorg=0L;
		Long currency=0L;
		BigDecimal toatalbaseqty = BigDecimal.ZERO;
		BigDecimal toatalamount = BigDecimal.ZERO;
		// Keys are range{i}qty and range{i}amount field names; with three interval days, for
		// example, the keys run from range0qty to range2amount, six entries in all. A null cell
		// counts as zero, so each entry is the plain sum over the group.
		Map<String,BigDecimal> qtyAmountMap = new HashMap<>(16);
		while(iterator.hasNext()) {
			RowX row = iterator.next();					//原始
			int costaccountIndex = rowMeta.getFieldIndex("costaccount");
			costaccount = row.getLong(costaccountIndex);
			int calorgIndex = rowMeta.getFieldIndex("calorg");
			calorg = row.getLong(calorgIndex);
			int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
			BigDecimal baseqty = row.getBigDecimal(baseqtyIndex);
			toatalbaseqty = toatalbaseqty.add(baseqty);
			int amountIndex = rowMeta.getFieldIndex("amount");
			BigDecimal amount = row.getBigDecimal(amountIndex);
			toatalamount = toatalamount.add(amount);
			int currencyIndex = rowMeta.getFieldIndex("currency");
			currency = row.getLong(currencyIndex);
			String[] intervalDays = reportParam.getIntervalDays();
			for(int i=0;i<intervalDays.length;i++){
				String prefixField = "range" + i;
				String qtyField = prefixField + "qty";
				int qtyFieldIndex = rowMeta.getFieldIndex(qtyField);
				BigDecimal qtyFieldnumber = row.getBigDecimal(qtyFieldIndex);
				if(null == qtyFieldnumber){
					qtyFieldnumber = BigDecimal.ZERO;
				}
				BigDecimal mapqty = qtyAmountMap.get(qtyField);
				if(null == mapqty){
					mapqty = qtyFieldnumber;
					qtyAmountMap.put(qtyField, mapqty);
				}else{
					mapqty = mapqty.add(qtyFieldnumber);
					qtyAmountMap.put(qtyField, mapqty);
				}
				String amountField = prefixField + "amount";
				int amountFieldIndex = rowMeta.getFieldIndex(amountField);
				BigDecimal amountFieldNumber = row.getBigDecimal(amountFieldIndex);
				if(null == amountFieldNumber){
					amountFieldNumber = BigDecimal.ZERO;
				}
				BigDecimal mapamount = qtyAmountMap.get(amountField);
				if(null == mapamount){
					mapamount = amountFieldNumber;
					qtyAmountMap.put(amountField, mapamount);
				}else{
					mapamount = mapamount.add(amountFieldNumber);
					qtyAmountMap.put(amountField, mapamount);
				}
			}
			// Each source row is collected here, inside the loop, while the subtotal row is
			// collected only after the loop ends.
			collector.collect(row);
		}
		RowX newRow = new RowX(rowMeta.getFieldCount());  	  //目标
		Set<String> showKeyCols = reportParam.getShowKeyColsSet();
		// This is a mutable copy, so removing handled columns leaves reportParam's set untouched;
		// each remove below marks a field as already written.
		Set<String> showSumRowKeyCols = new HashSet<>(16);
		showSumRowKeyCols.addAll(showKeyCols);
		
		int costaccountIndex = rowMeta.getFieldIndex("costaccount");
		newRow.set(costaccountIndex, costaccount);
		int calorgIndex= rowMeta.getFieldIndex("calorg");
		newRow.set(calorgIndex, calorg);
		// costaccount and calorg keep the group's real values rather than 0, and they are removed
		// so the type-based fallback below cannot overwrite them.
		showSumRowKeyCols.remove("costaccount");
		showSumRowKeyCols.remove("calorg");
		
		int materialIndex = rowMeta.getFieldIndex("material");
		newRow.set(materialIndex, 0L);
		showSumRowKeyCols.remove("material");
		int materialnumberIndex = rowMeta.getFieldIndex("materialnumber");
		newRow.set(materialnumberIndex, sumString);
		showSumRowKeyCols.remove("materialnumber");
		int baseunitIndex = rowMeta.getFieldIndex("baseunit");
		newRow.set(baseunitIndex, 0L);
		showSumRowKeyCols.remove("baseunit");	
		
		// When owner is shown, both owner and ownertype are filled, with ownertype given a blank
		// string rather than 0L.
		if (StockAgeReportUtil.hasGroupByName(showKeyCols, "owner")) {
			int ownerIndex = rowMeta.getFieldIndex("owner");
			newRow.set(ownerIndex, 0L);
			showSumRowKeyCols.remove("owner");
			int ownertypeIndex = rowMeta.getFieldIndex("ownertype");
			newRow.set(ownertypeIndex, " ");		//给一个空格，实际会给空
			showSumRowKeyCols.remove("ownertype");
		}
		if (StockAgeReportUtil.hasGroupByName(showKeyCols, "storageorg")) {
			int storageorgIndex = rowMeta.getFieldIndex("storageorg");
			newRow.set(storageorgIndex, 0L);
			showSumRowKeyCols.remove("storageorg");
		}

		// storageorg, group, warehouse and location form a chain: when a finer one is shown, each
		// coarser one that is not itself shown is also zeroed. For example, with only location
		// shown, storageorg, group and warehouse are all set to 0L before location.
		if (StockAgeReportUtil.hasGroupByName(showKeyCols, "group")) {
			if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "storageorg")) {
				int storageorgIndex = rowMeta.getFieldIndex("storageorg");
				newRow.set(storageorgIndex, 0L);
				showSumRowKeyCols.remove("storageorg");
			}
			int groupIndex = rowMeta.getFieldIndex("group");
			newRow.set(groupIndex, 0L);
			showSumRowKeyCols.remove("group");
		}

		if (StockAgeReportUtil.hasGroupByName(showKeyCols, "warehouse")) {
			if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "storageorg")
					&& !StockAgeReportUtil.hasGroupByName(showKeyCols,"group")) {
				int storageorgIndex = rowMeta.getFieldIndex("storageorg");
				newRow.set(storageorgIndex, 0L);
				showSumRowKeyCols.remove("storageorg");			
			}
			if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "group")) {
				int groupIndex = rowMeta.getFieldIndex("group");
				newRow.set(groupIndex, 0L);
				showSumRowKeyCols.remove("group");

			}
			int warehouseIndex = rowMeta.getFieldIndex("warehouse");
			newRow.set(warehouseIndex, 0L);
			showSumRowKeyCols.remove("warehouse");
		}

		if (StockAgeReportUtil.hasGroupByName(showKeyCols, "location")) {
			if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "storageorg")
					&& !StockAgeReportUtil.hasGroupByName(showKeyCols, "group")
					&& !StockAgeReportUtil.hasGroupByName(showKeyCols, "warehouse")) {
				int storageorgIndex = rowMeta.getFieldIndex("storageorg");
				newRow.set(storageorgIndex, 0L);
				showSumRowKeyCols.remove("storageorg");			
			}
			if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "group") 
					&& !StockAgeReportUtil.hasGroupByName(showKeyCols, "warehouse")) {
				int groupIndex = rowMeta.getFieldIndex("group");
				newRow.set(groupIndex, 0L);
				showSumRowKeyCols.remove("group");

			}
			if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "warehouse")) {
				int warehouseIndex = rowMeta.getFieldIndex("warehouse");
				newRow.set(warehouseIndex, 0L);
				showSumRowKeyCols.remove("warehouse");
			}
			int locationIndex = rowMeta.getFieldIndex("location");
			newRow.set(locationIndex, 0L);
			showSumRowKeyCols.remove("location");
		}
		if (StockAgeReportUtil.hasGroupByName(showKeyCols, "assist")) {
			int assistIndex = rowMeta.getFieldIndex("assist");
			newRow.set(assistIndex, 0L);
			showSumRowKeyCols.remove("assist");
		}
		int calrangeIndex = rowMeta.getFieldIndex("calrange");
		newRow.set(calrangeIndex, 0L);
		showSumRowKeyCols.remove("calrange");
		
		//=============== 数量 金额===================================	
		int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
		newRow.set(baseqtyIndex, toatalbaseqty);
		int amountIndex = rowMeta.getFieldIndex("amount");
		newRow.set(amountIndex, toatalamount);
		showSumRowKeyCols.remove("baseqty");
		showSumRowKeyCols.remove("amount");
		
		int currencyIndex = rowMeta.getFieldIndex("currency");
		newRow.set(currencyIndex, currency);
		showSumRowKeyCols.remove("currency");
		int materialmodelIndex = rowMeta.getFieldIndex("materialmodel");
		newRow.set(materialmodelIndex, " ");
		showSumRowKeyCols.remove("materialmodel");
		
		int amtprecisionIndex = rowMeta.getFieldIndex("amtprecision");
		newRow.set(amtprecisionIndex, 0);		
		showSumRowKeyCols.remove("amtprecision");
		//===============以上为汇总行，不关心的字段，填0===================================	
		if(showSumRowKeyCols != null && showSumRowKeyCols.size() > 0){
			Map<String, IDataEntityProperty> dataTypeMap = reportParam.getDataEntityPropertyMap();
			for (String showKeyCol : showSumRowKeyCols) {
				IDataEntityProperty dataProperty = dataTypeMap.get(showKeyCol);
				int showKeyColIndex = rowMeta.getFieldIndex(showKeyCol);
				if(dataProperty != null){					   
					if(dataProperty instanceof BasedataProp){
						newRow.set(showKeyColIndex, 0L);
					}else if(dataProperty instanceof TextProp){
						newRow.set(showKeyColIndex, " ");
					}
				}else{
					newRow.set(showKeyColIndex, 0L);
				}   
			}
		}
		
		// Writes the accumulated range sums into the matching range{i}qty and range{i}amount
		// fields, using the same interval count as the accumulation loop.
		for(int i=0;i<reportParam.getIntervalDays().length;i++){
			String prefixField = "range" + i;		
			String qtyField = prefixField + "qty";
			String amountField = prefixField + "amount";
			int qtyFieldIndex = rowMeta.getFieldIndex(qtyField);
			newRow.set(qtyFieldIndex, qtyAmountMap.get(qtyField));
			int amountFieldIndex = rowMeta.getFieldIndex(amountField);
			newRow.set(amountFieldIndex, qtyAmountMap.get(amountField));
		}
		// Both markers are set to the string "1" on the subtotal row only; pass-through rows keep
		// whatever values they carried.
		int orderinexIndex = rowMeta.getFieldIndex("orderinex");
		newRow.set(orderinexIndex, "1");
		int linetypeIndex = rowMeta.getFieldIndex("linetype");
		newRow.set(linetypeIndex, "1");
		collector.collect(newRow);
	}
}
