/*
 * Produces cost-difference rows by grouping the input by the caller's keys and reducing each
 * group. Before that, it adds the string columns priorityorder (value "0") and yearshow (empty
 * value) where they are missing. The brief view uses CostDiffReduceFunc. The detail view uses
 * CostDiffDetailReduceFunc and passes it the selected sub-element ids and whether an amount or
 * quantity show condition is set.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.CostDiffDetailReduceFunc;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.CostDiffReduceFunc;

/**
 * #差异调整
 * sourcebilltype = 2 并且 调整成本 = 是; cal_costdifftobill 和 cal_costadjustbill
 * 
 *
 */
public class CostDiffTransform implements IDataXTransform {
	
	private String costAdjustName;
	private String[] group;
	private StockDetailRptParam param;
	
	public CostDiffTransform(String costAdjustName, String[] group,StockDetailRptParam param) {
		this.costAdjustName = costAdjustName;
		this.group = group;
		this.param = param;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		//补priorityorder,yearshow
		String [] filedNames = srcData.getRowMeta().getFieldNames();
		Set<String> filedNameSet = new HashSet<>(16);
		for(String filedName:filedNames) {
			filedNameSet.add(filedName);
		}
		// Only absent columns are added, and the reduce functions are later built from the
		// metadata that includes them.
		if(!filedNameSet.contains("priorityorder")) {
			List<Field> fields = new ArrayList<>(16);
			List<Object> values = new ArrayList<>(16);
			fields.add(new Field("priorityorder", DataType.StringType));
			values.add("0");
			srcData = srcData.addFields(fields.toArray(new Field[0]), values.toArray());	
		}
		if(!filedNameSet.contains("yearshow")) {
			List<Field> fields = new ArrayList<>(16);
			List<Object> values = new ArrayList<>(16);
			fields.add(new Field("yearshow", DataType.StringType));
			values.add("");
			srcData = srcData.addFields(fields.toArray(new Field[0]), values.toArray());	

		}
		//1.简要视图，否则为明细视图
		DataSetX costAdjust = null;
		if(!param.isShowDetail()) {
			costAdjust= srcData.groupBy(group)
					.reduceGroup(new CostDiffReduceFunc(srcData.getRowMeta(), costAdjustName));	
		}else {
			// A null key becomes 0 and zero ids are skipped, so keys 1001 and null give {1001},
			// and a null collection gives an empty set.
			DynamicObjectCollection subElements = param==null?null:param.getSubElements();
			Set<Long> subElementIds=new HashSet<>();
			if (subElements != null) {
				for (DynamicObject subElement : subElements) {
					Long id = subElement.getPkValue() == null ? 0 : Long.parseLong(subElement.getPkValue().toString());
					if (id != 0)
						subElementIds.add(id);
				}
			}
			String amountShowCondition = param.getAmountShowCondition();
			String qtyShowCondition = param.getQtyShowCondition();
			// True when either condition is non-empty; for example, an amount condition with no
			// quantity condition still sets it.
			boolean filter_qty_amt = !StringUtils.isEmpty(amountShowCondition) || !StringUtils.isEmpty(qtyShowCondition);
			costAdjust= srcData.groupBy(group)
					.reduceGroup(new CostDiffDetailReduceFunc(srcData.getRowMeta(), costAdjustName,subElementIds,filter_qty_amt));		
		}
		return costAdjust;
	}
}
