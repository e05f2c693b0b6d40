/*
 * Condenses cost-record rows by grouping them by the caller's keys and reducing each group with
 * CostRecordReduceFunc. When the parameter's mulnojoinsumrange string is non-empty, the reduced
 * rows are then filtered by NoInOutCostRecordFilterFunction, which receives the reduced metadata
 * and the parameter.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import kd.bos.algox.DataSetX;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.mapfunction.NoInOutCostRecordFilterFunction;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.CostRecordReduceFunc;

public class CostRecordTransform implements IDataXTransform{
	
	private StockDetailRptParam stockDetailParam;
	private String[] group;
	
	public CostRecordTransform(ReportDataCtx ctx, StockDetailRptParam stockDetailParam,String[] group) {
		this.stockDetailParam = stockDetailParam;
		this.group=group;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		DataSetX costRecord=srcData.groupBy(group).reduceGroup(new CostRecordReduceFunc(srcData.getRowMeta()));
		String mulnojoinsumrange = stockDetailParam.getMulnojoinsumrange();
		// An empty range string skips the filter and keeps every reduced row.
		if (StringUtils.isNotEmpty(mulnojoinsumrange)) {
			costRecord = costRecord.filter(new NoInOutCostRecordFilterFunction(costRecord.getRowMeta(), stockDetailParam));
		}
		return costRecord;
	}
}
