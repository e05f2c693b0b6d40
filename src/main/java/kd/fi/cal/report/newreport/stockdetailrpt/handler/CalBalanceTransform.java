/*
 * Prepares balance rows by reducing them per caller-given grouping with CalBalanceReduceFunc and
 * the stored period. In the detail view, rows are first merged per dimension set: opening and
 * closing quantities take the maximum, and opening and closing actual costs are summed.
 * getDimField reads the dimension field names of the cal_balancemodel balance model and joins them
 * with commas.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bos.entity.balance.BizDataType;
import kd.bos.servicehelper.balance.BalanceServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.CalBalanceReduceFunc;

/**
 * 对cal_balance_periodic 进行初始数据处理
 * 
 */
public class CalBalanceTransform implements IDataXTransform {

	private Integer period;
	private String[] cal;
	private StockDetailRptParam param;
	public CalBalanceTransform(Integer period, String[] cal, StockDetailRptParam param,ReportDataCtx ctx) {
		this.period = period;
		this.cal = cal;
		this.param = param;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		// Without the detail flag, rows reach the final reduction without the per-dimension merge.
		if (param.isShowDetail()) {
			String dimFields = getDimField();
			// The grouping key is the model dimensions followed by these fixed columns, including
			// costaccount.
			dimFields = dimFields.concat(",").concat("year").concat(",").concat("costaccount").concat(",").concat("calorg").concat(",")
					.concat("baseunit").concat(",").concat("currency").concat(",").concat("materialmodelnum").concat(",")
					.concat("materialgroup").concat(",").concat("yearshow").concat(",").concat("month")
					.concat(",").concat("period").concat(",").concat("bizentityobject");

			String[] groupSelectField = dimFields.split(",");
			List<String> fixGroup = new ArrayList<>(Arrays.asList(groupSelectField));

			// 按照汇总方式分组, 数量取最大值，金额累加
			srcData = srcData
					.groupBy(fixGroup.toArray(new String[fixGroup.size()]))
					.max("periodbeginqty")
					.max("periodendqty")
					.sum("periodbeginactualcost")
					.sum("periodendactualcost");
		}

		// The reducer gets the metadata of whatever dataset reaches this point, merged or not.
		srcData = srcData.groupBy(cal).reduceGroup(new CalBalanceReduceFunc(srcData.getRowMeta(), period));
		return srcData;
	}

	/**
	 * 获取维度字段
	 * @return 维度字段
	 */
	public static String getDimField() {
		Set<BizDataType> bizDataTypeSet = new HashSet<>();
		bizDataTypeSet.add(BizDataType.DIM);
		Map<BizDataType, Set<String>> fieldMap = BalanceServiceHelper.loadBizData("cal_balancemodel", bizDataTypeSet);
		Set<String> dimFieldSet = fieldMap.get(BizDataType.DIM);
		StringBuilder sb = new StringBuilder();
		for (String s : dimFieldSet) {
			sb.append(s).append(",");
		}
		// Drops the trailing comma, so the names material and owner give "material,owner", in the
		// returned set's iteration order. An empty set yields an empty string.
		return sb.length() > 1 ? sb.substring(0, sb.length() - 1) : sb.toString();
	}

}
