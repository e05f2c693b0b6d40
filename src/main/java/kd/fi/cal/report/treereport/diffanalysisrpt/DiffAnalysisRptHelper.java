/*
 * Turns the report filter into a DiffAnalysisRptParam and builds the QFilter and select
 * expressions used to query cost records (cal_costrecord_subentity) and standard cost difference
 * bills (cal_stdcostdiffbill). The getDiffBill4* and getRecordBill4* variants start from a base
 * select and rewrite it by exact text replacement, so the base strings must keep their wording.
 * Query results are summarised per material by getGroupDataSet and wrapped in
 * DiffAnalysisRptRowGroup nodes by putTopRowGroup and collectRowGroup4*. buildGroupData then
 * flattens the tree into Object[] rows laid out by the RowMeta from getAllFieldsRowMeta. All
 * methods are static and share no state.
 */
package kd.fi.cal.report.treereport.diffanalysisrpt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.report.treereport.diffanalysisrpt.enums.DiffAnalysisRptBillTypeEnum;
import kd.fi.cal.report.treereport.diffanalysisrpt.enums.DiffAnalysisRptNodeEnum;

public class DiffAnalysisRptHelper {

	/**
	 * Reads the report filter into a parameter object. The filter must supply mulcalorg,
	 * costaccount, mulmaterial and period, because they are read without a null check. The other
	 * references may be absent and become null ids.
	 */
	public static DiffAnalysisRptParam initQueryParam(ReportQueryParam param) {
		DiffAnalysisRptParam rptParams = new DiffAnalysisRptParam();
		FilterInfo filterInfo = param.getFilter();
		DynamicObject storageorg = filterInfo.getDynamicObject("storageorg");
		DynamicObject warehouse = filterInfo.getDynamicObject("warehouse");
		DynamicObject location = filterInfo.getDynamicObject("location");
		DynamicObject mulcalorg = filterInfo.getDynamicObject("mulcalorg");
		DynamicObject costaccount = filterInfo.getDynamicObject("costaccount");
		DynamicObject material = filterInfo.getDynamicObject("mulmaterial");
		DynamicObject tracknumber = filterInfo.getDynamicObject("multracknumber");
		DynamicObject project = filterInfo.getDynamicObject("mulproject");
		DynamicObject configuredcode = filterInfo.getDynamicObject("mulconfiguredcode");
		DynamicObject period = filterInfo.getDynamicObject("period");
		String lot = filterInfo.getString("filter_lot");

		// Packs year and period number into one sortable int, year times 100 plus period number,
		// so period 12 of a year sorts just below period 1 of the next year.
		int periodInt = period.getInt("periodyear") * 100 + period.getInt("periodnumber");

		Map<String, Object> paramMap = param.getCustomParam();
		if (paramMap != null) {
			// 辅助属性
			Object auxPtyIds = paramMap.get("auxptyid");
			if (auxPtyIds != null) {
				// The custom parameter is cast unchecked to a list. buildCommonFilter later uses
				// it as the value list of an "in" condition on the assist field.
				rptParams.setAuxptyIds((List<Object>) auxPtyIds);
			}
		}

		rptParams.setCalOrgId(mulcalorg.getLong("id"));
		rptParams.setCostAccountId(costaccount.getLong("id"));
		rptParams.setMaterialId(material.getLong("id"));

		rptParams.setPeriodId(period.getLong("id"));
		rptParams.setPeriodInt(periodInt);

		rptParams.setStartdate(period.getDate("begindate"));
		rptParams.setEnddate(period.getDate("enddate"));

		rptParams.setLot(lot);

		// A null id here means "no condition". buildCommonFilter adds a clause only for non-null
		// ids.
		rptParams.setStorageOrgId(storageorg == null ? null : storageorg.getLong("id"));
		rptParams.setWarehouseId(warehouse == null ? null : warehouse.getLong("id"));
		rptParams.setLocationId(location == null ? null : location.getLong("id"));
		rptParams.setTracknumberId(tracknumber == null ? null : tracknumber.getLong("id"));
		rptParams.setProjectId(project == null ? null : project.getLong("id"));
		rptParams.setConfiguredcodeId(configuredcode == null ? null : configuredcode.getLong("id"));

		return rptParams;
	}

