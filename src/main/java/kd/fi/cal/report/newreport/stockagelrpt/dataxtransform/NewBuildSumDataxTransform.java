/*
 * Builds the summarized stock-age rows for the report from a distributed dataset. The incoming
 * rows are split by unionflag and datatype into calculation-range rows, in-stock cost records and
 * opening bills, and each part is aggregated on its own key. Calculation-range rows yield per-key
 * prices and the balance totals. In-stock and opening rows are checked against the in and out side
 * of matching transfers, queried fresh from cost records, then bucketed into age intervals,
 * priced, and left-joined back onto the totals as range columns. An optional material-group step
 * then joins group details and may collapse the result to sum rows.
 */
package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;
import kd.fi.cal.report.newreport.stockagelrpt.function.CalActualpriceReduceGroupFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.CalRangeJudgeHasFieldMapFuction;
import kd.fi.cal.report.newreport.stockagelrpt.function.CalrangeAmountGroupReduceFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.CalrangeAmountMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.CalrangeCopyGroupFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.DealDataAmtPrecisonMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.DealTranBillSrcTgtReduceGroupFunc;
import kd.fi.cal.report.newreport.stockagelrpt.function.HasBaseqtyAmountMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.HasRangePrefixFieldMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.LastShowQtyAmountMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.MoreXDayFieldMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.NewDealCalRangeMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.RangeAmountCalMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.StandardpriceMapFunction;

/**
 * Holds only the report parameters, the report context and the business types to exclude, all set
 * once in the constructor; each doTransform call reads them and builds its result from local
 * datasets.
 */
public class NewBuildSumDataxTransform implements IDataXTransform {

	/**
	 * Grouping key for non-standard-cost calculation-range rows. Standard-cost rows are grouped by
	 * caldimensionvalue alone, so the two kinds are always reduced separately.
	 */
	private static String[] calrangeGroupNames = { "material", "baseunit", "calrange", "dividebasisvalue",
			"caldimensionvalue", "caldimension", "dividebasis" };
	private StockAgeReportBplatParam reportParam;
	private ReportDataCtx ctx;
	/**
	 * Business types whose cost records are excluded from the transfer query through a "biztype
	 * not in" condition.
	 */
	private Set<Long> notUpdBalBizType;
	/**
	 * Restricts the transfer cost-record query to these three bill entities. The same names drive
	 * the case expression that derives srcbizbillentryid.
	 */
	private static final String[] TRANS_ENTITIE = new String[] { "im_transdirbill", "im_transoutbill",
			"im_transinbill" };

