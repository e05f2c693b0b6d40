/*
 * Shapes the dataset for display in a fixed order. It drops the caller's listed fields, adds a
 * string linetype column holding null, and maps each row through FinalDataPriceMapFunc with a set
 * of row kinds. In the detail view it also applies FinalDataDetailQtyMapFunc, and it collapses the
 * data with OnlyShowSumReduceFunc when only summary rows are wanted.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.FinalDataDetailQtyMapFunc;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.FinalDataPriceMapFunc;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.OnlyShowSumReduceFunc;

/**
 * 最终展示数据处理
 * 
 */
public class FinalDataTransform implements IDataXTransform {

	private StockDetailRptParam param;
	private List<String> waitForDelete;

	public FinalDataTransform(StockDetailRptParam param, List<String> waitForDelete) {
		this.param = param;
		this.waitForDelete = waitForDelete;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		srcData = srcData.removeFields(waitForDelete.toArray(new String[0]));
		// These row kinds go to the price mapping; they include year_final, which the ignore set
		// used for detail quantities lacks.
		Set<String> color = new HashSet<>(16);
		color.add("period_all");
		color.add("period");
		color.add("year_final");
		color.add("total");
		color.add("year_total");
		color.add("period_all_detail");

		// 新增 linetype 列，初始值为 null
		List<Field> fields = new ArrayList<>(16);
		List<Object> values = new ArrayList<>(16);
		fields.add(new Field("linetype", DataType.StringType));
		values.add(null);
		// linetype is added before the mapping functions are built, so their row metadata includes
		// it.
		srcData = srcData.addFields(fields.toArray(new Field[0]), values.toArray());
		Set<String> ignore = Stream.of("period", "period_all", "year_total", "total", "period_all_detail")
				.collect(Collectors.toSet());
		srcData = srcData.map(new FinalDataPriceMapFunc(srcData.getRowMeta(), color));
		if (param.isShowDetail()) {
			srcData = srcData.map(new FinalDataDetailQtyMapFunc(srcData.getRowMeta(), ignore));
		}
		if (param.isOnlyshowsumrow()) {
			srcData = srcData.reduceGroup(new OnlyShowSumReduceFunc(srcData.getRowMeta()));
		}
		return srcData;
	}
}