	/** 获取rowmeta */
	public static RowMeta getAllFieldsRowMeta() {
		// 利用cal_costrecord_subentity构建rowmeta
		QFilter recordQ = QFilter.of("1 != 1");
		// The "1 != 1" condition matches no rows, so the query only yields column metadata. Each
		// alias below fixes a column name and type for the report's output rows.
		recordQ.and("id", "=", 0L);
		recordQ.and("bookdate", "=", DateUtils.getCurrentSystemDate());
		StringBuilder allFieldBuild = new StringBuilder();
		// Literal placeholders set column types without reading data. For example, '' makes a
		// string column and 0l a long column, and buildSumData and buildDtlData use these types to
		// pick default values.
		allFieldBuild.append("'' as bizobject,");
		allFieldBuild.append("id as billid,");
		allFieldBuild.append("entry.material as material,");
		allFieldBuild.append("billtype.name as billtypename,");
		allFieldBuild.append("billno,");
		allFieldBuild.append("fivouchernum as vouchernum,");
		allFieldBuild.append("fivoucherid as voucherid,");
		allFieldBuild.append("entry.baseqty as qty,");
		allFieldBuild.append("entry.baseunit as baseunit,");
		allFieldBuild.append("localcurrency as currency,");
		allFieldBuild.append("entry.standardcost as standardamt,");
		allFieldBuild.append("entry.unitstandardcost as standprice,");
		allFieldBuild.append("entry.actualcost as actualamt,");
		allFieldBuild.append("entry.unitactualcost as actualprice,");
		allFieldBuild.append("entry.standardcost - entry.actualcost as diff,");

		// pid, rowid, isgroupnode and rowtype are tree columns. buildSumData and buildDtlData fill
		// them from the row groups, not from queried data.
		allFieldBuild.append("'' as pid,");
		allFieldBuild.append("'' as rowid,");
		allFieldBuild.append("0 as isgroupnode,");
		allFieldBuild.append("'' as rowtype");
		allFieldBuild.append(",0l as groupbillid,");
		allFieldBuild.append("0l as ordertracknumid,");
		allFieldBuild.append("0l as ordermatid");
		allFieldBuild.append(",bookdate,auditdate");
		DataSet recordDataSet = QueryServiceHelper.queryDataSet("query-buildrowmeta", "cal_costrecord_subentity",
				allFieldBuild.toString(), recordQ.toArray(), null);
		return recordDataSet.getRowMeta();
	}

	/**
	 * Builds the shared filter for one entity. Difference bills keep entry fields under
	 * "entryentity.", while every other entity uses "entry.". Only bills whose billstatus is "C"
	 * and whose bookdate lies inclusively between the period begin and end dates are kept.
	 */
	public static QFilter buildCommonFilter(String entityNum, DiffAnalysisRptParam rptParam) {
		String entryName = "entry.";
		if (entityNum.equals("cal_stdcostdiffbill")) {
			entryName = "entryentity.";
		}
		QFilter q = new QFilter("costaccount", "=", rptParam.getCostAccountId());
		q.and("billstatus", "=", "C");
		q.and("calorg", "=", rptParam.getCalOrgId());
		q.and("period", "=", rptParam.getPeriodId());
		q.and("bookdate", ">=", rptParam.getStartdate());
		q.and("bookdate", "<=", rptParam.getEnddate());

		q.and(entryName + "material", "=", rptParam.getMaterialId());

		// The storage organisation is an entry field on difference bills but a header field on
		// other entities, so the path differs by entity.
		if (rptParam.getStorageOrgId() != null) {
			// 差异单的库存组织在分录上，其他单据在表头
			if (entityNum.equals("cal_stdcostdiffbill")) {
				q.and(entryName + "storageorgunit", "=", rptParam.getStorageOrgId());
			} else {
				q.and("storageorgunit", "=", rptParam.getStorageOrgId());
			}
		}
		if (rptParam.getWarehouseId() != null) {
			q.and(entryName + "warehouse", "=", rptParam.getWarehouseId());
		}
		if (rptParam.getLocationId() != null) {
			q.and(entryName + "location", "=", rptParam.getLocationId());
		}
		if (rptParam.getTracknumberId() != null) {
			q.and(entryName + "tracknumber", "=", rptParam.getTracknumberId());
		}
		if (rptParam.getProjectId() != null) {
			q.and(entryName + "project", "=", rptParam.getProjectId());
		}
		if (rptParam.getConfiguredcodeId() != null) {
			q.and(entryName + "configuredcode", "=", rptParam.getConfiguredcodeId());
		}
		// An empty lot string adds no condition, the same as null.
		if (StringUtils.isNotEmpty(rptParam.getLot())) {
			q.and(entryName + "lot", "=", rptParam.getLot());
		}

		// Difference bill entries with a zero adjustment amount are left out, because they would
		// add nothing to the report.
		if (entityNum.equals("cal_stdcostdiffbill")) {
			q.and(entryName + "adjustamt", "!=", BigDecimal.ZERO);
		}

		List<Object> auxptyIds = rptParam.getAuxptyIds();
		// A null list skips the auxiliary property condition. A non-null list restricts rows to
		// those assist ids.
		if (auxptyIds != null) {
			q.and(entryName + "assist", "in", auxptyIds);
		}
		return q;
	}

