/*
 * Merges report rows into period-level results. Every row first gets an orderline column set to 0.
 * When the multi-period beginning option is on and the range string contains A or B, the
 * cal_costrecord_begin_in rows and the cal_costrecord_begin_out rows are each condensed by
 * DetailBeginConDataReduceFuction and unioned back with the other rows. The result is reduced per
 * caller group by CombinePeriodReduceFunc, then per calorg, costaccount and material by
 * StartEndPeriodEmptyReduceFunc. Both reductions get the ignore list of balance and initbalance.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.formplugin.StockDetailNewRptFormPlugin;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.CombinePeriodReduceFunc;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.DetailBeginConDataReduceFuction;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.StartEndPeriodEmptyReduceFunc;

/**
 * 合并期间
 */
public class CombinePeriodTransform implements IDataXTransform {
	private StockDetailRptParam param;
	private String[] group;
	private String[] order;

	public CombinePeriodTransform(String[] group, String[] order, ReportDataCtx ctx) {
		// The report parameter is looked up in the context under the form plugin's class name.
		this.param = ctx.getParam(StockDetailNewRptFormPlugin.class.getName());
		this.group = group;
		this.order = order;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		List<String> ignore = Stream.of("balance","initbalance").collect(Collectors.toList());
		List<Field> fields = new ArrayList<>(16);
		List<Object> values = new ArrayList<>(16);
		// orderline is added before any split, so every filtered subset carries the same columns
		// when they are unioned.
		fields.add(new Field("orderline", DataType.LongType));
		values.add(0L);
		srcData = srcData.addFields(fields.toArray(new Field[0]), values.toArray());
		boolean mulbeginconoutnoindata = param.isMulbeginconoutnoindata();
		String mulnojoinsumrange = param.getMulnojoinsumrange();
		if (StringUtils.isNotEmpty(mulnojoinsumrange)  && mulbeginconoutnoindata) {
			if (mulnojoinsumrange.contains("A") || mulnojoinsumrange.contains("B")) {
				// nomalsrcData keeps rows that have an entryid, and startsrcData keeps rows
				// without one that are neither beginning-in nor beginning-out.
				DataSetX nomalsrcData = srcData.filter("entryid != null");
				DataSetX startsrcData = srcData.filter("entryid = null and bizentityobject !='cal_costrecord_begin_in' and bizentityobject !='cal_costrecord_begin_out'");
				DataSetX costrecordInData = srcData.filter("bizentityobject ='cal_costrecord_begin_in'");
				costrecordInData=costrecordInData.reduceGroup(new DetailBeginConDataReduceFuction(costrecordInData.getRowMeta(), param));
				DataSetX costrecordOutData = srcData.filter("bizentityobject ='cal_costrecord_begin_out'");
				costrecordOutData=costrecordOutData.reduceGroup(new DetailBeginConDataReduceFuction(costrecordOutData.getRowMeta(), param));
				DataSetX costrecordAllData = costrecordInData.union(costrecordOutData).union(startsrcData);
				srcData = nomalsrcData.union(costrecordAllData);
			}
		}
		srcData = srcData.groupBy(group).reduceGroup(new CombinePeriodReduceFunc(srcData.getRowMeta(), order, param, ignore));
		// The second pass uses the metadata produced by CombinePeriodReduceFunc and the
		// parameter's period number.
		srcData= srcData.groupBy(new String[] {"calorg","costaccount","material"}).reduceGroup(new StartEndPeriodEmptyReduceFunc(srcData.getRowMeta(),param.getPeriodNumber(),ignore));
		return srcData;
	}
}
