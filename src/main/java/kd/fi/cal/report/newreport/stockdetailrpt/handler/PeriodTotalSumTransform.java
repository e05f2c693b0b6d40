/*
 * Adds period totals by grouping rows on the caller's keys and reducing each group with
 * PeriodTotalSumReduceGroupFunc. The reduction receives the show-total and top-sum-row flags from
 * the parameter, along with the model string given at construction.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.PeriodTotalSumReduceGroupFunc;

/**
 * 汇总期间合计
 * 
 *
 */
public class PeriodTotalSumTransform implements IDataXTransform {
    
	private String[] group;

    private StockDetailRptParam param;

    private String model;

    public PeriodTotalSumTransform(String[] group, StockDetailRptParam param, ReportDataCtx ctx, String model) {
        this.group = group;
        this.param = param;
        this.model = model;
    }

	@Override
	public DataSetX doTransform(DataSetX srcData) {
        // Both flags are read on each call, so their values at transform time decide the output.
        boolean showtotal = param.isShowtotal();
        boolean topsumrow = param.isTopsumrow();
		srcData =
				srcData.groupBy(group).reduceGroup(new PeriodTotalSumReduceGroupFunc(srcData.getRowMeta(), showtotal, topsumrow,model));
		return srcData;
	}
    
}