	/** 根据rowmeta获取select的字段公式 */
	public static String getSelectByRowMeta(Map<String, String> replaceMap, RowMeta rowMeta) {
		// Emits every RowMeta field name in order and swaps in the mapped expression where a key
		// matches. For example, fields qty,actualamt with actualamt mapped to "standardamt + diff
		// as actualamt" give "qty,standardamt + diff as actualamt,", and the trailing comma is
		// passed to CommonUtils.trimComma.
		StringBuilder selectBuild = new StringBuilder();
		for (String field : rowMeta.getFieldNames()) {
			// With a null map, the select is just the field names.
			if (replaceMap != null) {
				for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
					String key = entry.getKey();
					if (field.equals(key)) {
						field = replaceMap.get(key);
					}
				}
			}
			selectBuild.append(field).append(",");
		}
		return CommonUtils.trimComma(selectBuild.toString());
	}

	/**
	 * Gives difference bill rows the same aliases as the cost record selects. The amount columns
	 * start as zero placeholders, which the getDiffBill4* methods replace by matching the exact
	 * texts "0 as standardamt" and "0 as diff".
	 */
	public static String getDiffBillBaseSelect() {
		StringBuilder diffSelectBuilder = new StringBuilder();
		diffSelectBuilder.append("entryentity.id as id,bookdate,auditdate,");
		// bizobject holds the entity name as a literal, so rows from both entities can be told
		// apart and ordered by it.
		diffSelectBuilder.append("'").append("cal_stdcostdiffbill").append("' as bizobject,");
		diffSelectBuilder.append("id as billid,");
		// Only difference bills carry a real groupbillid. Cost records select 0l for this column.
		diffSelectBuilder.append("entryentity.groupdiffbillid as groupbillid,");
		diffSelectBuilder.append("entryentity.material as material,");
		diffSelectBuilder.append("billtype.name as billtypename,");
		diffSelectBuilder.append("billno,");
		diffSelectBuilder.append("vouchernum,");
		diffSelectBuilder.append("voucherid,");
		diffSelectBuilder.append("0 as qty,");
		diffSelectBuilder.append("entryentity.baseunit as baseunit,");
		diffSelectBuilder.append("currency,");
		diffSelectBuilder.append("0 as standardamt,");
		diffSelectBuilder.append("0 as standprice,");
		diffSelectBuilder.append("0 as actualamt,");
		diffSelectBuilder.append("0 as actualprice,");
		diffSelectBuilder.append("0 as diff");
		return diffSelectBuilder.toString();
	}

	public static String getRecordBillBaseSelect() {
		StringBuilder recordSelectBuilder = new StringBuilder();
		recordSelectBuilder.append("entry.id as id,bookdate,auditdate,");
		recordSelectBuilder.append("'").append("cal_costrecord_subentity").append("' as bizobject,");
		recordSelectBuilder.append("id as billid,");
		// 0l keeps groupbillid a long, matching the difference bill select.
		recordSelectBuilder.append("0l as groupbillid,");
		recordSelectBuilder.append("entry.material as material,");
		recordSelectBuilder.append("billtype.name as billtypename,");
		recordSelectBuilder.append("billno,");
		recordSelectBuilder.append("fivouchernum as vouchernum,");
		recordSelectBuilder.append("fivoucherid as voucherid,");
		recordSelectBuilder.append("entry.baseqty as qty,");
		recordSelectBuilder.append("entry.baseunit as baseunit,");
		recordSelectBuilder.append("localcurrency as currency,");
		recordSelectBuilder.append("entry.standardcost as standardamt,");
		recordSelectBuilder.append("entry.unitstandardcost as standprice,");
		recordSelectBuilder.append("entry.actualcost as actualamt,");
		recordSelectBuilder.append("entry.unitactualcost as actualprice,");
		// Here diff is actual minus standard. For example, actualcost 120 and standardcost 100
		// give diff 20.
		recordSelectBuilder.append("entry.actualcost - entry.standardcost as diff");
		return recordSelectBuilder.toString();
	}

	/**
	 * 特殊入库，出库方向取负数
	 */
	public static String getRecordBill4SpecialInBaseSelect() {
		// Reuses the record select and rewrites four expressions by exact substring. If the base
		// wording changes, these replacements silently do nothing.
		String baseSelect = getRecordBillBaseSelect();
		// Rows with calbilltype 'OUT' get negated quantity, standard amount, actual amount and
		// difference. For example, an OUT row with actualcost 80 and standardcost 100 gives diff
		// (80 - 100) * -1 = 20. Unit prices keep their sign.
		baseSelect = baseSelect.replace("entry.baseqty as qty",
				"case when calbilltype = 'OUT' then entry.baseqty * -1 else entry.baseqty end as qty");
		baseSelect = baseSelect.replace("entry.standardcost as standardamt",
				"case when calbilltype = 'OUT' then entry.standardcost * -1 else entry.standardcost end as standardamt");
		baseSelect = baseSelect.replace("entry.unitstandardcost as standprice",
				"entry.unitstandardcost as standprice");
		baseSelect = baseSelect.replace("entry.actualcost as actualamt",
				"case when calbilltype = 'OUT' then entry.actualcost * -1 else entry.actualcost end as actualamt");
		baseSelect = baseSelect.replace("entry.unitactualcost as actualprice", "entry.unitactualcost as actualprice");
		baseSelect = baseSelect.replace("entry.actualcost - entry.standardcost as diff",
				"case when calbilltype = 'OUT' then (entry.actualcost - entry.standardcost) * -1 else entry.actualcost - entry.standardcost end as diff");
		return baseSelect;
	}

	/**
	 * 销售出库
	 */
	public static String getRecordBill4SaleOutSelect() {
		String baseSelect = getRecordBillBaseSelect();
		// Appends the track number's code and id for sale-out rows.
		baseSelect += ",entry.tracknumber.number as tracknumber, entry.tracknumber as tracknumberid";
		return baseSelect;
	}

	/**
	 * 生产领料
	 */
	public static String getRecordBill4ProduceOutSelect() {
		StringBuilder recordBuilder = new StringBuilder();
		recordBuilder.append(getRecordBillBaseSelect());
		// Adds the business entity and source bill and entry ids for production issue rows.
		// getDiffBill4ProduceOutSelect supplies the same aliases for difference bills.
		recordBuilder.append(",bizentityobject");
		recordBuilder.append(",entry.mainbillid as srcbillid");
		recordBuilder.append(",entry.mainbillentryid as srcbillentryid");
		return recordBuilder.toString();
	}

	/**
	 * 带成本中心字段
	 */
	public static String getRecordBill4CostCenterSelect() {
		String baseSelect = getRecordBillBaseSelect();
		baseSelect += ",entry.ecostcenter.number as costcenternum, entry.ecostcenter.name as costcentername";
		return baseSelect;
	}

	/**
	 * The billtypename column becomes the passed name as a quoted literal. The adjustment goes
	 * negated into standardamt and unchanged into diff. For example, adjustamt 30 gives
	 * standardamt -30 and diff 30, so reCalActualAmt yields actualamt 0.
	 */
	public static String getDiffBill4PdBeginSelect(String billTypeName) {
		String baseSelect = getDiffBillBaseSelect();
		baseSelect = baseSelect.replace("billtype.name as billtypename", "'" + billTypeName + "' as billtypename");
		baseSelect = baseSelect.replace("0 as standardamt", "entryentity.adjustamt * -1 as standardamt");
		baseSelect = baseSelect.replace("0 as diff", "entryentity.adjustamt as diff");
		return baseSelect;
	}

	public static String getDiffBill4PurInSelect(String noSharebillTypeName) {
		// Builds a CASE expression over every createtype combo value of the difference bill
		// metadata, turning each code into a display label.
		MainEntityType adjustEntity = MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");
		ComboProp createTypeProperty = (ComboProp) adjustEntity.findProperty("createtype");
		List<ValueMapItem> propComboItems = createTypeProperty.getComboItems();
		StringBuilder createTypetBuilder = new StringBuilder();
		createTypetBuilder.append("case");
		for (ValueMapItem valueMapItem : propComboItems) {
			String value = valueMapItem.getValue();
			createTypetBuilder.append(" when createtype = '").append(value).append("' then ");
			// 创建类型W、X使用传入的单据类型名称
			if ("W".equals(value) || "X".equals(value)) {
				createTypetBuilder.append("'").append(noSharebillTypeName).append("'");
			} else {
				createTypetBuilder.append(getStdcostdiffbillCreateTypeStr(value));
			}
		}
		// Codes outside the combo list fall to the label built for "#". Unless "#" is itself a
		// combo value, that label uses the unknown-type title.
		createTypetBuilder.append(" else ").append(getStdcostdiffbillCreateTypeStr("#"));
		createTypetBuilder.append(" end as billtypename");

		String baseSelect = getDiffBillBaseSelect();
		baseSelect = baseSelect.replace("billtype.name as billtypename", createTypetBuilder.toString());
		// When isupdatecost is '1', the adjustment counts as difference as it is. Otherwise it is
		// negated, so adjustamt 50 gives diff -50.
		baseSelect = baseSelect.replace("0 as diff",
				"case when isupdatecost = '1' then entryentity.adjustamt else entryentity.adjustamt * -1 end as diff");
		return baseSelect;
	}

	public static String getDiffBill4TransInSelect() {
		MainEntityType adjustEntity = MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");
		ComboProp createTypeProperty = (ComboProp) adjustEntity.findProperty("createtype");
		List<ValueMapItem> propComboItems = createTypeProperty.getComboItems();
		StringBuilder createTypetBuilder = new StringBuilder();
		createTypetBuilder.append("case");
		for (ValueMapItem valueMapItem : propComboItems) {
			String value = valueMapItem.getValue();
			createTypetBuilder.append(" when createtype = '").append(value).append("' then ");
			// Unlike getDiffBill4PurInSelect, every code uses the standard label here.
			createTypetBuilder.append(getStdcostdiffbillCreateTypeStr(value));
		}
		createTypetBuilder.append(" else ").append(getStdcostdiffbillCreateTypeStr("#"));
		createTypetBuilder.append(" end as billtypename");

		String baseSelect = getDiffBillBaseSelect();
		baseSelect = baseSelect.replace("billtype.name as billtypename", createTypetBuilder.toString());
		baseSelect = baseSelect.replace("0 as diff", "entryentity.adjustamt as diff");
		// transtype keeps 'A' and maps every other value, including null, to 'B'.
		baseSelect = baseSelect
				+ ",case when entryentity.transtype = 'A' then entryentity.transtype else 'B' end as transtype";
		return baseSelect;
	}

	/**
	 * Labels every createtype code with the standard label and puts the whole adjustment into
	 * diff, leaving standardamt at zero. The other-in, sale-out, production-issue and cost-centre
	 * variants build on this select.
	 */
	public static String getDiffBill4ProduceSelect() {
		MainEntityType adjustEntity = MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");
		ComboProp createTypeProperty = (ComboProp) adjustEntity.findProperty("createtype");
		List<ValueMapItem> propComboItems = createTypeProperty.getComboItems();
		StringBuilder createTypetBuilder = new StringBuilder();
		createTypetBuilder.append("case");
		for (ValueMapItem valueMapItem : propComboItems) {
			String value = valueMapItem.getValue();
			createTypetBuilder.append(" when createtype = '").append(value).append("' then ");
			createTypetBuilder.append(getStdcostdiffbillCreateTypeStr(value));
		}
		createTypetBuilder.append(" else ").append(getStdcostdiffbillCreateTypeStr("#"));
		createTypetBuilder.append(" end as billtypename");

		String baseSelect = getDiffBillBaseSelect();
		baseSelect = baseSelect.replace("billtype.name as billtypename", createTypetBuilder.toString());
		baseSelect = baseSelect.replace("0 as diff", "entryentity.adjustamt as diff");
		return baseSelect;
	}

	public static String getDiffBill4OtherInSelect() {
		return getDiffBill4ProduceSelect();
	}

	/**
	 * 特殊入库，业务类型B取负数
	 */
	public static String getDiffBill4SpecialInSelect() {
		MainEntityType adjustEntity = MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");
		ComboProp createTypeProperty = (ComboProp) adjustEntity.findProperty("createtype");
		List<ValueMapItem> propComboItems = createTypeProperty.getComboItems();
		StringBuilder createTypetBuilder = new StringBuilder();
		createTypetBuilder.append("case");
		for (ValueMapItem valueMapItem : propComboItems) {
			String value = valueMapItem.getValue();
			createTypetBuilder.append(" when createtype = '").append(value).append("' then ");
			createTypetBuilder.append(getStdcostdiffbillCreateTypeStr(value));
		}
		createTypetBuilder.append(" else ").append(getStdcostdiffbillCreateTypeStr("#"));
		createTypetBuilder.append(" end as billtypename");

		String baseSelect = getDiffBillBaseSelect();
		baseSelect = baseSelect.replace("billtype.name as billtypename", createTypetBuilder.toString());
		// Adjustments on bills with biztype 'B' are negated. For example, adjustamt 40 gives diff
		// -40.
		baseSelect = baseSelect.replace("0 as diff",
				"case when biztype = 'B' then entryentity.adjustamt * -1 else entryentity.adjustamt end as diff");
		return baseSelect;
	}

	public static String getDiffBill4SaleOutSelect() {
		String saleOutSelect = getDiffBill4ProduceSelect();
		saleOutSelect += ",entryentity.tracknumber.number as tracknumber, entryentity.tracknumber as tracknumberid";
		// 创建类型G的调整金额计入标准金额，不计入差异
		saleOutSelect = saleOutSelect.replace("entryentity.adjustamt as diff",
				"case when createtype = 'G' then 0 else entryentity.adjustamt end as diff");
		// For createtype G, the amount moves into standardamt. adjustamt 50 then gives standardamt
		// 50 and diff 0, while any other type gives standardamt 0 and diff 50.
		saleOutSelect = saleOutSelect.replace("0 as standardamt",
				"case when createtype = 'G' then entryentity.adjustamt else 0 end as standardamt");
		return saleOutSelect;
	}

	/**
	 * 生产领料
	 */
	public static String getDiffBill4ProduceOutSelect() {
		StringBuilder selectBuilder = new StringBuilder();
		selectBuilder.append(getDiffBill4ProduceSelect());
		// An empty bizentityobject and source ids taken from invbillid and invbillentryid give
		// difference bills the same extra columns as getRecordBill4ProduceOutSelect.
		selectBuilder.append(",'' as bizentityobject");
		selectBuilder.append(",entryentity.invbillid as srcbillid");
		selectBuilder.append(",entryentity.invbillentryid as srcbillentryid");
		return selectBuilder.toString();
	}

	/**
	 * 带成本中心字段
	 */
	public static String getDiffBill4SCostCenterSelect() {
		String saleOutSelect = getDiffBill4ProduceSelect();
		saleOutSelect += ",entryentity.ecostcenter.number as costcenternum, entryentity.ecostcenter.name as costcentername";
		return saleOutSelect;
	}

	/**
	 * Returns a single-quoted SQL string literal that labels a createtype code. The metadata is
	 * read on every call, so each CASE builder reads it once per combo item plus once for the else
	 * branch.
	 */
	private static String getStdcostdiffbillCreateTypeStr(String type) {
		MainEntityType adjustEntity = MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");
		ComboProp createTypeProperty = (ComboProp) adjustEntity.findProperty("createtype");
		List<ValueMapItem> propComboItems = createTypeProperty.getComboItems();

		String title = ResManager.loadKDString("未知的创建类型。", "StockDifferDetailRptQueryPlugin_2",
				"fi-cal-report", new Object[0]);
		// The title starts as the unknown-type message and is replaced by the name of a matching
		// combo item. An unmatched code, such as "#", keeps the unknown title.
		for (ValueMapItem valueMapItem : propComboItems) {
			String value = valueMapItem.getValue();
			if (type.equals(value)) {
				title = valueMapItem.getName().toString();
			}
		}
		// 关联单据：标准成本差异单(xxxx)
		String createTypeName = ResManager.loadKDString("标准成本差异单(%1$s)", "StockDifferDetailRptQueryPlugin_4",
				"fi-cal-report", new Object[0]);
		// The template is wrapped in quotes before formatting, so the result can be embedded
		// straight into a CASE expression.
		return String.format("'" + createTypeName + "'", title);
	}

	/**
	 * Emits the five top-level groups in a fixed order: beginning balance, period in, accrual,
	 * period out, then ending balance last. All five keys must be in the map, because buildData
	 * reads the group without a null check.
	 */
	public static void buildGroupData(List<Object[]> rowList, Map<String, DiffAnalysisRptRowGroup> rowGroup,
			RowMeta rowmeta) {
		// 期初金额彙总行
		DiffAnalysisRptRowGroup periodBeginGroup = rowGroup.get(DiffAnalysisRptNodeEnum.PERIODBEGIN.getValue());
		buildData(rowList, periodBeginGroup, rowmeta);
		// 本期入库
		DiffAnalysisRptRowGroup periodInGroup = rowGroup.get(DiffAnalysisRptNodeEnum.PERIODIN.getValue());
		buildData(rowList, periodInGroup, rowmeta);
		// 本期分摊
		DiffAnalysisRptRowGroup periodAccrueGroup = rowGroup.get(DiffAnalysisRptNodeEnum.PERIODACCRUE.getValue());
		buildData(rowList, periodAccrueGroup, rowmeta);
		// 本期出库
		DiffAnalysisRptRowGroup periodOutGroup = rowGroup.get(DiffAnalysisRptNodeEnum.PERIODOUT.getValue());
		buildData(rowList, periodOutGroup, rowmeta);
		// 期末金额汇总，最后插入
		DiffAnalysisRptRowGroup periodEndGroup = rowGroup.get(DiffAnalysisRptNodeEnum.PERIODEND.getValue());
		buildData(rowList, periodEndGroup, rowmeta);
	}

	/**
	 * Walks the group tree depth first. Each group adds its summary row, then either its child
	 * groups recursively or, for a leaf, its detail rows. A group with child groups never emits
	 * its own detail rows.
	 */
	public static void buildData(List<Object[]> rowList, DiffAnalysisRptRowGroup rowGroup, RowMeta rowmeta) {
		Object[] sumData = buildSumData(rowGroup, rowmeta);
		rowList.add(sumData);
		// 子行不为空
		if (rowGroup.getSonRowGroup() != null && !rowGroup.getSonRowGroup().isEmpty()) {
			List<DiffAnalysisRptRowGroup> sonRowGroups = rowGroup.getSonRowGroup();
			for (DiffAnalysisRptRowGroup sonRowGroup : sonRowGroups) {
				buildData(rowList, sonRowGroup, rowmeta);
			}
		} else {
			List<Object[]> dtlDataList = buildDtlData(rowGroup, rowmeta);
			if (!dtlDataList.isEmpty()) {
				rowList.addAll(dtlDataList);
			}
		}
	}

	/**
	 * Summarises sumDS per material and recomputes actual amount and price from standard plus
	 * difference. The group is always stored under rowId, even when the summary is empty. A copy
	 * is returned because createRowGroup reads the first row of sumRowDS.
	 */
	public static DataSet putTopRowGroup(String pid, String rowId, String rowType, DataSet sumDS,
			List<DiffAnalysisRptRowGroup> sonGroups, Map<String, DiffAnalysisRptRowGroup> rowGroupMap) {
		DataSet sumRowDS = getGroupDataSet(sumDS);
		// 实际金额=标准金额+差异
		sumRowDS = reCalActualAmt(sumRowDS);

		DataSet sumRowDSCopy = sumRowDS.copy();
		DiffAnalysisRptRowGroup rowGroup = createRowGroup(pid, rowId, rowType, sumRowDS, sonGroups, null, null);
		rowGroupMap.put(rowId, rowGroup);
		return sumRowDSCopy;
	}

	/**
	 * Summarises a copy of the detail set so dtlDs can still be read for the detail rows. The
	 * detail rows are sorted by bizobject, then billno. Unlike the other overload, this one keeps
	 * the grouped actual amounts without recalculation.
	 */
	public static DataSet putTopRowGroup(String pid, String rowId, String rowType, DataSet dtlDs,
			Map<String, DiffAnalysisRptRowGroup> rowGroupMap) {
		RowMeta dtlRowmeta = dtlDs.getRowMeta();
		DataSet sumRowDS = getGroupDataSet(dtlDs.copy());

		dtlDs = dtlDs.orderBy(new String[] { "bizobject", "billno" });
		List<Row> sonRows = new ArrayList<>(16);
		for (Row row : dtlDs) {
			sonRows.add(row);
		}
		DataSet sumRowDSCopy = sumRowDS.copy();
		DiffAnalysisRptRowGroup rowGroup = createRowGroup(pid, rowId, rowType, sumRowDS, null, dtlRowmeta, sonRows);
		rowGroupMap.put(rowId, rowGroup);
		return sumRowDSCopy;
	}

	/**
	 * Adds a child group to parentGroups only when the summary has a row. An empty summary is
	 * returned without creating any group.
	 */
	public static DataSet collectRowGroup4SumData(String pid, String rowId, String rowType, DataSet sumDS,
			List<DiffAnalysisRptRowGroup> sonGroups, List<DiffAnalysisRptRowGroup> parentGroups) {
		DataSet sumRowDS = getGroupDataSet(sumDS);
		// 汇总行为空
		if (sumRowDS.copy().isEmpty()) {
			return sumRowDS;
		}
		DataSet sumRowDSCopy = sumRowDS.copy();
		DiffAnalysisRptRowGroup rowGroup = createRowGroup(pid, rowId, rowType, sumRowDS, sonGroups, null, null);
		parentGroups.add(rowGroup);
		return sumRowDSCopy;
	}

	/**
	 * Builds a leaf group from detail rows: a per-material summary with recomputed actual values,
	 * plus the detail rows sorted by bizobject and billno. If there are no detail rows, no group
	 * is added and the summary is returned.
	 */
	public static DataSet collectRowGroup4DtlData(String pid, String rowId, String rowType, DataSet dtlDS,
			List<DiffAnalysisRptRowGroup> sonRowGroups) {
		// 明细行
		RowMeta dtlRowmeta = dtlDS.getRowMeta();
		DataSet sumRowDS = getGroupDataSet(dtlDS.copy());
		// 实际金额=标准金额+差异
		sumRowDS = reCalActualAmt(sumRowDS);

		dtlDS = dtlDS.orderBy(new String[] { "bizobject", "billno" });
		List<Row> sonRows = new ArrayList<>(16);
		for (Row row : dtlDS) {
			sonRows.add(row);
		}
		// 明细行为空
		if (sonRows.isEmpty()) {
			return sumRowDS;
		}
		DataSet sumRowDSCopy = sumRowDS.copy();
		DiffAnalysisRptRowGroup rowGroup = createRowGroup(pid, rowId, rowType, sumRowDS, null, dtlRowmeta, sonRows);
		sonRowGroups.add(rowGroup);
		return sumRowDSCopy;
	}

	/**
	 * 修改一些数值字段类型为BigDecimal
	 */
	public static DataSet setAmountFieldsType(DataSet dataSet) {
		// Changes the field types of the six amount columns in place on the set's RowMeta. With
		// BigDecimal types, buildSumData and buildDtlData fill a missing amount with
		// BigDecimal.ZERO.
		dataSet.getRowMeta().getField("diff").setDataType(new BigDecimalType());
		dataSet.getRowMeta().getField("qty").setDataType(new BigDecimalType());
		dataSet.getRowMeta().getField("standardamt").setDataType(new BigDecimalType());
		dataSet.getRowMeta().getField("standprice").setDataType(new BigDecimalType());
		dataSet.getRowMeta().getField("actualamt").setDataType(new BigDecimalType());
		dataSet.getRowMeta().getField("actualprice").setDataType(new BigDecimalType());
		return dataSet;
	}

	/**
	 * Groups by material, summing quantity and amounts and taking the max of unit and currency.
	 * The summed unit prices are then recomputed as amount divided by quantity. For example, qty 4
	 * and standardamt 100 give standprice 25, and qty 0 gives price 0.
	 */
	private static DataSet getGroupDataSet(DataSet sumRowDS) {
		List<String> fieldList = Arrays.asList(sumRowDS.getRowMeta().getFieldNames());
		GroupbyDataSet groupDs = sumRowDS.groupBy(new String[] { "material" }).max("baseunit").max("currency")
				.sum("qty").sum("standardamt").sum("standprice").sum("actualamt").sum("actualprice").sum("diff");
		// ordertracknumid and ordermatid are kept only when the input has them, so the same method
		// serves sets with and without these columns.
		if (fieldList.contains("ordermatid")) {
			groupDs = groupDs.max("ordertracknumid").max("ordermatid");
		}
		sumRowDS = groupDs.finish();

		StringBuilder calPriceBuilder = new StringBuilder();
		calPriceBuilder.append("material,baseunit,currency,qty,standardamt,actualamt,diff,");
		calPriceBuilder.append("case when qty != 0 then standardamt / qty else 0 end as standprice,");
		calPriceBuilder.append("case when qty != 0 then actualamt / qty else 0 end as actualprice");
		if (fieldList.contains("ordermatid")) {
			calPriceBuilder.append(",ordertracknumid,ordermatid");
		}
		// The select keeps only the listed columns, so bill-level fields such as billno and billid
		// are dropped from summary rows.
		sumRowDS = sumRowDS.select(calPriceBuilder.toString());
		return sumRowDS;
	}

	/**
	 * Creates one tree node. A node with detail rows uses those, and detail rows take precedence
	 * over child groups. A node with neither is marked as a leaf with isGroupNode 0.
	 */
	public static DiffAnalysisRptRowGroup createRowGroup(String pid, String rowId, String rowType, DataSet sumRowDS,
			List<DiffAnalysisRptRowGroup> sonRowGroup, RowMeta dtlRowmeta, List<Row> sonRows) {
		DiffAnalysisRptRowGroup rowGroup = new DiffAnalysisRptRowGroup();
		rowGroup.setPid(pid);
		rowGroup.setRowId(rowId);
		rowGroup.setIsGroupNode(1);
		// 生产领料、在制品节点下的行可联查，跟踪号为空的行除外
		if (!pid.equals(DiffAnalysisRptNodeEnum.PERIODOUT_PRODUCEOUT.getValue()) && !pid.equals(DiffAnalysisRptNodeEnum.PERIODOUT_WIP.getValue()) || rowId.equals(DiffAnalysisRptNodeEnum.PERIODOUT_PERIODOUT_MATTRACK_NULL.getValue())) {
			rowType = "<nolink>" + rowType;
		}
		rowGroup.setRowType(rowType);
		// 汇总行直接一行
		if (sumRowDS != null && !sumRowDS.isEmpty()) {
			rowGroup.setSumRowMeta(sumRowDS.getRowMeta());
			// Only the first summary row is kept. This is enough when the set holds a single
			// material, since getGroupDataSet yields one row per material.
			rowGroup.setGroupSumRow(sumRowDS.iterator().next());
		}
		// 明细行
		if (sonRows != null && !sonRows.isEmpty()) {
			rowGroup.setSonRowMeta(dtlRowmeta);
			rowGroup.setSonRows(sonRows);
		} else if (sonRowGroup != null && !sonRowGroup.isEmpty()) {
			rowGroup.setSonRowGroup(sonRowGroup);
		} else {
			rowGroup.setIsGroupNode(0);
		}
		return rowGroup;
	}

	/**
	 * Fills one output row in the order of the report RowMeta. Tree columns come from the group,
	 * and other fields come from the summary row when it has them. A missing value becomes 0 for
	 * BigDecimal, 0L for long and "" for string types, and any other type stays null. A group
	 * without a summary row still yields a row of zeros.
	 */
	private static Object[] buildSumData(DiffAnalysisRptRowGroup periodBeginGroup, RowMeta rowmeta) {
		Row sumRow = periodBeginGroup.getGroupSumRow();
		boolean isNullSumRow = sumRow == null;
		List<String> sumRowFields = null;
		if (!isNullSumRow) {
			sumRowFields = Arrays.asList(periodBeginGroup.getSumRowMeta().getFieldNames());
		}
		Object[] rowData = new Object[rowmeta.getFieldCount()];
		for (int i = 0; i < rowmeta.getFieldCount(); i++) {
			Field field = rowmeta.getField(i);
			String fieldName = field.getName();
			DataType fieldType = field.getDataType();
			switch (fieldName) {
			case "pid":
				rowData[i] = periodBeginGroup.getPid();
				break;
			case "rowid":
				rowData[i] = periodBeginGroup.getRowId();
				break;
			case "rowtype":
				rowData[i] = periodBeginGroup.getRowType();
				break;
			case "isgroupnode":
				rowData[i] = periodBeginGroup.getIsGroupNode();
				break;
			default:
				Object fieldValue = null;
				if (!isNullSumRow && sumRowFields != null && sumRowFields.contains(fieldName)) {
					fieldValue = sumRow.get(fieldName);
				}
				if (fieldValue == null) {
					if (fieldType instanceof BigDecimalType) {
						fieldValue = BigDecimal.ZERO;
					} else if (fieldType instanceof LongType) {
						fieldValue = 0L;
					} else if (fieldType instanceof StringType) {
						fieldValue = "";
					}
				}
				rowData[i] = fieldValue;
			}
		}
		return rowData;
	}

	/**
	 * Turns each detail row of a leaf group into an output row under the group's rowId. rowtype is
	 * not in the switch, so it comes from the detail row when that row has the field, and is
	 * otherwise filled with the type default.
	 */
	private static List<Object[]> buildDtlData(DiffAnalysisRptRowGroup rowGroup, RowMeta rowmeta) {
		List<Object[]> dtlDataList = new ArrayList<>(16);
		List<Row> dtlRows = rowGroup.getSonRows();
		// A group with child groups has no detail rows and yields an empty list.
		if (dtlRows == null) {
			return dtlDataList;
		}
		List<String> dtlRowFields = Arrays.asList(rowGroup.getSonRowMeta().getFieldNames());
		String rowId = rowGroup.getRowId();
		int index = 0;
		for (Row dtlRow : dtlRows) {
			index++;
			Object[] rowData = new Object[rowmeta.getFieldCount()];
			for (int i = 0; i < rowmeta.getFieldCount(); i++) {
				Field field = rowmeta.getField(i);
				String fieldName = field.getName();
				DataType fieldType = field.getDataType();
				switch (fieldName) {
				case "pid":
					rowData[i] = rowGroup.getRowId();
					break;
				case "rowid":
					// Child ids are the parent id plus a 1-based index. For example, the third
					// detail row under "abc" gets rowid "abc3", which keeps ids unique within a
					// parent.
					rowData[i] = rowId + index;
					break;
				case "isgroupnode":
					rowData[i] = 0;
					break;
				default:
					Object fieldValue = null;
					if (dtlRowFields.contains(fieldName)) {
						fieldValue = dtlRow.get(fieldName);
					}
					if (fieldValue == null) {
						if (fieldType instanceof BigDecimalType) {
							fieldValue = BigDecimal.ZERO;
						} else if (fieldType instanceof LongType) {
							fieldValue = 0L;
						} else if (fieldType instanceof StringType) {
							fieldValue = "";
						}
					}
					rowData[i] = fieldValue;
				}
			}
			dtlDataList.add(rowData);
		}
		return dtlDataList;
	}

	/**
	 * Labels the opening balance with the BALANCE_IN description. When the selected period is the
	 * cost account's start period, it uses the INITBILL description instead. If no start period is
	 * found, the default label is kept.
	 */
	public static String getBeginBillTypeName(DiffAnalysisRptParam rptParam) {
		String beginBillType = DiffAnalysisRptBillTypeEnum.BALANCE_IN.getDesc();
		// 期初期间
		Long accountId = rptParam.getCostAccountId();
		DynamicObject startPeriod = PeriodHelper.getStartPeriod(accountId);
		if (startPeriod != null && rptParam.getPeriodId().compareTo(startPeriod.getLong("id")) == 0) {
			beginBillType = DiffAnalysisRptBillTypeEnum.INITBILL.getDesc();
		}
		return beginBillType;
	}

	/**
	 * Recomputes actualamt as standardamt plus diff and actualprice from that sum. For example,
	 * standardamt 100, diff 20 and qty 4 give actualamt 120 and actualprice 30, and qty 0 gives
	 * price 0. Every other column passes through unchanged.
	 */
	private static DataSet reCalActualAmt(DataSet dataSet) {
		Map<String, String> replaceMap = new HashMap<>(16);
		replaceMap.put("actualamt", "standardamt + diff as actualamt");
		replaceMap.put("actualprice",
				"case when qty != 0 then (standardamt + diff) / qty else 0 end as actualprice");
		String select = getSelectByRowMeta(replaceMap, dataSet.getRowMeta());
		dataSet = dataSet.select(select);
		return dataSet;
	}
}
