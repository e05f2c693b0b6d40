/*
 * Groups the incoming rows by the caller's keys and reduces each group with CostAdjustReduceFunc,
 * which receives the row metadata and the cost-adjustment name. Only the reduction output is
 * returned.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.CostAdjustReduceFunc;

/**
 * sourcebilltype 1,costadjustbill,本期调整
 *      如果存在 业务单据类型： 记账 cal_costadjustbill , 那么拼接一行数据，并且汇总回来
 * 
 */
public class CostAdjustTransform implements IDataXTransform {
	
	private String costAdjustName;
	private String[] group;
	
	public CostAdjustTransform(String costAdjustName, String[] group) {
		this.costAdjustName = costAdjustName;
		this.group = group;
	}
	
	@Override
	public DataSetX doTransform(DataSetX srcData) {
		DataSetX costAdjust = srcData
				.groupBy(group)
				.reduceGroup(new CostAdjustReduceFunc(srcData.getRowMeta(), costAdjustName));
		return costAdjust;
	}
}
