/*
 * Adds year totals when the report parameter asks for them. The parameter is read from the context
 * under the form plugin's class name, the rows are grouped by the caller's keys, and each group is
 * reduced by CombineTotalReduceFunc.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.formplugin.StockDetailNewRptFormPlugin;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.CombineTotalReduceFunc;

/**
 * 合计
 * 
 *
 */
public class CombineTotalTransform implements IDataXTransform {

	private String[] group;

	private ReportDataCtx ctx;

	public CombineTotalTransform(String[] group, ReportDataCtx ctx) {
		this.group = group;
		this.ctx = ctx;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {

		StockDetailRptParam param = ctx.getParam(StockDetailNewRptFormPlugin.class.getName());
		boolean showyeartotal = param.isShowyeartotal();
		// With the option off, the dataset is returned unchanged.
		if (showyeartotal) {
			srcData = srcData.groupBy(group).reduceGroup(new CombineTotalReduceFunc(srcData.getRowMeta()));
		}
		return srcData;
	}
}
