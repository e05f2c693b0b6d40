/*
 * Computes one average unit price per group and attaches it to every row of that group. reduce
 * sums baseqty and the combined actualamount plus standardamount across the group, buffers the
 * rows, and then divides. createResultRow copies each row into a layout extended by actualprice
 * and oldallamount; buildResultMeta builds that layout once, in the constructor.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class CalActualpriceReduceGroupFunction extends GroupReduceFunction{


	private static final long serialVersionUID = 1L;
	private RowMeta  rowMeta;
	private RowMeta  resultMeta;
    
	public CalActualpriceReduceGroupFunction(RowMeta rowMeta) {
		this.rowMeta=rowMeta;
		resultMeta = buildResultMeta();
	}
	@Override
	public RowMeta getResultRowMeta() {
		return resultMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		Iterator<RowX> iterator = iterable.iterator();	
		//新增实际单价字段->总实际金额/总实际数量
        BigDecimal toatalactualqty = BigDecimal.ZERO;
        BigDecimal toatalactualamount = BigDecimal.ZERO;

        // Rows are held until the group is exhausted, because the price depends on the group
        // totals.
        Set<RowX> resultRowSet = new HashSet<>(16);
		while(iterator.hasNext()) {
			RowX rowX = iterator.next();	
			//总数量
			int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
			BigDecimal baseqty = rowX.getBigDecimal(baseqtyIndex);
			if(null == baseqty){
				baseqty = BigDecimal.ZERO;
			}
			toatalactualqty = toatalactualqty.add(baseqty);			
			//总实际金额
			int actualamountIndex = rowMeta.getFieldIndex("actualamount");
			BigDecimal actualamount = rowX.getBigDecimal(actualamountIndex);
			int standardamountIndex = rowMeta.getFieldIndex("standardamount");
			BigDecimal standardamount = rowX.getBigDecimal(standardamountIndex);
			if (null == actualamount) {
				actualamount = BigDecimal.ZERO;
			}
			if(null == standardamount) {
				standardamount = BigDecimal.ZERO;
			}	
			// Null amounts count as zero, and the standard amount is added into the same total;
			// for example, actual 80 and standard 20 on one row add 100.
			toatalactualamount  = toatalactualamount.add(actualamount).add(standardamount);
			resultRowSet.add(rowX);
		}
		
	//实际单价=总实际金额(原始金额)/总实际数量
		BigDecimal actualprice = BigDecimal.ZERO;
		if(null == toatalactualqty || toatalactualqty.compareTo(BigDecimal.ZERO) == 0){
			actualprice = BigDecimal.ZERO;
		}else{
			// Divides at scale 10 with rounding mode 4 (ROUND_HALF_UP), so 100 / 3 gives
			// 33.3333333333. A zero total quantity takes the branch above and yields a price of 0
			// instead of dividing.
			actualprice = toatalactualamount.divide(toatalactualqty,10,4);
		}
		for(RowX rowX : resultRowSet){
			RowX newRowX = createResultRow(rowX,resultMeta,actualprice,toatalactualamount);
			collector.collect(newRowX);
		}
	}
	
	private RowMeta buildResultMeta(){
		Field[] srcFields = rowMeta.getFields();
		List<Field> resultFieldList = new ArrayList<>(10);
		for(Field srcField : srcFields){
			resultFieldList.add(srcField);
		}
		//增加实际单价
		Field actualprice= new Field("actualprice", DataType.BigDecimalType);
		resultFieldList.add(actualprice);
		//增加oldallamount
		Field oldallamount= new Field("oldallamount", DataType.BigDecimalType);
		resultFieldList.add(oldallamount);
		
		return new RowMeta(resultFieldList.toArray(new Field[resultFieldList.size()]));
	}
	
	
	/**
	 * Fields are matched by name: actualprice and oldallamount take the group values, and
	 * standardamount is reset to zero because its value is already counted in oldallamount. Every
	 * other field is looked up by name in the input layout.
	 */
	private RowX createResultRow(RowX srcRow,RowMeta resultMeta,BigDecimal actualprice,BigDecimal toatalactualamount){
		Field[] fields = resultMeta.getFields();
		Object[] values = new Object[fields.length];
		for(int i = 0; i < fields.length; i++){
			if("actualprice".equals(fields[i].getName())){
				values[i]= actualprice;
			}else if("standardamount".equals(fields[i].getName())){
				values[i] = BigDecimal.ZERO;
			}else if("oldallamount".equals(fields[i].getName())){
				values[i] = toatalactualamount;
			}else{
				values[i] = srcRow.get(rowMeta.getFieldIndex(fields[i].getName()));
			}
		}
		return new RowX(values);
	}
}
