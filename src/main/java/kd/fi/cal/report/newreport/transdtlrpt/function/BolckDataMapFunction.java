/*
 * Row-by-row map over transaction detail rows that leaves each row unchanged unless its bizobject
 * is cal_stdcostdiffbill or cal_costadjust_subentity. Those rows may have actual cost moved into
 * standard cost, depending on the create type. They also have cal_costrecord renamed in
 * bizentityobject, and cost adjust rows get customer copied into supplier. Output uses the RowMeta
 * given to the constructor.
 */
package kd.fi.cal.report.newreport.transdtlrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * description: 对部分数据进行处理
 */
public class BolckDataMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;

	private RowMeta rowMeta;

	public  BolckDataMapFunction(RowMeta rowMeta){
		this.rowMeta = rowMeta;
	}
	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX record) {
		// Field indexes are looked up by name from the row meta on every call.
		int bizobjectIdx = rowMeta.getFieldIndex("bizobject");
		String bizObject = record.getString(bizobjectIdx);
		if("cal_stdcostdiffbill".equals(bizObject) || "cal_costadjust_subentity".equals(bizObject)){
			int createTypeIdx = rowMeta.getFieldIndex("createtype");
			int actualCostIdx = rowMeta.getFieldIndex("actualcost");
			int stdCostIdx = rowMeta.getFieldIndex("standardcost");
			int bizentityobjectidx = rowMeta.getFieldIndex("bizentityobject");
			//生成方式为C1或G时，实际成本写入标准成本；C1时实际成本清零
			if("C1".equals(record.get(createTypeIdx)) || "G".equals(record.get(createTypeIdx))){
				record.set(stdCostIdx, record.getBigDecimal(actualCostIdx));
				// With actual cost 100, C1 leaves standard 100 and actual 0, while G leaves both
				// at 100.
				if("C1".equals(record.get(createTypeIdx))){
					record.set(actualCostIdx, BigDecimal.ZERO);
				}

			}
			//处理只有部分实体实体名称为cal_costrecord的问题
			if("cal_costrecord".equals(record.get(bizentityobjectidx))){
				record.set(bizentityobjectidx, "cal_costrecord_subentity");
			}
			//处理成本调整单 货方字段为空的问题
			if("cal_costadjust_subentity".equals(bizObject)){
				// Supplier is overwritten with customer even when supplier already holds a value.
				record.set(rowMeta.getFieldIndex("supplier"), record.get(rowMeta.getFieldIndex("customer")));
			}
		}

		return record;
	}

}