	/**
	 * No validation is done here; null sets surface later, when doTransform reads them.
	 */
	public NewBuildSumDataxTransform(StockAgeReportBplatParam reportParam, ReportDataCtx ctx,
			Set<Long> notUpdBalBizType) {
		this.reportParam = reportParam;
		this.ctx = ctx;
		this.notUpdBalBizType = notUpdBalBizType;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		Set<Long> mulCategoryIdSet = this.reportParam.getMulCategoryIdSet();
		// The category filter is applied only when the column exists and at least one category was
		// chosen; otherwise all categories pass. The QFilter is turned into an expression string
		// because DataSetX.filter takes text.
		if (Arrays.asList(srcData.getRowMeta().getFieldNames()).contains("materialcategory")) {
			if (mulCategoryIdSet != null && !mulCategoryIdSet.isEmpty()) {
				QFilter filter = new QFilter("materialcategory", "in", mulCategoryIdSet);
				srcData = srcData.filter(filter.toString());
			}
		}
		// Passing null as the field argument, unlike the later calls that name calrangeamount or
		// actualamount.
		srcData = srcData.map(new DealDataAmtPrecisonMapFunction(srcData.getRowMeta(), null));
		// This set is the report's display grouping. getCommonGroupBy(false, groupUnionStrSet)
		// turns it into the narrower key used for the final totals. Later code never adds to the
		// set itself, so that key stays the same throughout.
		Set<String> groupUnionStrSet = new HashSet<String>(16);
		groupUnionStrSet.addAll(this.reportParam.getShowKeyColsSet());
		groupUnionStrSet.add("calrange");
		groupUnionStrSet.add("materialnumber");
		groupUnionStrSet.add("materialmodel");
		groupUnionStrSet.add("baseunit");
		groupUnionStrSet.add("currency");
		groupUnionStrSet.add("amtprecision");
		String groupUnionStr = StockAgeReportUtil.getCommonGroupBy(false, groupUnionStrSet);
		String filterFields = this.reportParam.getFilterFields();// 筛选条件
		// Columns that the report filters on are kept in the grouping, so they can still be
		// filtered after aggregation.
		if (!StringUtils.isEmpty(filterFields)) {
			groupUnionStr = groupUnionStr + "," + filterFields;
		}
		String groupUnUnionStr = null;
		Set<String> groupUnUnionStrSet = this.reportParam.getGroupUnUnionStrSet();
		// Each subset below already fixes unionflag and datatype in its filter, so these two names
		// are dropped from that grouping key.
		groupUnUnionStrSet.remove("unionflag");
		groupUnUnionStrSet.remove("datatype");
		boolean isAllContainDifferFalseCalOrg = StockAgeReportUtil.isAllContainDifferFalseCalOrg(this.reportParam);
		// Unless every calculation org falls in the contain-differ-false set, rows also keep
		// materialstandkeycol. The standard-price join later matches on that column.
		if (!isAllContainDifferFalseCalOrg) {
			groupUnUnionStrSet.add("materialstandkeycol");
		}
		StringBuilder groupUnUnionSb = new StringBuilder();
		for (String groupUnUnion : groupUnUnionStrSet) {
			groupUnUnionSb.append(groupUnUnion);
			groupUnUnionSb.append(",");
		}
		// The set must hold at least one name. Otherwise the builder is empty and substring(0, -1)
		// throws.
		groupUnUnionStr = groupUnUnionSb.substring(0, groupUnUnionSb.length() - 1);
		// 处理下计算区间存在的数据
		DataSetX calrangeDataSet = srcData.filter("unionflag =2");
		// Key for the calculation-range sums: the columns the report config marks with calType
		// "A", plus the union key and the dimension and account columns added below.
		String allKeyGroupStr;

		// 获取计算范围中所有分组字段、核算纬度
		Set<String> allKeyCols = ReportUtil.filterBigtableCols(this.ctx.getReportConf(),
				(colConf) -> "A".equals(colConf.getCalType()));
		// 合并分录、计算区间需要的核算维度
		String[] groupUnionStrs = groupUnionStr.split(",");
		// Empty entries are skipped. A blank filterFields would otherwise leave an empty token
		// after the split.
		for (String groupUnionS : groupUnionStrs) {
			if (!StringUtils.isEmpty(groupUnionS)) {
				allKeyCols.add(groupUnionS);
			}
		}
		// 核算维度
		allKeyCols.add("dividebasisvalue");
		allKeyCols.add("caldimensionvalue");
		allKeyCols.add("caldimension");
		allKeyCols.add("dividebasis");
		allKeyCols.add("assist");
		allKeyCols.add("configuredcode");
		allKeyCols.add("accounttype");

		StringBuilder allKeySb = new StringBuilder();
		if (allKeyCols != null && allKeyCols.size() > 0) {
			for (String allKey : allKeyCols) {
				if (!StringUtils.isEmpty(allKey)) {
					allKeySb.append(allKey);
					allKeySb.append(",");
				}
			}
		}

		// Drops the trailing comma. The set is never empty here, because names were added just
		// above.
		allKeyGroupStr = allKeySb.substring(0, allKeySb.length() - 1);
		// 合计计算区间数
		calrangeDataSet = calrangeDataSet.groupBy(allKeyGroupStr.split(",")).sum("baseqty").sum("actualqty")
				.sum("actualamount").sum("standardamount");

		// 在库
		DataSetX rangeCostRecordSetT = srcData.filter("unionflag =0 and datatype='cal_costrecord_subentity'");
		// In-stock rows (unionflag 0 from cost-record subentities) are summed on the un-union key,
		// which also carries standardbaseqty.
		rangeCostRecordSetT = rangeCostRecordSetT.groupBy(groupUnUnionStr.split(",")).sum("baseqty").sum("actualqty")
				.sum("actualamount").sum("standardamount").sum("standardbaseqty");

		// 初始化期初
		DataSetX rangeInitBillSet = srcData.filter("unionflag =0 and datatype='cal_initbill'");
		// Opening-bill rows are summed the same way, so they can be unioned with the in-stock rows
		// at the union step below.
		rangeInitBillSet = rangeInitBillSet.groupBy(groupUnUnionStr.split(",")).sum("baseqty").sum("actualqty")
				.sum("actualamount").sum("standardamount").sum("standardbaseqty");

		// 标准成本调整
		DataSetX rangestdcostdiffSet = srcData.filter("unionflag =0 and datatype='cal_stdcostdiffbill'");
		// The standard-cost adjustment rows are summed on the same key and columns as the in-stock
		// and opening rows.
		rangestdcostdiffSet = rangestdcostdiffSet.groupBy(groupUnUnionStr.split(",")).sum("baseqty").sum("actualqty")
				.sum("actualamount").sum("standardamount").sum("standardbaseqty");

		// 处理计算区间
		calrangeDataSet = calrangeDataSet
				.map(new NewDealCalRangeMapFunction(calrangeDataSet.getRowMeta(), this.reportParam));

		// Splits the calculation-range rows on account type. Standard-cost rows share a price per
		// caldimensionvalue; other rows are reduced per material, unit, range and dimension key.
		// The two filters are reused further down to split again in the same way.
		QFilter standDataQf = new QFilter("accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());
		DataSetX standDataSetX = calrangeDataSet.filter(standDataQf.toString());
		QFilter unStandDataQf = new QFilter("accounttype", "!=", AccountTypeEnum.STANDARDCOST.getValue());
		DataSetX unStandDataSetX = calrangeDataSet.filter(unStandDataQf.toString());
		DataSetX newCalrangeDataSetX = null;
		standDataSetX = standDataSetX.groupBy(new String[] { "caldimensionvalue" }).reduceGroup(
				new CalActualpriceReduceGroupFunction(standDataSetX.getRowMeta()));
		unStandDataSetX = unStandDataSetX.groupBy(calrangeGroupNames)
				.reduceGroup(new CalActualpriceReduceGroupFunction(unStandDataSetX.getRowMeta()));
		// union expects both sides to have the same columns. The same reduce function on the same
		// input meta produces that.
		newCalrangeDataSetX = standDataSetX.union(unStandDataSetX);
		// Only the string grows, not groupUnionStrSet. From here on groupUnionStr groups by the
		// dimension columns too, while getCommonGroupBy(false, groupUnionStrSet) still gives the
		// narrower report key.
		groupUnionStr = groupUnionStr + ",dividebasisvalue,caldimensionvalue,caldimension,dividebasis";
		List<Field> newcopyfields = new ArrayList<Field>(16);
		List<Object> newcopyvalues = new ArrayList<>(16);
		newcopyfields.add(new Field("newcopy", DataType.StringType));
		newcopyvalues.add("0");
		// Every row starts with newcopy "0". After the copy function, rows marked "1" are used for
		// the amount totals here, and rows still at "0" are used again for the price lookup near
		// the end.
		newCalrangeDataSetX = newCalrangeDataSetX.addFields(newcopyfields.toArray(new Field[0]),
				newcopyvalues.toArray());
		newCalrangeDataSetX = newCalrangeDataSetX
				.reduceGroup(new CalrangeCopyGroupFunction(newCalrangeDataSetX.getRowMeta(), 1));
		DataSetX calrangeDataSet2 = newCalrangeDataSetX.filter("newcopy = '1'");
		List<Field> calrangeamountfields = new ArrayList<Field>(16);
		List<Object> calrangeamountvalues = new ArrayList<>(16);
		// calrangeamount must exist with a zero default before CalrangeAmountMapFunction runs,
		// because map functions get the row meta fixed at construction.
		calrangeamountfields.add(new Field("calrangeamount", DataType.BigDecimalType));
		calrangeamountvalues.add(BigDecimal.ZERO);
		calrangeDataSet2 = calrangeDataSet2.addFields(calrangeamountfields.toArray(new Field[0]),
				calrangeamountvalues.toArray());
		calrangeDataSet2 = calrangeDataSet2.map(new CalrangeAmountMapFunction(calrangeDataSet2.getRowMeta()));
		// Re-splits on account type after the amount map. Each side is reduced on the same key it
		// used for the price reduction.
		standDataSetX = calrangeDataSet2.filter(standDataQf.toString());
		standDataSetX = standDataSetX.groupBy(new String[] { "caldimensionvalue" })
				.reduceGroup(new CalrangeAmountGroupReduceFunction(calrangeDataSet2.getRowMeta()));
		unStandDataSetX = calrangeDataSet2.filter(unStandDataQf.toString());
		unStandDataSetX = unStandDataSetX.groupBy(calrangeGroupNames)
				.reduceGroup(new CalrangeAmountGroupReduceFunction(calrangeDataSet2.getRowMeta()));
		calrangeDataSet2 = standDataSetX.union(unStandDataSetX);

		// With a common filter set, rows with unionflag 3 are merged in. A key group then survives
		// only if max(lastshow) over the group is 1. The calculation-range rows all carry lastshow
		// 0, so they alone can never keep a group.
		if (this.reportParam.getCommonFilter() != null) {// 非常用条件显示数量完全为0的物料
			DataSetX lastShowDataSetX = srcData.filter("unionflag =3");
			lastShowDataSetX = lastShowDataSetX.groupBy(allKeyGroupStr.split(",")).sum("baseqty").sum("actualamount")
					.sum("standardamount");
			lastShowDataSetX = lastShowDataSetX
					.map(new NewDealCalRangeMapFunction(lastShowDataSetX.getRowMeta(), this.reportParam));
			List<Field> lastshowfields = new ArrayList<Field>(16);
			List<Object> lastshowvalues = new ArrayList<>(16);
			lastshowfields.add(new Field("lastshow", DataType.IntegerType));
			lastshowvalues.add(Integer.valueOf(0));
			// At this point the list holds only lastshow, so calrangeDataSet2 gets just that one
			// column. The list then keeps growing for the lastshow dataset.
			calrangeDataSet2 = calrangeDataSet2.addFields(lastshowfields.toArray(new Field[0]),
					lastshowvalues.toArray());
			lastshowfields.add(new Field("actualqty", DataType.BigDecimalType));
			lastshowvalues.add(BigDecimal.ZERO);
			lastshowfields.add(new Field("actualprice", DataType.BigDecimalType));
			lastshowvalues.add(BigDecimal.ZERO);
			lastshowfields.add(new Field("oldallamount", DataType.BigDecimalType));
			lastshowvalues.add(BigDecimal.ZERO);
			lastshowfields.add(new Field("newcopy", DataType.StringType));
			lastshowvalues.add("0");
			lastshowfields.add(new Field("calrangeamount", DataType.BigDecimalType));
			lastshowvalues.add(BigDecimal.ZERO);
			// These defaults give the lastshow rows every column calrangeDataSet2 already has. The
			// select below can then line up both sides for the union.
			lastShowDataSetX = lastShowDataSetX.addFields(lastshowfields.toArray(new Field[0]),
					lastshowvalues.toArray());
			lastShowDataSetX = lastShowDataSetX
					.map(new LastShowQtyAmountMapFunction(lastShowDataSetX.getRowMeta(), this.reportParam));
			// Reorders and trims the columns to match calrangeDataSet2 exactly, so the union pairs
			// fields by position.
			lastShowDataSetX = lastShowDataSetX.select(calrangeDataSet2.getRowMeta().getFieldNames());
			String[] groupStrs = groupUnionStr.split(",");
			Set<String> groupStrSet = new HashSet<String>(16);
			for (String groupStr : groupStrs) {
				if (!StringUtils.isEmpty(groupStr)) {
					groupStrSet.add(groupStr);
				}
			}
			// Only the root of a dotted property is grouped by. For example "material.number" adds
			// "material". Each nested filter adds its own root, so every filtered column survives
			// the grouping and the filter can still be applied later.
			groupStrSet.add(this.reportParam.getCommonFilter().getProperty().split("\\.")[0]);
			List<QFilter.QFilterNest> list = this.reportParam.getCommonFilter().getNests(false);
			if (list != null && list.size() > 0) {
				for (QFilter.QFilterNest nest : list) {
					String property = nest.getFilter().getProperty();
					if (!StringUtils.isEmpty(property)) {
						String[] propertys = property.split("\\.");
						groupStrSet.add(propertys[0]);
					}
				}
			}
			StringBuilder groupStrSb = new StringBuilder();
			for (String groups : groupStrSet) {
				if (!StringUtils.isEmpty(groups)) {
					groupStrSb.append(groups);
					groupStrSb.append(",");
				}
			}
			String groupStr = groupStrSb.substring(0, groupStrSb.length() - 1);
			// Summing actualprice and the other derived columns is just a way to carry them
			// through the grouping. The max over lastshow keeps the flag.
			calrangeDataSet2 = calrangeDataSet2.union(lastShowDataSetX).groupBy(groupStr.split(",")).sum("baseqty")
					.sum("actualamount").sum("standardamount").sum("actualqty").sum("actualprice").sum("oldallamount")
					.sum("calrangeamount").max("lastshow");
			calrangeDataSet2 = calrangeDataSet2.filter("lastshow = 1");
		}
		// Groups on the wider key that includes the dimension columns. Rows whose quantity nets to
		// zero are then dropped before the precision step on calrangeamount.
		calrangeDataSet2 = calrangeDataSet2.groupBy(groupUnionStr.split(",")).sum("baseqty").sum("calrangeamount")
				.sum("actualamount").sum("standardamount");
		calrangeDataSet2 = calrangeDataSet2.filter("baseqty <> 0");
		calrangeDataSet2 = calrangeDataSet2.map(
				new DealDataAmtPrecisonMapFunction(calrangeDataSet2.getRowMeta(), "calrangeamount"));
		// Regrouping after the precision map folds rows that now share a key. calrangeamount is
		// not carried further.
		calrangeDataSet2 = calrangeDataSet2.groupBy(groupUnionStr.split(",")).sum("baseqty").sum("actualamount")
				.sum("standardamount");
		// Starts from the always-true condition 1 = 1 so that each optional filter below can be
		// and-ed without a first-condition special case. If no filter applies, nothing is removed.
		QFilter q = new QFilter("1", "=", Integer.valueOf(1));
		DynamicObjectCollection filter_owner = this.reportParam.getOwner();
		if (filter_owner != null && filter_owner.size() > 0) {
			Set<Object> set = new HashSet<Object>(16);
			for (DynamicObject info : filter_owner) {
				// Each entry of these multi-select collections holds the selected base-data object
				// under fbasedataid, so its primary key is what goes into the "in" list.
				set.add(info.getDynamicObject("fbasedataid").getPkValue());
			}
			q.and("owner", "in", set);
		}
		DynamicObjectCollection filter_storageOrg = this.reportParam.getStorageOrg();
		if (filter_storageOrg != null && filter_storageOrg.size() > 0) {
			Set<Object> set = new HashSet<Object>(16);
			for (DynamicObject info : filter_storageOrg) {
				set.add(info.getDynamicObject("fbasedataid").getPkValue());
			}
			q.and("storageorg", "in", set);
		}
		Set<Long> warehsGroupSet = this.reportParam.getWarehsGroupSet();
		// Unlike the collections around it, this set is used without a null check, so the
		// parameter must return a non-null set.
		if (!warehsGroupSet.isEmpty()) {
			q.and("group", "in", warehsGroupSet);
		}
		DynamicObjectCollection filter_warehouse = this.reportParam.getWarehouse();
		if (filter_warehouse != null && filter_warehouse.size() > 0) {
			Set<Object> set = new HashSet<Object>(16);
			for (DynamicObject info : filter_warehouse) {
				set.add(info.getDynamicObject("fbasedataid").getPkValue());
			}
			q.and("warehouse", "in", set);
		}
		DynamicObjectCollection filter_location = this.reportParam.getLocation();
		if (filter_location != null && filter_location.size() > 0) {
			Set<Object> set = new HashSet<Object>(16);
			for (DynamicObject info : filter_location) {
				set.add(info.getDynamicObject("fbasedataid").getPkValue());
			}
			q.and("location", "in", set);
		}
		calrangeDataSet2 = calrangeDataSet2.filter(q.toString());
		// Collapses the dimension columns back to the report key. After the precision map on
		// actualamount, only the key and the three totals are kept. These are the left side for
		// the final join.
		calrangeDataSet2 = calrangeDataSet2
				.groupBy(StockAgeReportUtil.getCommonGroupBy(false, groupUnionStrSet).split(",")).sum("baseqty")
				.sum("actualamount").sum("standardamount");
		calrangeDataSet2 = calrangeDataSet2
				.map(new DealDataAmtPrecisonMapFunction(calrangeDataSet2.getRowMeta(), "actualamount"));
		calrangeDataSet2 = calrangeDataSet2.select((StockAgeReportUtil.getCommonGroupBy(false, groupUnionStrSet)
				+ ",baseqty,actualamount,standardamount").split(","));

		// Base filter for the transfer query. Only posted (status C) records pass. Split-created
		// and opening-bill records are excluded, as are business types in notUpdBalBizType. The
		// inventory type must forward amounts.
		QFilter commonFilter = StockAgeReportUtil.buildShowDataFilter("costrecord", this.reportParam);
		commonFilter.and("issplitcreate", "=", Boolean.valueOf(false));
		commonFilter.and("isinitbill", "=", Boolean.valueOf(false));
		commonFilter.and("biztype", "not in", this.notUpdBalBizType);
		commonFilter.and("entry.invtype.isforwardamount", "=", Boolean.valueOf(true));
		commonFilter.and("billstatus", "=", "C");
		// Book dates run from the interval start date to the end date, inclusive on both ends.
		QFilter unUnionQfilter = new QFilter("bookdate", "<=", this.reportParam.getEndDate());
		unUnionQfilter.and("bookdate", ">=", this.reportParam.getIntervalStartDate());
		if (this.reportParam.getMaterialIds() != null && this.reportParam.getMaterialIds().size() > 0) {
			unUnionQfilter.and("entry.material", "in", this.reportParam.getMaterialIds());
		}
		unUnionQfilter.and(commonFilter);
		if (mulCategoryIdSet != null && !mulCategoryIdSet.isEmpty()) {
			unUnionQfilter.and("entry.stocktype", "in", mulCategoryIdSet);
		}
		unUnionQfilter.and("bizentityobject", "in", TRANS_ENTITIE);
		// srcbizbillentryid takes srcbillentryid for transfer-in rows and bizbillentryid for
		// direct and transfer-out rows. Rows that share a value form one group in the reduce step
		// below. Any other entity would get 0, but the filter admits only the three transfer
		// entities.
		String costRecordSelects = "transtype,entry.bizbillentryid as bizbillentryid,entry.material as material,entry.warehouse.group as warehousegroup,entry.warehouse as warehouse,entry.location as location,entry.owner as owner,costaccount,entry.calrange as calrange,bizentityobject,calbilltype,billtype,biztype,invscheme,case when bizentityobject='im_transdirbill' then entry.bizbillentryid when bizentityobject='im_transinbill' then entry.srcbillentryid when bizentityobject='im_transoutbill' then entry.bizbillentryid else 0L end as srcbizbillentryid,billno";
		RowMeta rowMeta = ORM.create().createRowMeta("cal_costrecord", costRecordSelects);
		// The case expression is declared as a long column, so grouping and joining on it always
		// see one type.
		rowMeta.getField("srcbizbillentryid").setDataType(DataType.LongType);
		OrmInput rangeCostRecordSetbillIO = new OrmInput(getClass().getName(), "cal_costrecord", costRecordSelects,
				(new QFilter[] { unUnionQfilter }), rowMeta);
		// The query runs as an input of the current job, so it is evaluated together with the rest
		// of this distributed plan.
		DataSetX calrangeDataSetTran = this.ctx.getCurrentJob().fromInput(rangeCostRecordSetbillIO);
		// 获取有效数据后过滤出调出调入
		String filterStr = StockAgeReportUtil.getNoStatisticalFilterStr(this.reportParam);
		DataSetX transBillSet = calrangeDataSetTran.filter(filterStr);
		// Each transfer key group is reduced to one row. The fields read from it in the join below
		// are the transtype, in/out group, warehouse, location and owner, out cost account, out
		// range and billno columns.
		transBillSet = transBillSet.groupBy(new String[] { "srcbizbillentryid" })
				.reduceGroup(new DealTranBillSrcTgtReduceGroupFunc(transBillSet.getRowMeta()));
		String transdirFields = "transtype,ingroup,outgroup,inwarehouse,outwarehouse,inlocation,outlocation,inowner,outowner,outcostaccount,outcalrange,billno";
		String[] rangeFields = rangeCostRecordSetT.getRowMeta().getFieldNames();
		// Left join on entry id, material and calbilltype. In-stock rows with no matching transfer
		// keep their own fields and get nulls for every transfer field.
		rangeCostRecordSetT = rangeCostRecordSetT.leftJoin(transBillSet).on("bizbillentryid", "bizbillentryid")
				.on("material", "material").on("calbilltype", "calbilltype")
				.select(rangeFields, transdirFields.split(","));

		String filterString = null;
		// 按最细的分组维度判断调出方和调入方是否不同
		if (StockAgeReportUtil.hasGroupByName(groupUnionStrSet, "location")) {
			filterString = "(inlocation = null and outlocation <> null) "
					+ "or (inlocation <> null and outlocation = null) "
					+ "or (inlocation = null and outlocation = null and "
					+ "(inwarehouse = null or outwarehouse = null or " + "(inwarehouse <> null and outwarehouse <> null "
					+ "and inwarehouse <> outwarehouse))) "
					+ "or (inlocation <> null and outlocation <> null and inlocation <> outlocation)";
		} else if (StockAgeReportUtil.hasGroupByName(groupUnionStrSet, "warehouse")) {
			filterString = "inwarehouse = null or outwarehouse = null "
					+ "or (inwarehouse <> null and outwarehouse <> null and inwarehouse <> outwarehouse)";
		} else if (StockAgeReportUtil.hasGroupByName(groupUnionStrSet, "group")) {// 仓库组
			filterString = "transtype <> 'A' or ingroup = null or outgroup = null "
					+ "or (ingroup <> null and outgroup <> null and ingroup <> outgroup)";
		} else if (StockAgeReportUtil.hasGroupByName(groupUnionStrSet, "storageorg")) {// 库存组织
			// At the storage-org level, only the transfer type decides; a row passes when
			// transtype is not 'A'.
			filterString = "transtype <> 'A'";
		} else if (StockAgeReportUtil.hasGroupByName(groupUnionStrSet, "owner")) {// 货主
			filterString = "inowner = null or outowner = null "
					+ "or (inowner <> null and outowner <> null and inowner <> outowner)";
		} else if (StockAgeReportUtil.hasGroupByName(groupUnionStrSet, "material")) {// 物料
			filterString = "costaccount = null or outcostaccount = null " + "or  (costaccount <> outcostaccount)";
		}

		// If none of these levels is grouped, no transfer row is filtered here, and the
		// calculation-range clause is not applied either.
		if (filterString != null) {
			String calrangeFilterString = " or (calrange <> null and outcalrange <> null and calrange <> outcalrange)"; // 计算区间
			rangeCostRecordSetT = rangeCostRecordSetT.filter(filterString + calrangeFilterString);
		}

		// Without location grouping, one fixed bill type is excluded from the in-stock rows.
		if (!StockAgeReportUtil.hasGroupByName(groupUnionStrSet, "location")) {
			rangeCostRecordSetT = rangeCostRecordSetT.filter("billtype <> 757727698490869760");
		}
		String unionSelect = groupUnUnionStr + ",baseqty,standardamount,standardbaseqty,actualqty,actualamount";
		// Both sides are cut to the same column list in the same order, so the union of in-stock
		// and opening rows lines up.
		rangeCostRecordSetT = rangeCostRecordSetT.select(unionSelect.split(",")).union(rangeInitBillSet.select(unionSelect.split(",")));
		// 处理在库、期初数据的计算区间
		rangeCostRecordSetT = rangeCostRecordSetT
				.map(new NewDealCalRangeMapFunction(rangeCostRecordSetT.getRowMeta(), this.reportParam));
		String[] intervalDays = this.reportParam.getIntervalDays();
		// 左Join最终所需字段
		StringBuilder leftFields = new StringBuilder(StockAgeReportUtil.getCommonGroupBy(false, groupUnionStrSet))
				.append(",baseqty,standardamount,actualamount,hasbaseqty,hasstandardamount,hasactualamount");
		List<Field> hasfields = new ArrayList<Field>(16);
		List<Object> hasvalues = new ArrayList<>(16);
		hasfields.add(new Field("hasbaseqty", DataType.BigDecimalType));
		hasvalues.add(BigDecimal.ZERO);
		hasfields.add(new Field("hasstandardamount", DataType.BigDecimalType));
		hasvalues.add(BigDecimal.ZERO);
		hasfields.add(new Field("hasactualamount", DataType.BigDecimalType));
		hasvalues.add(BigDecimal.ZERO);
		calrangeDataSet2 = calrangeDataSet2.addFields(hasfields.toArray(new Field[0]), hasvalues.toArray());
		// The has* columns are added with zero defaults first, so the map function's row meta
		// already contains them.
		calrangeDataSet2 = calrangeDataSet2.map(new HasBaseqtyAmountMapFunction(calrangeDataSet2.getRowMeta()));
		int sumDay = 0;
		int prevDay = 0;
		DataSetX intervalAllDataSet = null;
		StringBuilder commonrangesb = new StringBuilder();

		// 根据计算区间天数划分计算数据所属区间
		for (int i = 0; i < intervalDays.length - 1; i++) {
			// 获取当前区间数量和金额
			int intervalDay = Integer.parseInt(intervalDays[i]);
			sumDay += intervalDay;
			DataSetX copyRangeCostRecordSet = rangeCostRecordSetT;
			DataSetX intervalSet = StockAgeReportUtil.getIntervalRangeDataSet(copyRangeCostRecordSet, sumDay, prevDay,
					groupUnionStrSet, this.reportParam);
			// Column names for every window are recorded even when that window is empty. The final
			// select then always asks for range0…range(n-2) columns.
			String prefixField = "range" + i;
			commonrangesb.append(prefixField).append("qty").append(",").append(prefixField).append("standardamount")
					.append(",").append(prefixField).append("actualamount").append(",");

			List<Field> hasRangefields = new ArrayList<Field>(16);
			List<Object> hasRangevalues = new ArrayList<>(16);
			hasRangefields.add(new Field("rangeflag", DataType.IntegerType));
			hasRangevalues.add(Integer.valueOf(i));
			// rangeflag carries the window index i, so the later grouping keeps each window's
			// totals apart.
			if (intervalSet != null) {
				intervalSet = intervalSet.addFields(hasRangefields.toArray(new Field[0]),
						hasRangevalues.toArray());
				prevDay = sumDay;
				if (null == intervalAllDataSet) {
					intervalAllDataSet = intervalSet;
				} else {
					intervalAllDataSet = intervalAllDataSet.union(intervalSet);
				}
			}
		}
		// When no window produced data, the untouched aggregation is skipped and srcData is
		// returned with only the category filter and precision map applied.
		if (null == intervalAllDataSet) {
			return srcData;
		}

		Set<String> divGroupUninonStrs = new HashSet<String>(groupUnionStrSet);
		divGroupUninonStrs.add("dividebasisvalue");
		divGroupUninonStrs.add("caldimensionvalue");
		divGroupUninonStrs.add("caldimension");
		divGroupUninonStrs.add("dividebasis");
		if (!isAllContainDifferFalseCalOrg) {
			divGroupUninonStrs.add("materialstandkeycol");
		}
		// 按是否多工厂关联标准价
		if (!isAllContainDifferFalseCalOrg) {
			DataSetX rangeCostRecordSetMulFacTrue = null;
			DataSetX rangeCostRecordSetMulFacFalse = null;
			Set<Long> multifactoryTrueCalOrgIdSet = reportParam.getMultifactoryTrueCalOrgIdSet();
			if (multifactoryTrueCalOrgIdSet != null && multifactoryTrueCalOrgIdSet.size() > 0) {
				QFilter qFilter = new QFilter("calorg", "in", multifactoryTrueCalOrgIdSet);
				rangeCostRecordSetMulFacTrue = intervalAllDataSet.filter(qFilter.toString());
			}

			Set<Long> multifactoryFalseCalOrgIdSet = reportParam.getMultifactoryFalseCalOrgIdSet();
			if (multifactoryFalseCalOrgIdSet != null && multifactoryFalseCalOrgIdSet.size() > 0) {
				QFilter qFilter = new QFilter("calorg", "in", multifactoryFalseCalOrgIdSet);
				rangeCostRecordSetMulFacFalse = intervalAllDataSet.filter(qFilter.toString());
			}

			DataSetX costInfoSet = StockAgeReportUtil.getStandardPriceDataSetX(this.reportParam, ctx);
			if (rangeCostRecordSetMulFacTrue != null) {
				// 按成本对象、物料、库存组织取标准价
				rangeCostRecordSetMulFacTrue = rangeCostRecordSetMulFacTrue.leftJoin(costInfoSet)
						.on("materialstandkeycol", "keycol").on("material", "material")
						.on("storageorg", "storageorgunit")
						.select(intervalAllDataSet.getRowMeta().getFieldNames(), "standardprice".split(","));
			}
			if (rangeCostRecordSetMulFacFalse != null) {
				// 按成本对象、物料取标准价
				rangeCostRecordSetMulFacFalse = rangeCostRecordSetMulFacFalse.leftJoin(costInfoSet)
						.on("materialstandkeycol", "keycol").on("material", "material")
						.select(intervalAllDataSet.getRowMeta().getFieldNames(), "standardprice".split(","));
			}
			if (rangeCostRecordSetMulFacFalse != null && rangeCostRecordSetMulFacTrue != null) {
				intervalAllDataSet = rangeCostRecordSetMulFacFalse.union(rangeCostRecordSetMulFacTrue);
			} else if (null == rangeCostRecordSetMulFacTrue && rangeCostRecordSetMulFacFalse != null) {
				intervalAllDataSet = rangeCostRecordSetMulFacFalse;
			} else if (null == rangeCostRecordSetMulFacFalse && rangeCostRecordSetMulFacTrue != null) {
				intervalAllDataSet = rangeCostRecordSetMulFacTrue;
			}

		}

		// 区分差异
		DataSetX rangeCostRecordSetDifferTrue = null;
		DataSetX rangeCostRecordSetDifferFalse = null;
		Set<Long> differTrueCalOrgIdSet = this.reportParam.getContainDifferTrueCalOrgIdSet();
		if (differTrueCalOrgIdSet != null && differTrueCalOrgIdSet.size() > 0) {
			QFilter qFilter = new QFilter("calorg", "in", differTrueCalOrgIdSet);
			rangeCostRecordSetDifferTrue = intervalAllDataSet.filter(qFilter.toString());
			String finalField = StockAgeReportUtil.getCommonGroupBy(true, divGroupUninonStrs)
					+ ",baseqty,actualqty,standardamount,actualamount,rangeflag";
			rangeCostRecordSetDifferTrue = rangeCostRecordSetDifferTrue.select(finalField.split(","));
		}

		Set<Long> differFalseCalOrgIdSet = this.reportParam.getContainDifferFalseCalOrgIdSet();
		if (differFalseCalOrgIdSet != null && differFalseCalOrgIdSet.size() > 0) {
			QFilter qFilter = new QFilter("calorg", "in", differFalseCalOrgIdSet);
			rangeCostRecordSetDifferFalse = intervalAllDataSet.filter(qFilter.toString());
			rangeCostRecordSetDifferFalse = rangeCostRecordSetDifferFalse.map(
					new StandardpriceMapFunction(rangeCostRecordSetDifferFalse.getRowMeta(), this.reportParam));
			String finalField = StockAgeReportUtil.getCommonGroupBy(true, divGroupUninonStrs)
					+ ",baseqty,actualqty,standardamount,actualamount,rangeflag";
			rangeCostRecordSetDifferFalse = rangeCostRecordSetDifferFalse.select(finalField.split(","));
		}

		if (rangeCostRecordSetDifferTrue != null && rangeCostRecordSetDifferFalse != null) {
			intervalAllDataSet = rangeCostRecordSetDifferTrue.union(rangeCostRecordSetDifferFalse);
		} else if (null == rangeCostRecordSetDifferTrue && rangeCostRecordSetDifferFalse != null) {
			intervalAllDataSet = rangeCostRecordSetDifferFalse;
		} else if (null == rangeCostRecordSetDifferFalse && rangeCostRecordSetDifferTrue != null) {
			intervalAllDataSet = rangeCostRecordSetDifferTrue;
		}

		String[] groupStrs = (StockAgeReportUtil.getCommonGroupBy(true, divGroupUninonStrs) + ",rangeflag").split(",");
		// Totals per dimension key and window, before the prices are attached.
		intervalAllDataSet = intervalAllDataSet.groupBy(groupStrs).sum("baseqty").sum("actualqty").sum("standardamount")
				.sum("actualamount");

		// The newcopy "0" rows from the calculation-range reduction supply prices. Non-standard
		// prices are keyed by the seven dimension columns, standard prices by caldimensionvalue.
		// max picks one price per key.
		DataSetX calrangeDataSet1 = newCalrangeDataSetX.filter("newcopy = '0'");
		DataSetX rangeStandDataSetX = calrangeDataSet1.filter(standDataQf.toString());
		DataSetX rangeUnStandDataSetX = calrangeDataSet1.filter(unStandDataQf.toString());
		rangeUnStandDataSetX = rangeUnStandDataSetX
				.groupBy("material,baseunit,calrange,dividebasisvalue,caldimensionvalue,caldimension,dividebasis,newcopy"
						.split(","))
				.max("actualprice")
				.select("material,baseunit,calrange,dividebasisvalue,caldimensionvalue,caldimension,dividebasis,actualprice,newcopy"
						.split(","));
		// The column list is captured before the first price join. The second join can then select
		// the same columns plus one actualprice, and the union that follows stays aligned.
		String[] fieldNames = intervalAllDataSet.getRowMeta().getFieldNames();
		rangeStandDataSetX = rangeStandDataSetX.groupBy("caldimensionvalue".split(",")).max("actualprice")
				.select("caldimensionvalue,actualprice".split(","));
		intervalAllDataSet = intervalAllDataSet.leftJoin(rangeUnStandDataSetX).on("material", "material")
				.on("baseunit", "baseunit").on("calrange", "calrange").on("dividebasisvalue", "dividebasisvalue")
				.on("caldimensionvalue", "caldimensionvalue").on("caldimension", "caldimension")
				.on("dividebasis", "dividebasis")
				.select(intervalAllDataSet.getRowMeta().getFieldNames(), new String[] { "actualprice" });

		DataSetX intervalAllDataSet2;
		DataSetX intervalAllDataSet3;
		DataSetX intervalAllDataSet1;
		// Rows that got no non-standard price fall back to the standard price of their
		// caldimensionvalue. Rows that did get one are kept as they are.
		intervalAllDataSet3 = intervalAllDataSet.filter("actualprice == null");
		intervalAllDataSet1 = intervalAllDataSet.filter("actualprice != null");
		intervalAllDataSet2 = intervalAllDataSet3.leftJoin(rangeStandDataSetX).on("caldimensionvalue", "caldimensionvalue")
				.select(fieldNames, new String[] { "actualprice" });
		intervalAllDataSet = intervalAllDataSet1.union(intervalAllDataSet2);
		intervalAllDataSet = intervalAllDataSet
				.map(new RangeAmountCalMapFunction(intervalAllDataSet.getRowMeta()));

		intervalAllDataSet = intervalAllDataSet.select((StockAgeReportUtil.getCommonGroupBy(true, divGroupUninonStrs)
				+ ",baseqty,actualamount,standardamount,rangeflag").split(","));

		// Summed per report key and window, then put through the precision map on actualamount.
		// Each row then holds one window's totals.
		String[] totalGroupStrs = (StockAgeReportUtil.getCommonGroupBy(false, groupUnionStrSet) + ",rangeflag")
				.split(",");
		DataSetX intervalRangeDataSet = intervalAllDataSet.groupBy(totalGroupStrs).sum("baseqty").sum("actualamount")
				.sum("standardamount");
		intervalRangeDataSet = intervalRangeDataSet.map(new DealDataAmtPrecisonMapFunction(
				intervalRangeDataSet.getRowMeta(), "actualamount"));
		// Adds zeroed range{i} quantity and amount columns for each counted window, so the
		// following map and the join select can reference them.
		for (int i = 0; i < intervalDays.length - 1; i++) {
			String prefixField = "range" + i;
			List<Field> hasRangefields = new ArrayList<Field>(16);
			List<Object> hasRangevalues = new ArrayList<>(16);
			hasRangefields.add(new Field(prefixField + "qty", DataType.BigDecimalType));
			hasRangevalues.add(BigDecimal.ZERO);
			hasRangefields.add(new Field(prefixField + "standardamount", DataType.BigDecimalType));
			hasRangevalues.add(BigDecimal.ZERO);
			hasRangefields.add(new Field(prefixField + "actualamount", DataType.BigDecimalType));
			hasRangevalues.add(BigDecimal.ZERO);
			intervalRangeDataSet = intervalRangeDataSet.addFields(hasRangefields.toArray(new Field[0]),
					hasRangevalues.toArray());
		}

		intervalRangeDataSet = intervalRangeDataSet.map(new HasRangePrefixFieldMapFunction(intervalRangeDataSet.getRowMeta()));
		// The join keys and the choice between totals and grouped rows come from
		// getTargetJoinDataSet. The false flag is passed through as given.
		JoinDataSetX joinDataSetT = calrangeDataSet2.leftJoin(intervalRangeDataSet);
		// 合计还是分组
		joinDataSetT = StockAgeReportUtil.getTargetJoinDataSet(joinDataSetT, groupUnionStrSet, this.reportParam, false);
		calrangeDataSet2 = joinDataSetT.select(leftFields.toString().split(","), commonrangesb.toString().split(","));
		calrangeDataSet2 = calrangeDataSet2.filter("baseqty <> 0");
		// The left join repeats one total row for each window row it matches. Taking max therefore
		// keeps the balance totals once, while the range columns below are summed across those
		// copies.
		calrangeDataSet2 = calrangeDataSet2.groupBy(StockAgeReportUtil.getCommonGroupBy(false, groupUnionStrSet)
				.split(",")).max("baseqty").max("actualamount").max("standardamount").max("hasbaseqty")
				.max("hasstandardamount").max("hasactualamount");
		for (int i = 0; i < intervalDays.length - 1; i++) {
			String prefixField = "range" + i;
			calrangeDataSet2 = calrangeDataSet2.sum(prefixField + "qty").sum(prefixField + "standardamount")
					.sum(prefixField + "actualamount");
		}

		// Applied once per counted window prefix, each time with the row meta from the previous
		// step.
		for (int i = 0; i < intervalDays.length - 1; i++) {
			String prefixField = "range" + i;
			calrangeDataSet2 = calrangeDataSet2
					.map(new CalRangeJudgeHasFieldMapFuction(calrangeDataSet2.getRowMeta(), prefixField));
		}

		// 最后一个分段（如计算到180天，则大于180天，为最后一个分段），则归属为最后一个分段
		String prefixField = "range" + (intervalDays.length - 1);
		List<Field> hasMoreXDayfields = new ArrayList<Field>(16);
		List<Object> hasMoreXDayvalues = new ArrayList<>(16);
		hasMoreXDayfields.add(new Field(prefixField + "qty", DataType.BigDecimalType));
		hasMoreXDayvalues.add(BigDecimal.ZERO);
		hasMoreXDayfields.add(new Field(prefixField + "standardamount", DataType.BigDecimalType));
		hasMoreXDayvalues.add(BigDecimal.ZERO);
		hasMoreXDayfields.add(new Field(prefixField + "actualamount", DataType.BigDecimalType));
		hasMoreXDayvalues.add(BigDecimal.ZERO);
		hasMoreXDayfields.add(new Field("amount", DataType.BigDecimalType));
		hasMoreXDayvalues.add(BigDecimal.ZERO);
		for (int i = 0; i < intervalDays.length; i++) {
			String amountField = "range" + i + "amount";
			hasMoreXDayfields.add(new Field(amountField, DataType.BigDecimalType));
			hasMoreXDayvalues.add(BigDecimal.ZERO);
		}
		calrangeDataSet2 = calrangeDataSet2.addFields(hasMoreXDayfields.toArray(new Field[0]),
				hasMoreXDayvalues.toArray());
		calrangeDataSet2 = calrangeDataSet2.map(
				new MoreXDayFieldMapFunction(calrangeDataSet2.getRowMeta(), prefixField, intervalDays.length - 1));
		DynamicObject materialgroupstandard = reportParam.getMaterialgroupstandard();
		DynamicObjectCollection mulmaterialgroup = reportParam.getMulmaterialgroup();
		// Material grouping runs when only sum rows are shown, when material-class sums are asked
		// for, or when a group standard or groups are chosen. Without a chosen standard, a fixed
		// standard id is used instead.
		if (reportParam.isOnlyShowSumRow() || reportParam.isMaterialClassSum() || materialgroupstandard != null
				|| (mulmaterialgroup != null && !mulmaterialgroup.isEmpty())) {
			Object pkValue = 730148448254487552L;
			if (materialgroupstandard != null) {
				pkValue = materialgroupstandard.getPkValue();
			}
			QFilter classqf = new QFilter("standard", "=", pkValue);
			if (reportParam.getMaterialIds() != null && reportParam.getMaterialIds().size() > 0) {
				classqf.and("material.id", "in", reportParam.getMaterialIds());
			}
			DynamicObjectCollection materialgroup = reportParam.getMulmaterialgroup();
			if (materialgroup != null && materialgroup.size() > 0) {
				classqf.and(kd.fi.cal.common.util.ReportUtil.getGroupFilter(materialgroup, false, "group.longnumber"));
			}
			// load materialgroupdetail
			OrmInput costInfobillIO = new OrmInput(getClass().getName(), "bd_materialgroupdetail",
					"standard,group as materialgroup,group.number as groupnumber,material,material.number as materialnumber",
					new QFilter[] { classqf });

			// The group details are read as another input of the same job.
			DataSetX classifiedMaterialDataSet = this.ctx.getCurrentJob().fromInput(costInfobillIO);
			// 关联物料分类
			String[] leftField = calrangeDataSet2.getRowMeta().getFieldNames();
			// This is an inner join, so materials without a group detail under the chosen standard
			// drop out of the result.
			DataSetX resultDataSet = calrangeDataSet2.join(classifiedMaterialDataSet).on("material", "material")
					.select(leftField, new String[] { "materialgroup" });
			if (this.reportParam.isMaterialClassSum()) {
				resultDataSet = resultDataSet.orderBy(new String[] { "materialgroup desc" });
			}
			// Sum rows keep only cost account, calculation org, material group and currency as the
			// key. Base quantity, amount and every range{i} quantity and amount, i from 0 to
			// length-1, are summed; other columns are dropped.
			if (this.reportParam.isOnlyShowSumRow()) {
				String groupStr = "costaccount,calorg,materialgroup,currency";
				resultDataSet = resultDataSet.groupBy(groupStr.split(",")).sum("baseqty").sum("amount");
				for (int i = 0; i < intervalDays.length; i++) {
					String prefixField1 = "range" + i;
					String qtyField = prefixField1 + "qty";
					String amountField = prefixField1 + "amount";
					resultDataSet = resultDataSet.sum(qtyField).sum(amountField);
				}
			}
			return resultDataSet;
		}
		// Without material grouping, the per-key rows with all range columns are returned as they
		// are.
		return calrangeDataSet2;
	}
}
