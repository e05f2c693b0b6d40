/*
 * Drives the filter form of a stock age report. It narrows each base-data picker to records that
 * fit what is already chosen, and clears or refills dependent fields when one changes. It also
 * keeps two entry grids in order: entry1 lists bill and business types left out of the statistics,
 * and entry2 lists age buckets whose labels are rebuilt from their interval days. A new form gets
 * a default cal org, cost account, end date, two age buckets and five excluded-bill rows. On
 * query, verifyQuery writes the excluded bills and interval days into the filter, checks the
 * inputs and builds a StockAgeReportBplatParam. That object comes from the form and several
 * lookups, and reaches the report through the query's custom parameters.
 */
package kd.fi.cal.report.newreport.stockagelrpt.formplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.config.client.util.StringUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;

public class StockAgeReportBplatForm   extends AbstractReportFormPlugin implements BeforeF7SelectListener {
	/**
	 * Field keys of the two entry grids: invagegroup holds the read-only bucket label and
	 * intervaldays the bucket width in days, both in entry2; the bill, biz type and scheme keys
	 * below belong to entry1.
	 */
	private static String INVAGEGROUP= "invagegroup";

	private static String INTERVALDAYS = "intervaldays";

	private static String ENDDATE="enddate";

	private static String BILLTYPEENTRY = "billtypeentry";

	private static String BIZTYPEENTRY = "biztypeentry";

	private static String INVSCHEMEENTRY = "invschemeentry";

	private static String ENTRYONE = "entry1";

	private static String ENTRYTWO = "entry2";

	/**
	 * Bill type id that setNoStatisticalFilter puts into each of the five default entry1 rows; the
	 * biz type ids below fill those rows in order, from row 0 to row 4.
	 */
	private static long CHANGEBILLId = 721675267608688640L;

	// 批号变更
	private static long BATCHCHANGEID = 688869647461968896L;

	//库存状态变更单
	private static long INVSTATUSCHANGEID = 688869765229636608L;

	//序列号变更
	private static long INDEXCHANGE = 726537661078051840L;

	//组织单位变更单
	private static long UNITCHANGE = 726537973494979584L;

	//其他变更单
	private static long OTHERCHANGE = 688869896687512576L;

	/**
	 * Used only when the material dimension service call in buildStockAgeSumReportParam throws, so
	 * that failure is logged instead of stopping the query.
	 */
	private static final Log logger = LogFactory.getLog(StockAgeReportBplatForm.class);

	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

		// Toolbar clicks are registered here, but this class declares no item-click handler, so
		// they reach only what the base class does.
		this.addItemClickListeners(new String[]{"toolbarap"});

        // Every picker key listed here is routed to beforeF7Select, which then picks the matching
        // filter builder by property name.
        addF7Listener(this,"mulcalorg","mulcostaccount","mulowner","mulstorageorg","mulwarehouse","mullocation","mulmaterial",
                BIZTYPEENTRY,INVSCHEMEENTRY,"multracknum","materialgroupstandard","mulmaterialgroup","mulmaterial","materialto");
    }

	/**
	 * Controls are cast to BasedataEdit and looked up one by one; a key with no control on the
	 * form yields null and is skipped rather than failing the whole registration.
	 */
	public void addF7Listener(BeforeF7SelectListener form,String... f7Name) {
		BasedataEdit f7= null;
		int len = f7Name.length;
		for(int i = 0;i<len;i++){
			f7 = (BasedataEdit) this.getControl(f7Name[i]);
			if(f7!=null){
				f7.addBeforeF7SelectListener(form);
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// The row index matters only for the entry1 pickers, whose choices depend on the bill type
		// or biz type already set in that same row.
		String key = e.getProperty().getName();
		int rowIndex = e.getRow();
		if("mulcalorg".equals(key)) {
			beforeF7Select4Calorg(e);
		} else if("mulcostaccount".equals(key)) {
			beforeF7Select4CostAccount(e);
		} else if("mulowner".equals(key)) {
			beforeF7Select4Owner(e);
		} else if("mulstorageorg".equals(key)) {
			beforeF7Select4Storageorg(e);
		} else if("mulwarehouse".equals(key)) {
			beforeF7Select4Warehouse(e, this.getModel());
		} else if("mullocation".equals(key)) {
			beforeF7Select4Location(e);
		} else if(BIZTYPEENTRY.equals(key)) {
			beforeF7BiztypeEntry(e, rowIndex);
		} else if(INVSCHEMEENTRY.equals(key)) {
			beforeF7InvschemeEntry(e, rowIndex);
		} else if("materialgroupstandard".equals(key)) {
			beforeMaterialgroupstandard(e);
		} else if("mulmaterialgroup".equals(key)) {
			beforeF7SelectMaterialGroup(e);
		} else if("mulmaterial".equals(key) || "materialto".equals(key)) {
			ReportUtil.beforeF7Select4NewMulmaterial(this.getModel(),e,"mulcalorg");
		} else if("multracknum".equals(key)) {
			ReportUtil.beforeF7Select4MulTrackNum(e, this.getModel());
		}
	}

	private void beforeMaterialgroupstandard(BeforeF7SelectEvent e) {
		// With no cal org chosen the picker keeps its default list; otherwise the ids come from
		// the grouping-standard service, one call per selected org.
		DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
		if(calOrgList == null || calOrgList.size() == 0) {
			return;
		}
		Set<Long> materialIdSet = new HashSet<>();
		for(DynamicObject calOrg : calOrgList) {
			Set<Long> ids = (Set<Long>)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
				"getGroupStandard",
				new Object[] {
					"bd_material",
					calOrg.getDynamicObject("fbasedataid").getPkValue(),
					Boolean.TRUE});
			// The service result is merged into one set, so a standard returned for several orgs
			// is counted once in the id filter.
			materialIdSet.addAll(ids);
		}
		((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("id","in",materialIdSet));
	}

	private void beforeF7SelectMaterialGroup(BeforeF7SelectEvent e) {
		// Only groups with status C are offered, combined below with the filter the master-data
		// service builds for the chosen orgs and standard.
		QFilter qFilter = new QFilter("status","=","C");
		DynamicObject materialgroupstandard = (DynamicObject)this.getModel().getValue("materialgroupstandard");
		// Fallback standard id used when no grouping standard is picked on the form.
		long matgroupstandardId = 730148448254487552L;
		if(materialgroupstandard != null){
			matgroupstandardId = materialgroupstandard.getLong("id");
		}
		DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
		List<Long> orgIds = new ArrayList<>(1);
		for(DynamicObject calOrg : calOrgList){
			orgIds.add(Long.valueOf(calOrg.getDynamicObject("fbasedataid").getLong("id")));
		}
		Object serviceResponse = DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
				"getGroupByOrgs",
				new Object[] {
					"bd_material",
					orgIds,
					Long.valueOf(matgroupstandardId),
					Boolean.FALSE });
		QFilter filter = (QFilter)serviceResponse;
		ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
		Map<String, Object> params = new HashMap<String, Object>(1);
		// With no cal org the list is told to show groups not tied to any org; otherwise the
		// selected org ids go along as useOrgs.
		if (orgIds.isEmpty()) {
			params.put("isShowAllNoOrg", "true");
			formShowParameter.setCustomParams(params);
		} else {
			params.put("useOrgs", orgIds);
			formShowParameter.setCustomParams(params);
		}
		formShowParameter.getListFilterParameter().getQFilters().add(qFilter.and(filter));
	}

	private void beforeF7Select4Warehouse(BeforeF7SelectEvent e, IDataModel model) {
		DynamicObjectCollection storageOrgs = (DynamicObjectCollection)model.getValue("mulstorageorg");
		DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
		// Match-nothing default: if no warehouse is found for the chosen orgs, the picker stays on
		// the id -1 filter.
		QFilter q = new QFilter("id","=",-1L);
		Set<Object> warehouseIdSet = new HashSet<>();

		// Warehouses are collected per cal org from ReportF7Helper, using the storage orgs already
		// chosen, and merged into one id set.
		for (DynamicObject calOrg : calOrgList) {
			Set<Object> set = ReportF7Helper.beforeF7Warehouse(storageOrgs,
				calOrg.getDynamicObject("fbasedataid"));
			warehouseIdSet.addAll(set);
		}

		if(warehouseIdSet.size() > 0) {
			q = new QFilter("id","in",warehouseIdSet);
		}
		DynamicObjectCollection mulwarehsgroup = (DynamicObjectCollection) model
			.getValue("mulwarehsgroup");
		// Without warehouse groups the warehouse filter alone is applied and the method ends here.
		if(CommonUtils.isNull4List(mulwarehsgroup)){
			((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
			return;
		}
		Set<Long> warehsgroupIds = new HashSet<>(16);
		for(DynamicObject warehsgroup : mulwarehsgroup){
			// The 1!=1 seed makes the following or() the only live condition, so each query
			// returns the groups whose longnumber starts with the chosen group's longnumber, the
			// group itself included.
			QFilter warehsGroupF = QFilter.of("1!=1");
			DynamicObject warehsgroupDyn = warehsgroup.getDynamicObject("fbasedataid");
			warehsgroupIds.add(warehsgroupDyn.getLong("id"));
			warehsGroupF.or("longnumber","like",warehsgroupDyn.getString("longnumber")+"%");
			DynamicObjectCollection warehsGroupColl = QueryServiceHelper.query("bd_warehousegroup",
				"id",
				new QFilter[] {warehsGroupF});
			for(DynamicObject warehsGroup : warehsGroupColl){
				warehsgroupIds.add(warehsGroup.getLong("id"));
			}
		}
		// The group condition is added to the warehouse filter, so a warehouse must fit both the
		// org rule and one of the chosen groups or their subgroups.
		if(!warehsgroupIds.isEmpty()){
			q.and("group","in",warehsgroupIds);
		}
		((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
		DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
		// Without any cal org the list stays empty; otherwise only cost accounts whose calorg is
		// among the chosen ones are offered.
		QFilter q = new QFilter("id","=",-1L);
		if (calOrgList != null && calOrgList.size() > 0) {
			Set<Long> calOrgIds = new HashSet<>();
			for (DynamicObject calOrg : calOrgList) {
				calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
			}
			q = new QFilter("calorg", "in", calOrgIds);
		}
		((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		// When the permission helper returns null no filter is set and the picker shows its
		// unfiltered list; an empty list gives an empty picker.
		List<Long> list = PermissionHelper.getUserPermOrgs(userId,"cal_stock_age_newrpt","47150e89000000ac");
		if(list != null){
			QFilter q = new QFilter("id", "in", list);
			((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
		}
	}

	private void beforeF7Select4Location(BeforeF7SelectEvent e) {
		DynamicObjectCollection warehouses = (DynamicObjectCollection)this.getModel().getValue("mulwarehouse");
		// Locations depend on warehouses: with none chosen the list stays empty, otherwise
		// SCMHelper expands the chosen warehouse ids to all their location ids.
		QFilter q = new QFilter("id", "=", -1L);
		if (warehouses != null && warehouses.size() > 0) {
			Set<Long> set = new HashSet<>();
			for (DynamicObject info : warehouses) {
				set.add(info.getDynamicObject("fbasedataid").getLong("id"));
			}
			q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(
				set.toArray(new Object[0])));
		}

		((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	private void beforeF7Select4Storageorg(BeforeF7SelectEvent e) {
		DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
		// Storage orgs are derived from each chosen cal org via OrgHelper and merged; with no cal
		// org the list stays empty.
		QFilter q = new QFilter("id", "=", -1L);
		if (calOrgList != null && calOrgList.size() > 0) {
			Set<Long> storageOrgSet = new HashSet<>();
			for (DynamicObject calOrg : calOrgList) {
				Long calOrgId =  calOrg.getDynamicObject("fbasedataid").getLong("id");
				List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrgId);
				storageOrgSet.addAll(list);
			}

			q = new QFilter("id", "in", storageOrgSet);
		}

		((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	private void beforeF7Select4Owner(BeforeF7SelectEvent e) {
		DynamicObjectCollection costaccountList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
		// Owners come from the cost accounts' accounting systems, so the picker refuses to open
		// until at least one cost account is chosen.
		if(costaccountList == null || costaccountList.size() == 0){
			throw new KDBizException(ResManager.loadKDString("请填写成本账簿。", "ReportUtil_0", "fi-cal-common", new Object[0]));
		}

		QFilter q = new QFilter("id", "=", -1L);
		Set<Long> ownerIdSet  = new HashSet<>();

		for (DynamicObject costaccount : costaccountList) {
			Long[] ownerIsArray = AccountingSysHelper.getOwners(costaccount.getDynamicObject("fbasedataid").getLong("id"));
			if(ownerIsArray != null && ownerIsArray.length > 0) {
				for(Long id : ownerIsArray) {
					ownerIdSet.add(id);
				}
			}
		}

		// If none of the cost accounts yields an owner, the picker is blocked with a message
		// rather than shown empty.
		if(ownerIdSet.size() == 0){
			throw new KDBizException(ResManager.loadKDString("成本账簿的核算体系中未设置记账范围。", "ReportUtil_1", "fi-cal-common", new Object[0]));
		}
		q = new QFilter("id", "in", ownerIdSet);

		((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);

		e.getFormShowParameter().setCaption(ResManager.loadKDString("货主", "StockGatherRptQueryPlugin_38",
				"fi-cal-report", new Object[0]));
	}


	private void beforeF7BiztypeEntry(BeforeF7SelectEvent e, int rowIndex) {
		DynamicObject billTypeEntity = (DynamicObject)this.getModel().getValue(BILLTYPEENTRY, rowIndex);
		// A business type in entry1 is only meaningful for a bill type, so the bill type in the
		// same row must be filled first.
		if(billTypeEntity == null) {
			throw new KDBizException(ResManager.loadKDString("请选择分录单据类型。", "StockAgeRptFormPlugin_10",
					"fi-cal-report", new Object[0]));
		}


		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		// Enabled biz types bound to the bill form of the row's bill type are looked up first; the
		// picker is then limited to their ids, and an empty result gives an empty list.
		QFilter qFilter = new QFilter("billentity.billform", "=", billTypeEntity.getString("billformid.number"));
		qFilter.and("enable", "=", Boolean.TRUE);
		DynamicObjectCollection bizTypes = QueryServiceHelper.query("bd_biztype", "id", qFilter.toArray());
		List<Object> idList = new ArrayList<>(bizTypes.size());
		for (DynamicObject bizType : bizTypes) {
			idList.add(bizType.get("id"));
		}
		QFilter idf = new QFilter("id", "in", idList);
		showParameter.getListFilterParameter().setQFilters(Arrays.asList(idf.toArray()));
	}



	private void beforeF7InvschemeEntry(BeforeF7SelectEvent e, int rowIndex) {
		// The inventory scheme picker needs both the bill type and the biz type of its row,
		// checked in that order.
		DynamicObject billTypeEntity = (DynamicObject)this.getModel().getValue(BILLTYPEENTRY, rowIndex);
		if(billTypeEntity == null) {
			throw new KDBizException(ResManager.loadKDString("请选择分录单据类型。", "StockAgeRptFormPlugin_10",
					"fi-cal-report", new Object[0]));
		}
		DynamicObject bizTypeEntity = (DynamicObject)this.getModel().getValue(BIZTYPEENTRY, rowIndex);
		if(null == bizTypeEntity) {
			throw new KDBizException(ResManager.loadKDString("请先选择分录业务类型。", "StockAgeRptFormPlugin_11", "fi-cal-report", new Object[0]));
		}

		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		// Schemes must belong to the same bill form, contain the chosen biz type in their
		// bitypeentry rows and be enabled.
		QFilter qFilter = new QFilter("billform", "=", billTypeEntity.getString("billformid.number"));
		qFilter.and("bitypeentry.biztype", "=", bizTypeEntity.getPkValue());
		qFilter.and("enable", "=", Boolean.TRUE);

		showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter.toArray()));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first ChangeData is read, so the old value, new value and row index come from
		// that single change.
		String key = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		Object newValue = valueSet[0].getNewValue();
		Object oldValue = valueSet[0].getOldValue();
		int rowIndex = valueSet[0].getRowIndex();
		if("mulcostaccount".equals(key)){
			costAccountChanged();
		}else if ("mulmaterial".equals(key)) {
			ReportUtil.mulMaterialChanged(this.getModel(),this.getView());
		} else if ("mulcalorg".equals(key)) {
			calOrgChanged();
		} else if ("mulstorageorg".equals(key)) {
			storageOrgChanged();
		} else if ("mulwarehouse".equals(key)) {
			warehouseChanged();
		} else if (INTERVALDAYS.equals(key)) {
			intervalDaysChanged(rowIndex, oldValue, newValue);
		} else if (BILLTYPEENTRY.equals(key)) {
			billTypeEntryChanged(rowIndex);
		} else if (BIZTYPEENTRY.equals(key)) {
			bizTypeEntryChanged(rowIndex);
		} else if("mulwarehsgroup".equals(key)) {
			ReportUtil.warehsgroupChanged(this.getModel());
		} else if("ownertypehead".equals(key)) {
			ReportUtil.ownertypeChanged(this.getModel(), this.getView());
		} else if("showkeycols".equals(key)) {
			changedShowKeyCols(e);
		} else if ("materialgroupstandard".equals(key)) {
			ReportUtil.materialGroupStdChanged(this.getModel());
		} else if ("mulmaterialgroup".equals(key)) {
			ReportUtil.materialGroupChanged(this.getModel());
		}
	}

	private void changedShowKeyCols(PropertyChangedArgs e) {
		// Keeps calorg, costaccount and material in the chosen display columns. For example
		// "warehouse" becomes "warehouse,calorg,material,costaccount,". An empty value is replaced
		// by all three. The write-back fires this handler again, but then all three are present,
		// hasCostMatCal stays null and nothing more is written.
		String colsStr = (String) this.getModel().getValue("showkeycols");
		String hasCostMatCal = null;
		if(StringUtils.isEmpty(colsStr)) {
			colsStr = "calorg,costaccount,material";
			hasCostMatCal = "material";
		}

		String[] colsStrs = colsStr.split(",");
		Set<String> colsStrSet = new HashSet<String>(16);
		StringBuilder sb = new StringBuilder();
		for (String col : colsStrs) {
			if (!StringUtils.isEmpty(col)) {
				sb.append(col);
				sb.append(",");
				colsStrSet.add(col);
			}

		}

		if(!colsStrSet.contains("calorg")){
			sb.append("calorg");
			sb.append(",");
			hasCostMatCal = "calorg";
		}

		if(!colsStrSet.contains("material")){
			sb.append("material");
			sb.append(",");
			hasCostMatCal = "material";
		}
		if(!colsStrSet.contains("costaccount")){
			sb.append("costaccount");
			sb.append(",");
			hasCostMatCal = "costaccount";
		}

		colsStr = sb.toString();
		if(hasCostMatCal != null){
			this.getModel().setValue("showkeycols",colsStr);
		}
	}

	private void calOrgChanged() {
		// Storage orgs and owners depend on the cal org, so they are cleared before the cost
		// accounts are recomputed.
		this.getModel().setValue("mulstorageorg",null);
		this.getModel().setValue("mulowner",null);

		DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
		if(calOrgList == null || calOrgList.size() == 0){
			this.getModel().setValue("mulcostaccount",null);
			return;
		}

		Set<Long> calOrgIds = new HashSet<>();
		for (DynamicObject calOrg : calOrgList) {
			calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
		}

		// Cost accounts are refilled from the new set of cal orgs; this setValue fires
		// propertyChanged, which in turn runs costAccountChanged to refresh the local currency.
		Set<Long> costAccountIds = OrgHelper.getCostAccountIdsByCalOrg(calOrgIds);
		if(costAccountIds!= null && costAccountIds.size() > 0){
			this.getModel().setValue("mulcostaccount",costAccountIds.toArray());
		}else{
			this.getModel().setValue("mulcostaccount",null);
		}
		// The owner type goes back to bos_org after each cal org change that leaves at least one
		// org selected.
		this.getModel().setValue("ownertypehead","bos_org");
	}

	private void bizTypeEntryChanged(int rowIndex) {
		// beginInit and endInit wrap the reset so clearing the scheme does not fire
		// propertyChanged again; updateView then pushes the cleared cell to the client.
		this.getModel().beginInit();
		this.getModel().setValue(INVSCHEMEENTRY, null, rowIndex);
		this.getModel().endInit();
		this.getView().updateView(INVSCHEMEENTRY, rowIndex);
	}

	private void billTypeEntryChanged(int rowIndex) {
		// Changing the bill type invalidates both the biz type and the scheme of that row, since
		// their pickers are filtered by the bill type.
		this.getModel().beginInit();
		this.getModel().setValue(BIZTYPEENTRY, null, rowIndex);
		this.getModel().setValue(INVSCHEMEENTRY, null, rowIndex);
		this.getModel().endInit();
		this.getView().updateView(BIZTYPEENTRY, rowIndex);
		this.getView().updateView(INVSCHEMEENTRY, rowIndex);
	}

	private void intervalDaysChanged(int rowIndex, Object oldValue, Object newValue) {
		IFormView view = this.getView();
		// A zero width is refused: the old value is restored quietly, without firing another
		// change round, and the labels are left as they were.
		if(0 == (int)newValue){
			view.showErrorNotification(ResManager.loadKDString("请完善间隔天数。",
				"StockAgeRptFormPlugin_17", "fi-cal-report",
				new Object[]{}));
			this.getModel().beginInit();
			this.getModel().setValue(INTERVALDAYS, oldValue, rowIndex);
			this.getModel().endInit();
			this.getView().updateView(INTERVALDAYS, rowIndex);
			return;
		}

		DynamicObjectCollection entry2Entity =
				(DynamicObjectCollection) this.getModel().getEntryEntity("entry2");
		if(entry2Entity == null || entry2Entity.isEmpty()) {
			return;
		}
		int size = entry2Entity.size();
		int sum = 0;
		// The total uses the new value for the edited row and the stored values for the rest; a
		// total above 36500 days is refused and rolled back like a zero.
		for(int i = 0; i < size; i++) {
			int day = ((DynamicObject)entry2Entity.get(i)).getInt(INTERVALDAYS);
			if(i == rowIndex) {
				sum += (int) newValue;
			} else {
				sum += day;
			}
		}

		if(sum > 36500) {
			view.showErrorNotification(
					ResManager.loadKDString("间隔天数累计不能大于36500天。", "StockAgeRptFormPlugin_18",
							"fi-cal-report", new Object[0]));
			this.getModel().beginInit();
			this.getModel().setValue(INTERVALDAYS, oldValue, rowIndex);
			this.getModel().endInit();
			this.getView().updateView(INTERVALDAYS, rowIndex);
			return;
		}

		// The label template is split into its middle word and its unit. For "0到X天", secondString
		// is "到" and fourString is "天". If the template holds "to", secondString becomes "to" and
		// fourString is the text after "X ". These two markers are later used to cut the upper
		// bound out of the previous label.
		String sbFirst = ResManager.loadKDString("0到X天", "StockAgeRptFormPlugin_5", "fi-cal-report", new Object[0]);
		String secondString = sbFirst.substring(1,2);
		String fourString = sbFirst.substring(sbFirst.length() - 1);
		if (sbFirst.toLowerCase().contains("to")) {
			StringBuffer sb = new StringBuffer(sbFirst.trim());
			sbFirst = sb.toString();
			secondString = "to";
			fourString = sbFirst.substring(sbFirst.indexOf("X ") + 2);
		}
		String sbSuffix = null;
		// Editing the last row appends a new blank bucket through the newentry operation, which
		// also runs afterAddRow. With exactly two rows this happens only when row 1 has a non-zero
		// width. The entry is then reread so size includes the new row.
		if(rowIndex == size - 1) {
			if(size == 2 && ((DynamicObject)entry2Entity.get(1)).getInt(INTERVALDAYS) != 0){
				view.invokeOperation("newentry");
				entry2Entity =
						(DynamicObjectCollection) this.getModel().getEntryEntity("entry2");
				size = entry2Entity.size();
			}else if(size != 2) {  //新增空白行
				view.invokeOperation("newentry");
				entry2Entity =
						(DynamicObjectCollection) this.getModel().getEntryEntity("entry2");
				size = entry2Entity.size();
			}
		}

		// Labels are rebuilt top to bottom, each from the upper bound of the row before. For
		// widths 31, 30 and a last row, row 0 gets "0到30天" (31 - 1). Row 1 gets "31到60天" (30 + 1
		// to 30 + 30). The last row gets "61天及以上" (60 + 1).
		for(int i = 0; i < size; i++) {
			int invagegroup = ((DynamicObject)entry2Entity.get(i)).getInt(INTERVALDAYS);
			if(i == 0) {
				if(null != sbFirst) {
					sbFirst = sbFirst.replaceAll("X", String.valueOf(invagegroup - 1));
					this.getModel().setValue(INVAGEGROUP,sbFirst,i);
					sbSuffix = sbFirst;
				}
			} else {
				if(i == (size - 1)) {
					String lastValue = null;
					if(sbSuffix != null) {
						// The previous label's upper bound is the text between secondString and
						// fourString; from "31到60天" this gives "60".
						lastValue = sbSuffix.substring(sbSuffix.indexOf(secondString) + secondString.length(), sbSuffix.indexOf(fourString)).trim();
					}

					String msg =   String.format(ResManager.loadKDString("%1$s天及以上", "StockAgeRptFormPlugin_6", "fi-cal-report", new Object[0]), (lastValue == null ? 0 : Integer.parseInt(lastValue)) + 1);
					this.getModel().setValue(INVAGEGROUP,msg,i);
					sbSuffix = msg;

				} else {
					String lastValue = null;
					if(sbSuffix != null) {
						lastValue = sbSuffix.substring(sbSuffix.indexOf(secondString) + secondString.length(), sbSuffix.indexOf(fourString)).trim();
					}

					String tmp = null;
					if(lastValue != null) {
						if ("to".equals(secondString)) {
							// The English form keeps spaces around "to" and before the unit, so
							// that a later pass can parse the label again.
							tmp = (Integer.parseInt(lastValue) + 1) + " " + secondString + " " + (Integer.parseInt(lastValue) + invagegroup) + " " + fourString;
						} else {
							tmp = (Integer.parseInt(lastValue) + 1) + secondString + (Integer.parseInt(lastValue) + invagegroup) + fourString;
						}
					}
					this.getModel().setValue(INVAGEGROUP,tmp,i);
					sbSuffix = tmp;
				}
			}
		}
	}

	private void costAccountChanged(){
		DynamicObjectCollection costaccounts = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
		// With no cost account the local currency is cleared; otherwise it is taken from the first
		// row the calc policy query returns.
		if(costaccounts == null || costaccounts.size() == 0){
			this.getModel().setValue("localcurrency",null);
			return;
		}

		Set<Object> calpolicyIdSet = new HashSet<>();
		for (DynamicObject costaccount : costaccounts) {
			// Each cost account's calc policy id is collected into a set, so accounts sharing a
			// policy query it once.
			calpolicyIdSet.add(costaccount.getDynamicObject("fbasedataid").getDynamicObject("calpolicy").getPkValue());
		}

		DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy",
				"id,currency", new QFilter[]{new QFilter("id", "in", calpolicyIdSet)});

		this.getModel().setValue("localcurrency", coll.get(0).get("currency"));
	}

	private void warehouseChanged(){
		// Locations are filtered by warehouse, so any change of warehouse clears them.
		this.getModel().setValue("mullocation",null);
	}

	private void storageOrgChanged(){
		// Warehouses are filtered by storage org, so any change of storage org clears them.
		this.getModel().setValue("mulwarehouse",null);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		Long userOrgId = RequestContext.get().getOrgId();
		// A default cal org is derived from the user's current org for this report; null or 0
		// means none, and then the org and cost account fields stay empty.
		Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_stock_age_newrpt");
		if(calOrgId != null && calOrgId != 0L) {
			Long[] ids = {calOrgId};
			this.getModel().setValue("mulcalorg", ids);
			DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
			if(costAccount != null){
				this.getModel().setValue("mulcostaccount", new Long[]{costAccount.getLong("id")});
				// The cost account is set directly here and costAccountChanged is called so the
				// local currency is filled right away.
				costAccountChanged();
			}
		}
		ReportUtil.setOwnerVisible(this.getModel(), this.getView(), "mulcalorg");
		// The end date, the two default age buckets, the five excluded-bill rows and the trimmed
		// filter grid are set up after the org defaults, in that order.
		initDate();
		initInvageGroup();
		setNoStatisticalFilter();
		resetFilterGrid();
	}

	private void resetFilterGrid() {
		FilterGrid filterGrid = (FilterGrid)this.getView().getControl("commonfs");
		// Only columns whose field passes filterGrid are kept, so the common filter grid offers
		// fewer fields than the report entity has.
		List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
		List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
		String fieldName = null;
		for(Map<String, Object> info : filterColumns){
			fieldName = (String)info.get("fieldName");
			if(filterGrid(fieldName)){
				cols.add(info);
			}
		}

		filterGrid.setFilterColumns(cols);
	}

	private boolean filterGrid(String fieldName) {
		// Only the part before the first dot is checked, so "material.number" is dropped with
		// "material"; names not in the set stay in the grid.
		String[] split = fieldName.split("\\.");
		Set<String> removedPros = new HashSet<>(16);
		removedPros.add("costaccount");
		removedPros.add("calorg");
		removedPros.add("calrange");
		removedPros.add("baseunit");
		removedPros.add("year");
		removedPros.add("month");
		removedPros.add("material");
		removedPros.add("owner");
		removedPros.add("storageorg");
		removedPros.add("location");
		removedPros.add("warehouse");
		removedPros.add("group");
		removedPros.add("materialnumber");
		removedPros.add("materialmodel");
		removedPros.add("ownertype");
		removedPros.add("assist");
		removedPros.add("periodendcostdiff");
		removedPros.add("accounttype");
		removedPros.add("billtype");
		removedPros.add("bizdate");
		removedPros.add("bookdate");
		removedPros.add("audittime");
		removedPros.add("billno");
		removedPros.add("currency");
		removedPros.add("period");
		removedPros.add("endperiod");
		removedPros.add("invscheme");
		removedPros.add("bizbillentryid");
		removedPros.add("createtype");
		removedPros.add("biztype");
		removedPros.add("adjustamt");
		removedPros.add("calbilltype");
		removedPros.add("difftype");
		removedPros.add("periodendqty");
		removedPros.add("periodendactualcost");
		removedPros.add("periodendstandardcost");
		removedPros.add("standardcost");
		removedPros.add("projectname");
		removedPros.add("invstatus");
		removedPros.add("invtype");
		removedPros.add("unionflag");
		removedPros.add("datatype");
		removedPros.add("amtprecision");
		removedPros.add("biztypestr");
		removedPros.add("dividebasisvalue");
		removedPros.add("caldimensionvalue");
		removedPros.add("caldimension");
		removedPros.add("dividebasis");
		removedPros.add("materialcategory");
		return !removedPros.contains(split[0]);
	}

	private void initDate() {
		this.getModel().setValue(ENDDATE,DateUtils.getCurrentSystemDate());
	}

	private void initInvageGroup() {
		// Row -1 disables the invagegroup cell in every row, since labels are derived from
		// interval days and not typed.
		this.getView().setEnable(Boolean.FALSE, -1, new String[]{INVAGEGROUP});
		this.getModel().setValue(INVAGEGROUP,ResManager.loadKDString("0到30天", "StockAgeRptFormPlugin_3", "fi-cal-report", new Object[0]), 0);
		this.getModel().setValue(INVAGEGROUP,ResManager.loadKDString("31天及以上", "StockAgeRptFormPlugin_4", "fi-cal-report", new Object[0]), 1);
		// Row 0 starts at 31 days to match its "0到30天" label; row 1 is the open-ended last bucket,
		// so its width is null.
		this.getModel().setValue(INTERVALDAYS, 31, 0);
		this.getModel().setValue(INTERVALDAYS, null, 1);
	}

	private void setNoStatisticalFilter() {
		IDataModel model = this.getModel();
		// Four rows are appended before rows 0 to 4 are filled, each with the same bill type and a
		// different biz type.
		this.getModel().getEntryEntity(ENTRYONE).addNew();
		this.getModel().getEntryEntity(ENTRYONE).addNew();
		this.getModel().getEntryEntity(ENTRYONE).addNew();
		this.getModel().getEntryEntity(ENTRYONE).addNew();
		model.setValue(BILLTYPEENTRY, CHANGEBILLId, 0);
		model.setValue(BILLTYPEENTRY, CHANGEBILLId, 1);
		model.setValue(BILLTYPEENTRY, CHANGEBILLId, 2);
		model.setValue(BILLTYPEENTRY, CHANGEBILLId, 3);
		model.setValue(BILLTYPEENTRY, CHANGEBILLId, 4);
		model.setValue(BIZTYPEENTRY, BATCHCHANGEID, 0);
		model.setValue(BIZTYPEENTRY, INVSTATUSCHANGEID, 1);
		model.setValue(BIZTYPEENTRY, INDEXCHANGE, 2);
		model.setValue(BIZTYPEENTRY, UNITCHANGE, 3);
		model.setValue(BIZTYPEENTRY, OTHERCHANGE, 4);
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		if(ENTRYTWO.equals(e.getEntryProp().getName())) {
			// The new row is the last one; its label is built from the row before it, and an empty
			// label there means nothing is set.
			int rowIndex = this.getModel().getEntryRowCount(ENTRYTWO) - 1;
			String prefixString =(String)this.getModel().getValue(INVAGEGROUP,rowIndex - 1);
			if(StringUtils.isEmpty(prefixString)) {
				return;
			}
			String lastValue = null;
			// The previous upper bound is cut out of the label: between "to" and "days" for
			// English, otherwise between the localized "到" and "天".
			if(prefixString.contains("days")) {
				lastValue = prefixString.substring(prefixString.indexOf("to") + "to".length(), prefixString.indexOf("days")).trim();
			} else {
				lastValue = prefixString.substring(
						prefixString.indexOf(ResManager.loadKDString("到", "StockAgeRptFormPlugin_0", "fi-cal-report", new Object[0])) + 1,
						prefixString.indexOf(ResManager.loadKDString("天", "StockAgeRptFormPlugin_1", "fi-cal-report", new Object[0])));
			}
			Integer prefixRowIntervaldaysValue = (Integer)this.getModel().getValue(INTERVALDAYS,rowIndex - 1);

			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{INVAGEGROUP});
			// The new open-ended label is the previous upper bound plus the previous row's width,
			// for example "0到30天" with width 31 gives "61天及以上".
			String msg = String.format(ResManager.loadKDString("%1$s天及以上", "StockAgeRptFormPlugin_6", "fi-cal-report", new Object[0]), Integer.parseInt(lastValue) + prefixRowIntervaldaysValue);
			this.getModel().setValue(INVAGEGROUP,msg,rowIndex);
		}
	}

	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		if (ENTRYONE.equals(e.getEntryProp().getName())) {

			DynamicObjectCollection entry1Entity = this.getModel().getEntryEntity(ENTRYONE);
			int reffectedRows = e.getRowIndexs().length;
			// Removing every entry1 row at once is refused, so at least one row stays in the grid.
			if (entry1Entity.size() == reffectedRows) {
				throw new KDBizException(ResManager.loadKDString("第一行为保留行，如若要删除，请手工删除该行数据。", "StockAgeRptFormPlugin_12", "fi-cal-report", new Object[0]));
			}
		}

		if(ENTRYTWO.equals(e.getEntryProp().getName())) {
			int[] rowIndexs = e.getRowIndexs();
			// entry2 rows go one at a time so afterDeleteRow can rebuild labels from a known
			// shape; rows 0 and 1 can never be deleted.
			if(rowIndexs.length != 1) {
				throw new KDBizException(ResManager.loadKDString("不能一次性删除多行，请一行行删除。",
					"StockAgeRptFormPlugin_13", "fi-cal-report",
					new Object[0]));
			}
			if(rowIndexs[0] == 0 || rowIndexs[0] == 1) {
				throw new KDBizException(ResManager.loadKDString("第一行和第二行为保留行，不能删除。",
					"StockAgeRptFormPlugin_14", "fi-cal-report",
					new Object[0]));
			}
		}
	}

	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		if(ENTRYTWO.equals(e.getEntryProp().getName())) {
			// Same label rebuild as in intervalDaysChanged, but without appending a row; the new
			// last row also loses its width, because it becomes open-ended.
			String sbFirst = ResManager.loadKDString("0到X天", "StockAgeRptFormPlugin_5", "fi-cal-report", new Object[0]);
			String secondString = sbFirst.substring(1,2);
			String fourString = sbFirst.substring(sbFirst.length() - 1);
			if (sbFirst.toLowerCase().contains("to")) {
				secondString = "to";
				StringBuffer sb = new StringBuffer(sbFirst.trim());
				sbFirst = sb.toString();
				fourString = sbFirst.substring(sbFirst.indexOf("X ") + 2);
			}
			String sbSuffix = null;
			DynamicObjectCollection entry2Entity =
					(DynamicObjectCollection) this.getModel().getEntryEntity("entry2");
			if(entry2Entity == null || entry2Entity.isEmpty()) {
				return;
			}
			int size = entry2Entity.size();
			for(int i = 0; i < size; i++) {
				int invagegroup = ((DynamicObject)entry2Entity.get(i)).getInt(INTERVALDAYS);
				if(i == 0) {
					if(null != sbFirst) {
						sbFirst = sbFirst.replaceAll("X", String.valueOf(invagegroup - 1));
					}
					this.getModel().setValue(INVAGEGROUP,sbFirst,i);
					sbSuffix = sbFirst;
				} else {
					if (i == (size - 1)) {
						String lastValue = null;
						if(sbSuffix != null) {
							lastValue = sbSuffix.substring(sbSuffix.indexOf(secondString) + secondString.length(), sbSuffix.indexOf(fourString)).trim();
							String msg =   String.format(ResManager.loadKDString("%1$s天及以上", "StockAgeRptFormPlugin_6", "fi-cal-report", new Object[0]), (lastValue == null ? 0 : Integer.parseInt(lastValue)) + 1);
							this.getModel().setValue(INVAGEGROUP,msg,i);
						}
						// The last row's interval is cleared without firing propertyChanged, which
						// would otherwise rebuild the labels and append a row.
						this.getModel().beginInit();
						this.getModel().setValue(INTERVALDAYS, null, i);
						this.getModel().endInit();
						this.getView().updateView(INTERVALDAYS, i);

					} else {
						String lastValue = null;
						if(sbSuffix != null) {
							lastValue = sbSuffix.substring(sbSuffix.indexOf(secondString) + secondString.length(), sbSuffix.indexOf(fourString)).trim();
							String tmp = null;
							if ("to".equals(secondString)) {
								tmp = (Integer.parseInt(lastValue) + 1) + " " + secondString + " " + (Integer.parseInt(lastValue) + invagegroup) + " " + fourString;
							} else {
								tmp = (Integer.parseInt(lastValue) + 1) + secondString + (Integer.parseInt(lastValue) + invagegroup) + fourString;
							}
							this.getModel().setValue(INVAGEGROUP,tmp,i);
							sbSuffix = tmp;
						}
					}
				}
			}
		}
	}

	@Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Order matters: the excluded bills and interval days are written into the filter first,
        // because verifyBeforeQuery and buildStockAgeSumReportParam read them back from it.
        super.verifyQuery(queryParam);
		addNoStatisticalBillParams(queryParam);
        setSbIntervalDays(queryParam);
		return verifyBeforeQuery(queryParam);
    }

	private boolean verifyBeforeQuery(ReportQueryParam queryParam) {
		FilterInfo filter = queryParam.getFilter();
		//验证截止日期必填、是否大于开始期间
		Date enddate = (Date)filter.getValue(ENDDATE);
		if(enddate == null){
			this.getView().showTipNotification(ResManager.loadKDString("请填写截止日期。", "StockAgeRptFormPlugin_15", "fi-cal-report", new Object[0]));
			return false;
		}

		DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
		DynamicObjectCollection costaccountList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
		if(calOrgList == null || calOrgList.size() == 0 || costaccountList == null || costaccountList.size() == 0){
			this.getView().showTipNotification(ResManager.loadKDString("请检查必录项", "StockDetailRptFormPlugin_0", "fi-cal-report", new Object[0]));
			return false;
		}

		Set<Long> costaccountIdSet = new HashSet<>();
		for (DynamicObject costaccount : costaccountList) {
			costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
		}

		Set<Object> calpolicyPeriodtype = new HashSet<>();
		DynamicObjectCollection costAccountInfoS = QueryServiceHelper.query("cal_bd_costaccount",
				"calpolicy.periodtype", new QFilter[]{new QFilter("id", "in", costaccountIdSet)});
		for(DynamicObject calpolicy: costAccountInfoS){
			calpolicyPeriodtype.add(calpolicy.get("calpolicy.periodtype"));
		}

		if(calpolicyPeriodtype.size() > 1){
			this.getView().showTipNotification(ResManager.loadKDString("所选的期间类型不一致，不能同时选择。", "StockGatherRptFormPlugin_9", "fi-cal-report", new Object[0]));
			return false;
		}

		QFilter q = new QFilter("entry.costaccount.id", "in", costaccountIdSet);
		DynamicObjectCollection systemctlObj = QueryServiceHelper.query(
				"cal_sysctrlentity",
				"entry.startperiod as startperiod,entry.startperiod.begindate as begindate,entry.costaccount.id as costaccountid",
				new QFilter[]{q});
		// Holds the cost account whose start period id is largest; buildStockAgeSumReportParam
		// uses it to find the current period when several accounts are chosen.
		Long maxStartperiodcostAccountId;
		if(systemctlObj == null || systemctlObj.size() == 0){
			this.getView().showTipNotification(ResManager.loadKDString("该成本账簿未启用核算期间。", "StockAgeRptFormPlugin_19", "fi-cal-report", new Object[0]));
			return false;
		}else{
			Map<Long, Date> startperiodDate = new HashMap<>(16);
			Set<Long> periodIds = new HashSet<>();
			Map<Long, Long> costAccountstartperiod = new HashMap<>(16);
			// Maps are keyed by start period id, so when two accounts share a start period the
			// later row's cost account wins for that key.
			for (DynamicObject systemctl : systemctlObj){
				Long startperiodId = systemctl.getLong("startperiod");
				Date begindate = systemctl.getDate("begindate");
				Long costaccountid = systemctl.getLong("costaccountid");
				startperiodDate.put(startperiodId,begindate);
				costAccountstartperiod.put(startperiodId,costaccountid);
				periodIds.add(startperiodId);
			}
			Long maxid = Collections.max(periodIds);
			maxStartperiodcostAccountId = costAccountstartperiod.get(maxid);
			Date beginDate = startperiodDate.get(maxid);
			// The end date may not fall before the begin date of that start period; the message
			// shows the date as yyyy-MM-dd.
			if (beginDate.compareTo(enddate) > 0) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String msg = String.format(
						ResManager.loadKDString("截止日期需要大于等于成本账簿启用期间的开始日期%1$s。",
								"StockAgeRptFormPlugin_16",
								"fi-cal-report", new Object[0]),
						sdf.format(beginDate));
				this.getView().showTipNotification(msg);
				return false;
			}
		}

		String intervalDayStr = queryParam.getFilter().getString("intervaldays");
		if(StringUtils.isNotEmpty(intervalDayStr)) {
			String[] intervalDays = intervalDayStr.split(",");
			// The interval days string has one value per age bucket, so more than 20
			// comma-separated values means more than 20 groups.
			if(intervalDays != null && intervalDays.length > 20) {
				this.getView().showTipNotification(ResManager.loadKDString("允许查询最多20个账龄分组。",
					"StockAgeRptFormPlugin_26", "fi-cal-report",
					new Object[0]));
				return false;
			}
		}

		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		StockAgeReportBplatParam stockAgeReportBplatParam = buildStockAgeSumReportParam(dataEntity,queryParam.getFilter(),maxStartperiodcostAccountId);

		//过滤条件只取head上的
		List<QFilter> headFilters = queryParam.getFilter().getHeadFilters();
		// Only the head filters are passed on, reduced by StockAgeReportUtil to those that apply
		// to the balance query.
		List<QFilter> balanceHeadFilters = StockAgeReportUtil.getBalanceHeadFilters(headFilters);
		stockAgeReportBplatParam.setBalanceHeadFilters(balanceHeadFilters);

		// 通过自定义参数传递报表查询参数
		getQueryParam().getCustomParam().put(StockAgeReportBplatParam.class.getName(), stockAgeReportBplatParam);
		return true;
	}

	private StockAgeReportBplatParam buildStockAgeSumReportParam(
		DynamicObject dataEntity, FilterInfo filterInfo,Long maxStartperiodcostAccountId) {
		StockAgeReportBplatParam stockAgeReportBplatParam = new StockAgeReportBplatParam();
		DynamicObjectCollection costAccounts = new DynamicObjectCollection();
		Set<Long> costaccountIdSet = new HashSet<>();
		DynamicObjectCollection costaccounts = dataEntity.getDynamicObjectCollection("mulcostaccount");
		for (DynamicObject costaccount : costaccounts) {
			DynamicObject costAccount =  costaccount.getDynamicObject("fbasedataid");
			costaccountIdSet.add(costAccount.getLong("id"));
			costAccounts.add(costAccount);
		}
		stockAgeReportBplatParam.setCostaccountIdSet(costaccountIdSet);

		Map<Long, Long> costAccountCurrencyMap = new HashMap<>(16);
		Map<Long, Integer> currencyAmtprecisionMap = new HashMap<>(16);
		Map<Long, Long> costAccountDividebasisMap = new HashMap<>(16);
		// Per cost account, the calc policy's currency and the divide basis are recorded; the
		// policy ids are gathered to read each currency's amount precision next.
		DynamicObjectCollection costAccountInfoS = QueryServiceHelper.query("cal_bd_costaccount",
			"id,calpolicy.currency,calpolicy,dividebasis", new QFilter[]{new QFilter("id", "in", costaccountIdSet)});
		Set<Object> calpolicyIdSet = new HashSet<>();
		for(DynamicObject costAccount : costAccountInfoS){
			costAccountCurrencyMap.put(costAccount.getLong("id"), costAccount.getLong("calpolicy.currency"));
			calpolicyIdSet.add(costAccount.getLong("calpolicy"));
			costAccountDividebasisMap.put(costAccount.getLong("id"),costAccount.getLong("dividebasis"));
		}
		stockAgeReportBplatParam.setCostAccountCurrencyMap(costAccountCurrencyMap);
		stockAgeReportBplatParam.setCostAccountDividebasisMap(costAccountDividebasisMap);

		DynamicObjectCollection calpolicys = QueryServiceHelper.query("cal_bd_calpolicy",
				"id,currency,currency.amtprecision", new QFilter[]{new QFilter("id", "in", calpolicyIdSet)});
		for(DynamicObject calpolicy: calpolicys){
			Long currencyId = calpolicy.getLong("currency");
			Integer currencyAmtprecision = calpolicy.getInt("currency.amtprecision");
			currencyAmtprecisionMap.put(currencyId,currencyAmtprecision);
		}
		DynamicObject localcurrency = dataEntity.getDynamicObject("localcurrency");
		// A missing local currency is filled from the first calc policy. The entity is then read
		// again so the precision below uses that value; if none is found the precision stays at 2.
		if(localcurrency == null && calpolicys != null && !calpolicys.isEmpty() ){
			this.getModel().setValue("localcurrency",calpolicys.get(0).get("currency"));
		}
		stockAgeReportBplatParam.setCurrencyAmtprecisionMap(currencyAmtprecisionMap);

		int amtprecision = 2;
		localcurrency = dataEntity.getDynamicObject("localcurrency");
		if (localcurrency != null) {
			amtprecision = localcurrency.getInt("amtprecision");
		}
		stockAgeReportBplatParam.setAmountPrecision(amtprecision);
		stockAgeReportBplatParam.setLocalcurrency(localcurrency);

		DynamicObjectCollection filter_ownerFrom = null;
		String filter_ownertype = dataEntity.getString("ownertypehead");
		stockAgeReportBplatParam.setOwnertype(filter_ownertype);
		// The owner list depends on the owner type: bos_org uses mulowner, bd_supplier and
		// bd_customer use their own fields, and any other type leaves the owner null.
		if (StringUtils.isNotEmpty(filter_ownertype)) {
			if ("bos_org".equals(filter_ownertype)) {
				filter_ownerFrom = dataEntity.getDynamicObjectCollection("mulowner");
			} else if ("bd_supplier".equals(filter_ownertype)) {
				filter_ownerFrom = dataEntity
						.getDynamicObjectCollection("mulsupplierownerfrom");
			} else if ("bd_customer".equals(filter_ownertype)) {
				filter_ownerFrom = dataEntity
						.getDynamicObjectCollection("mulcustomerownerfrom");
			}
		}
		stockAgeReportBplatParam.setOwner(filter_ownerFrom);

		DynamicObjectCollection filter_storageOrg = dataEntity
			.getDynamicObjectCollection("mulstorageorg");
		stockAgeReportBplatParam.setStorageOrg(filter_storageOrg);
		DynamicObjectCollection filter_warehouse = dataEntity
			.getDynamicObjectCollection("mulwarehouse");
		stockAgeReportBplatParam.setWarehouse(filter_warehouse);
		DynamicObjectCollection filter_location = dataEntity.getDynamicObjectCollection("mullocation");
		stockAgeReportBplatParam.setLocation(filter_location);

		DynamicObjectCollection filter_materialFrom = dataEntity
			.getDynamicObjectCollection("mulmaterial");
		stockAgeReportBplatParam.setMaterialFrom(filter_materialFrom);

		DynamicObject filter_materialTo = dataEntity.getDynamicObject("materialto");
		stockAgeReportBplatParam.setMaterialTo(filter_materialTo);

		DynamicObjectCollection filter_multrackNumber = dataEntity
			.getDynamicObjectCollection("multracknum");
		stockAgeReportBplatParam.setMultracknumber(filter_multrackNumber);

		boolean onlyshowsumrow = dataEntity.getBoolean("onlyshowsumrow");
		stockAgeReportBplatParam.setOnlyShowSumRow(onlyshowsumrow);

		boolean materialclasssum = dataEntity.getBoolean("materialclasssum");
		stockAgeReportBplatParam.setMaterialClassSum(materialclasssum);

		Date endDate = dataEntity.getDate(ENDDATE);
		String intervalDayStr = filterInfo.getString("intervaldays");
		// Interval days are read back from the filter item that setSbIntervalDays wrote, as
		// comma-separated strings.
		String[] intervalDays = intervalDayStr.split(",");
		stockAgeReportBplatParam.setIntervalDays(intervalDays);

		Long costAccountId = 0L;
		DynamicObject currentPeriod = null;
		// With one cost account, the current period comes from that account. With several, it
		// comes from the one chosen by verifyBeforeQuery.
		if(costaccounts.size() == 1) {
			costAccountId = costaccounts.get(0).getDynamicObject("fbasedataid").getLong("id");
			currentPeriod = PeriodHelper.getPeriodByDate(endDate, costAccountId);
		} else {
			currentPeriod = PeriodHelper.getPeriodByDate(endDate, maxStartperiodcostAccountId);
		}

		// The start period is encoded as year times 100 plus period number, so period 7 of a year
		// y becomes y followed by 07.
		int startPeriod = (Integer)currentPeriod.getInt("periodyear") * 100 + (Integer)currentPeriod.getInt("periodnumber");
		stockAgeReportBplatParam.setStartPeriod(startPeriod);
		Date startDate = currentPeriod.getDate("begindate");
		stockAgeReportBplatParam.setStartDate(startDate);
		// The end date is moved to the end of its day before it is stored and before the interval
		// start is derived from it.
		endDate = DateUtils.getDayEndTime(endDate);
		stockAgeReportBplatParam.setEndDate(endDate);

		int sumIntervalDay = 0;
		for (int i = 0; i < intervalDays.length; i++) {
			sumIntervalDay += Integer.parseInt(intervalDays[i]);
		}
		// The earliest age boundary lies the total of all widths before the end date; widths 31,
		// 30 and 0 put it 61 days back.
		Date intervalStartDate = getTargetDateBySubDay(endDate, sumIntervalDay);
		stockAgeReportBplatParam.setIntervalStartDate(intervalStartDate);
		Map<Long,Boolean> containDiffermap = new HashMap<Long, Boolean>(16);
		Map<Long,Boolean> multifactoryaccountmap = new HashMap<Long, Boolean>(16);
		DynamicObjectCollection calorgs = dataEntity.getDynamicObjectCollection("mulcalorg");
		Set<Long> containDifferTrueCalOrgIdSet = new HashSet<>(16);
		Set<Long> containDifferFalseCalOrgIdSet = new HashSet<>(16);
		Set<Long> multifactoryTrueCalOrgIdSet = new HashSet<>(16);
		Set<Long> multifactoryFalseCalOrgIdSet = new HashSet<>(16);
		Set<Long> calOrgIdSet = new HashSet<>(16);
		Map<Long,String> calorgdiffcolMap = new HashMap<Long, String>(16);
		for (DynamicObject calorg : calorgs) {
			Long calorgId = calorg.getDynamicObject("fbasedataid").getLong("id");
			calOrgIdSet.add(calorgId);

			Object diffalloccols = ParamsHelper.getAppParam(calorgId, "diffalloccols");
			String diffAllocDims = null;
			// Without a stored diffalloccols setting the dimensions default to calorg, costaccount
			// and material. Otherwise "costaccount,material" is appended to the stored value, its
			// first character is dropped, and storageorgunit is renamed storageorg.
			if(diffalloccols == null) {
				diffAllocDims = "calorg,costaccount,material";
				calorgdiffcolMap.put(calorgId,diffAllocDims);
			} else {
				diffAllocDims = (ParamsHelper.getAppParam(calorgId.longValue(), "diffalloccols").toString()+"costaccount,material")
					.substring(1);
				if (StringUtils.isNotEmpty(diffAllocDims)) {
					diffAllocDims = diffAllocDims.replace("storageorgunit", "storageorg");
					calorgdiffcolMap.put(calorgId,diffAllocDims);
				}
			}

			// Orgs are split by their iscontaindiffer and multifactory flags; both splits are kept
			// as maps and as true and false id sets for the report side.
			boolean isContainDiffer = (Boolean) ParamsHelper.getAppParam(calorgId, "iscontaindiffer");
			containDiffermap.put(calorgId,isContainDiffer);
			if(isContainDiffer){
				containDifferTrueCalOrgIdSet.add(calorgId);
			}else{
				containDifferFalseCalOrgIdSet.add(calorgId);
			}
			final boolean multifactoryaccountFlag = ParamsHelper.getMultifactoryaccountByCalOrg(calorgId);
			if(multifactoryaccountFlag){
				multifactoryTrueCalOrgIdSet.add(calorgId);
			}else{
				multifactoryFalseCalOrgIdSet.add(calorgId);
			}
			multifactoryaccountmap.put(calorgId,multifactoryaccountFlag);
		}
		stockAgeReportBplatParam.setCalorgdiffcolMap(calorgdiffcolMap);
		stockAgeReportBplatParam.setCalOrgIdSet(calOrgIdSet);
		stockAgeReportBplatParam.setMultifactoryaccountmap(multifactoryaccountmap);
		stockAgeReportBplatParam.setContainDiffermap(containDiffermap);
		stockAgeReportBplatParam.setContainDifferTrueCalOrgIdSet(containDifferTrueCalOrgIdSet);
		stockAgeReportBplatParam.setContainDifferFalseCalOrgIdSet(containDifferFalseCalOrgIdSet);
		stockAgeReportBplatParam.setMultifactoryTrueCalOrgIdSet(multifactoryTrueCalOrgIdSet);
		stockAgeReportBplatParam.setMultifactoryFalseCalOrgIdSet(multifactoryFalseCalOrgIdSet);

		String nostatistical = filterInfo.getString("nostatistical");
		stockAgeReportBplatParam.setNostatistical(nostatistical);

		QFilter orgFilter = new QFilter("costaccount", "in", costaccountIdSet);
		orgFilter.and("calorg", "in", calOrgIdSet);
		// Cost type links must have bizstatus 1 and be in effect at the end date, that is
		// effective on or before it and invalid only after it.
		QFilter baseFilter = new QFilter("bizstatus", "=", "1");
		QFilter timeFilter = new QFilter("effectdate", "<=", endDate);
		timeFilter.and("invaliddate", ">", endDate);
		DataSet costTypeOrgs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costtypeorg",
			"costtype.id as costtype,costaccount,calorg,storageorgunit",  new QFilter[]{orgFilter, baseFilter, timeFilter}, null);
		Set<Long> costTypeIds = new HashSet<>(16);
		// The cost type set is seeded with the id 1 before the cost types found in the query are
		// added.
		costTypeIds.add(1L);
		Set<Long> hasMultifactoryOrg = new HashSet<>(16);
		Map<String, Long> orgCostTypeMap = new HashMap<>(16);
		for (Row costTypeOrg : costTypeOrgs.copy()) {
			costTypeIds.add(costTypeOrg.getLong("costtype"));

			Long costaccountid = costTypeOrg.getLong("costaccount");
			Long calorgid = costTypeOrg.getLong("calorg");
			final boolean multifactoryaccountFlag = ParamsHelper.getMultifactoryaccountByCalOrg(calorgid);
			// The key is calorg_costaccount, or calorg_costaccount_storageorgunit for multifactory
			// orgs, for example 10_20 or 10_20_30; the balance rows below build the same key to
			// find their cost type.
			String orgKey = calorgid + "_" + costaccountid;
			if(multifactoryaccountFlag){
				Long storageorgunitid = costTypeOrg.getLong("storageorgunit");
				orgKey += "_" + storageorgunitid;
				hasMultifactoryOrg.add(calorgid);
			}

			orgCostTypeMap.put(orgKey, costTypeOrg.getLong("costtype"));
		}
		stockAgeReportBplatParam.setBalanceCostTypeIds(costTypeIds);
		stockAgeReportBplatParam.setHasMultifactoryOrg(hasMultifactoryOrg);
		stockAgeReportBplatParam.setOrgCostTypeMap(orgCostTypeMap);

		StringBuffer sbInvageGroup = null;

		DynamicObjectCollection entry2Entity = this.getModel().getEntryEntity("entry2");
		if(entry2Entity != null && !entry2Entity.isEmpty()) {
			int size = entry2Entity.size();
			int invagegroup = ((DynamicObject) entry2Entity.get(0)).getInt(INTERVALDAYS);
			// Labels are passed only when row 0 has a width; they are joined with commas and the
			// trailing comma is removed.
			if(invagegroup != 0) {
				sbInvageGroup = new StringBuffer();
				for(int i = 0; i < size; i++) {
					String ageGroup = ((DynamicObject) entry2Entity.get(i)).getString(INVAGEGROUP) + ",";
					sbInvageGroup.append(ageGroup);
				}
				sbInvageGroup = sbInvageGroup.delete(sbInvageGroup.lastIndexOf(","), sbInvageGroup.length());
			}
		}
		stockAgeReportBplatParam.setSbInvageGroup(sbInvageGroup);

		String colsStr = (String) this.getModel().getValue("showkeycols");
		String[] showKeyCols = colsStr.split(",");
		Set<String> showKeyColsSet = new HashSet<String>(16);
		for (String showKeyCol : showKeyCols) {
			if (!StringUtils.isEmpty(showKeyCol)) {
				showKeyColsSet.add(showKeyCol);
			}
		}
		stockAgeReportBplatParam.setShowKeyColsSet(showKeyColsSet);
		Set<Long> warehsGroupSet = ReportUtil.getWarehsGroupSet(filterInfo);
		stockAgeReportBplatParam.setWarehsGroupSet(warehsGroupSet);

		DynamicObject materialgroupstandard = dataEntity.getDynamicObject("materialgroupstandard");
		stockAgeReportBplatParam.setMaterialgroupstandard(materialgroupstandard);
		DynamicObjectCollection mulmaterialgroup = dataEntity.getDynamicObjectCollection("mulmaterialgroup");
		stockAgeReportBplatParam.setMulmaterialgroup(mulmaterialgroup);

		// 取显示维度列对应的实体属性
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_stock_age_col_repo");
		Map<String, IDataEntityProperty> dataEntityPropertyMap = new HashMap<>();
		// Each display column is mapped to its property on the cal_stock_age_col_repo entity; a
		// column the entity lacks is stored with whatever findProperty returns for it.
		for(String showKeyCol : showKeyColsSet){
			if(StringUtils.isEmpty(showKeyCol)){
				continue;
			}
			IDataEntityProperty property = entityType.findProperty(showKeyCol);
			dataEntityPropertyMap.put(showKeyCol,property);
		}
		stockAgeReportBplatParam.setDataEntityPropertyMap(dataEntityPropertyMap);
		Set<Long> emptyRangeIdsSet = getEmptyEntryRangeIds(costaccountIdSet);
		stockAgeReportBplatParam.setEmptyRangeIdsSet(emptyRangeIdsSet);

		Map<Long, String> dividebasisMap = new HashMap<>(16);
		DynamicObjectCollection dividebasisInfoS = QueryServiceHelper.query("cal_bd_dividebasis",
				"id,dividebasis", new QFilter[]{new QFilter("enable", "=", "1")});
		for(DynamicObject dividebasis: dividebasisInfoS){
			// storageorgunit is renamed storageorg here, matching the rename applied to the
			// diffalloccols dimensions above.
			String dividebasisStr = dividebasis.getString("dividebasis").replace("storageorgunit", "storageorg");
			dividebasisMap.put(dividebasis.getLong("id"),dividebasisStr);
		}
		stockAgeReportBplatParam.setDividebasisMap(dividebasisMap);

		Map<Long, String> caldimensionMap = new HashMap<>(16);
		DynamicObjectCollection caldimensionInfoS = QueryServiceHelper.query("cal_bd_caldimension",
				"id,caldimension", new QFilter[]{new QFilter("enable", "=", "1")});
		for(DynamicObject caldimension: caldimensionInfoS){
			caldimensionMap.put(caldimension.getLong("id"),caldimension.getString("caldimension"));
		}
		stockAgeReportBplatParam.setCaldimensionMap(caldimensionMap);

		// Material dimensions are looked up only when some chosen org has iscontaindiffer false.
		// Materials come from balances that cover the start period and carry an invtype marked
		// isforwardamount.
		if(!containDifferFalseCalOrgIdSet.isEmpty()){
			QFilter q = StockAgeReportUtil.buildFilterOnlyMaterial("balance", stockAgeReportBplatParam);
			q.and("period", "<=", stockAgeReportBplatParam.getStartPeriod());
			q.and("endperiod", ">", stockAgeReportBplatParam.getStartPeriod());
			q.and("invtype.isforwardamount", "=", true);

			Map<Long, List<Long>> costTypeMaterials = new HashMap<>(16);
			// The balance entity name depends on which balance model CalBalanceModelHelper reports
			// as in use.
			String balanceEntity = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";
			DataSet calBalanceSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), balanceEntity,  "material,costaccount,calorg,storageorgunit",  new QFilter[]{q}, null);
			for (Row row : calBalanceSet) {
				Long materialid = row.getLong("material");
				Long costaccountid = row.getLong("costaccount");
				Long calorgid = row.getLong("calorg");
				String orgKey = calorgid + "_" + costaccountid;
				if(hasMultifactoryOrg.contains(calorgid)){
					Long storageorgunitid = row.getLong("storageorgunit");
					orgKey += "_" + storageorgunitid;
				}
				// Balance rows whose org key has no cost type, or cost type 0, are skipped; the
				// rest are grouped into one material list per cost type.
				Long costType = orgCostTypeMap.get(orgKey);
				if (costType == null || costType == 0L) {
					continue;
				}
				List<Long> params = costTypeMaterials.get(costType);
				if (null == params || params.size() == 0) {
					params = new ArrayList<>(16);
					params.add(materialid);
					costTypeMaterials.put(costType, params);
				} else {
					params.add(materialid);
				}
			}

			Map<String, String> materialDimensionMap = new HashMap<>(16);
			if (!costTypeMaterials.isEmpty()) {
				for (Map.Entry<Long, List<Long>> params : costTypeMaterials.entrySet()) {
					Map<Long, String> resultsMap = null;
					// One service call per cost type; a failure is logged and that cost type
					// simply contributes no dimensions.
					try {
						resultsMap = (Map<Long, String>) DispatchServiceHelper.invokeBizService("macc", "cad",
								"MatCostInfoPriceService",
								"getMaterialDimension",
								new Object[] { params.getKey(), params.getValue()});
					} catch (Exception e) {
						WriteLogHelper.writeErrorLog(logger, e);
					}
					if (resultsMap != null && !resultsMap.isEmpty()) {
						for (Map.Entry<Long, String> result : resultsMap.entrySet()) {
							Long materialid = result.getKey();
							// Results are keyed costtype_material, so the same material can carry
							// different dimensions under different cost types.
							String costTypeKey = params.getKey() + "_" + materialid;
							materialDimensionMap.put(costTypeKey, result.getValue());
						}
					}
				}
			}
			stockAgeReportBplatParam.setMaterialDimensionMap(materialDimensionMap);
		}

        DynamicObjectCollection mulmatcategory = dataEntity.getDynamicObjectCollection("mulmatcategory");
        DynamicObjectCollection matCategory = new DynamicObjectCollection();
        Set<Long> mulCategoryIdSet = new HashSet<>(16);
        for (DynamicObject matcategory : mulmatcategory) {
            matCategory.add(matcategory.getDynamicObject("fbasedataid"));
            Long matcategoryId = matcategory.getDynamicObject("fbasedataid").getLong("id");
            mulCategoryIdSet.add(matcategoryId);
        }
        stockAgeReportBplatParam.setMatcategory(matCategory);
        stockAgeReportBplatParam.setMulCategoryIdSet(mulCategoryIdSet);
		return stockAgeReportBplatParam;
	}

	/**
	 * 给定日期，往前推算天数
	 * @param date
	 * @param day
	 * @return date
	 */
	private Date getTargetDateBySubDay(Date date, int day) {
		// Subtracts whole 24-hour days in milliseconds from the epoch time, without any calendar
		// adjustment; 2 days removes 172,800,000 ms.
		long time = date.getTime();
		long longday = 24 * 3600 * 1000L;
		long longStartDay = time - longday * day;
		return new Date(longStartDay);
	}

	/**
	 * 把不记入单据 传值
	 * @param queryParam
	 */
	private void addNoStatisticalBillParams(ReportQueryParam queryParam) {
		// Each entry1 row becomes billtype, then :biztype and :scheme when set, using their ids;
		// rows are joined by commas, so ids 11 and 22 give "11:22". A row without a bill type adds
		// an empty segment.
		DynamicObjectCollection entry2Entity = this.getModel().getEntryEntity(ENTRYONE);
		if(entry2Entity != null && !entry2Entity.isEmpty()){
			int size = entry2Entity.size();
			StringBuilder sb = new StringBuilder();
			for(int i = 0;i < size;i++){
				DynamicObject billtypeentry = (DynamicObject)((DynamicObject)entry2Entity.get(i)).get(BILLTYPEENTRY);
				DynamicObject biztypeentry = (DynamicObject)((DynamicObject)entry2Entity.get(i)).get(BIZTYPEENTRY);
				DynamicObject invschemeentry = (DynamicObject)((DynamicObject)entry2Entity.get(i)).get(INVSCHEMEENTRY);
				StringBuilder billInvScheme = new StringBuilder();
				if(billtypeentry != null) {
					Long billtypeId = (Long)billtypeentry.getPkValue();
					billInvScheme.append(billtypeId);

					if(biztypeentry != null) {
						Long biztypeentryId = (Long)biztypeentry.getPkValue();
						billInvScheme.append(":");
						billInvScheme.append(biztypeentryId);
					}

					if(invschemeentry != null) {
						Long invschemeId = (Long)invschemeentry.getPkValue();
						billInvScheme.append(":");
						billInvScheme.append(invschemeId);
					}
				}
				sb.append(billInvScheme);
				sb.append(",");
			}

			//拼接字符串去除末尾的逗号
			String string = sb.toString();
			if(string.isEmpty()){
				return;
			}
			// The last comma is cut off before the string is stored as the nostatistical filter
			// item that the report parameter reads back.
			queryParam.getFilter().addFilterItem("nostatistical", string.substring(0, string.lastIndexOf(',')));
		}
	}

	private void setSbIntervalDays(ReportQueryParam queryParam) {
		DynamicObjectCollection entry2Entity = this.getModel().getEntryEntity("entry2");
		if (entry2Entity != null && !entry2Entity.isEmpty()) {
			int size = entry2Entity.size();
			int invagegroup = ((DynamicObject)entry2Entity.get(0)).getInt(INTERVALDAYS);
			// A row 0 width of zero leaves the intervaldays item unset; otherwise all widths are
			// joined, so the defaults after one edit may give "31,30,0".
			if (invagegroup != 0) {
				StringBuffer sbIntervaldays = new StringBuffer();
				for (int i = 0; i < size; i++) {
					String intervalStr = ((DynamicObject)entry2Entity.get(i)).getInt(INTERVALDAYS) + ",";
					sbIntervaldays.append(intervalStr);
				}
				sbIntervaldays = sbIntervaldays.delete(sbIntervaldays.lastIndexOf(","), sbIntervaldays.length());
				queryParam.getFilter().addFilterItem("intervaldays", sbIntervaldays.toString());
			}
		}
	}

	/**
	 * 将过滤方案中的分录信息回显在界面上
	 * @param scheme
	 */
	@Override
	public void loadOtherEntryFilter(DynamicObject scheme) {
		super.loadOtherEntryFilter(scheme);
		IDataModel dataModel =  this.getModel();
		DynamicObjectCollection entryOne = scheme.getDynamicObjectCollection(ENTRYONE);
		DynamicObjectCollection entryTwo = scheme.getDynamicObjectCollection(ENTRYTWO);
		// Restoring needs rows in both grids; if either saved grid is empty the current grids are
		// kept as they are.
		if (entryOne == null || entryOne.size() == 0
			|| entryTwo == null || entryTwo.size() == 0) {
			return;
		}

		//清空分录
		dataModel.deleteEntryData(ENTRYONE);
		dataModel.deleteEntryData(ENTRYTWO);
		//批量新增分录
		dataModel.batchCreateNewEntryRow(ENTRYONE,entryOne.size());
		dataModel.batchCreateNewEntryRow(ENTRYTWO,entryTwo.size());

		//设置不记入单据
		setF7Filter(dataModel, entryOne, BILLTYPEENTRY);
		setF7Filter(dataModel, entryOne, BIZTYPEENTRY);
		setF7Filter(dataModel, entryOne, INVSCHEMEENTRY);

		//设置账龄分组
		setBasicFilter(dataModel, entryTwo, INVAGEGROUP);
		setBasicFilter(dataModel, entryTwo, INTERVALDAYS);

	}

	@Override
	public void setOtherEntryFilter(FilterInfo filterInfo) {
		super.setOtherEntryFilter(filterInfo);
		IDataModel dataModel =  this.getModel();
		// After the base class stores the filter, each entry1 and entry2 value is written back
		// into the model at its own row index.
		DynamicObjectCollection entryOne = dataModel.getEntryEntity(ENTRYONE);
		DynamicObjectCollection entryTwo = dataModel.getEntryEntity(ENTRYTWO);

		//设置不记入单据
		setF7Filter(dataModel, entryOne, BILLTYPEENTRY);
		setF7Filter(dataModel, entryOne, BIZTYPEENTRY);
		setF7Filter(dataModel, entryOne, INVSCHEMEENTRY);
		//设置账龄分组
		setBasicFilter(dataModel, entryTwo, INVAGEGROUP);
		setBasicFilter(dataModel, entryTwo, INTERVALDAYS);

	}

	/**
	 * 回填分录中的基础资料字段
	 * @param dataModel
	 * @param entryEntity
	 * @param entryField
	 */
	private void setF7Filter(IDataModel dataModel, DynamicObjectCollection entryEntity, String entryField) {
		for(int i = 0; i < entryEntity.size();i++){
			DynamicObject entryObj = (DynamicObject) entryEntity.get(i);
			// Base-data cells are set by id so the model loads the referenced record; rows whose
			// cell is empty are left untouched.
			DynamicObject billTypeObj = entryObj.getDynamicObject(entryField);
			if (billTypeObj != null) {
				Long billType = billTypeObj.getLong("id");
				dataModel.setValue(entryField,billType,i);
			}

		}
	}

	private void setBasicFilter(IDataModel dataModel, DynamicObjectCollection entryEntity, String entryField) {
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entryObj = (DynamicObject)entryEntity.get(i);
			Object entryFieldObj = entryObj.get(entryField);
			// Plain values such as labels and widths are copied as they are; null cells are
			// skipped.
			if(entryFieldObj != null) {
				dataModel.setValue(entryField, entryFieldObj,i);
			}
		}
	}


	private Set<Long> getEmptyEntryRangeIds(Set<Long> costAccountIdSet) {
		// Looks at enabled calc ranges with status C for the given cost accounts, loaded through
		// the cache, and returns the ids of those whose entry collection is empty.
		QFilter filter = new QFilter("costaccount", "in", costAccountIdSet);
		filter.and(new QFilter("enable", "=", "1"));
		filter.and("status", "=", "C");

		Set<Long> emptyEntryRangeIds = new HashSet<>(16);
		Map<Object, DynamicObject> calRangeMap = BusinessDataServiceHelper.loadFromCache("cal_bd_calrange", filter.toArray());
		for (DynamicObject rangDyc : calRangeMap.values()) {
			DynamicObjectCollection entryDycs = rangDyc.getDynamicObjectCollection("entry");
			if(entryDycs.isEmpty()) {
				emptyEntryRangeIds.add(rangDyc.getLong("id"));
			}
		}
		return emptyEntryRangeIds;
	}
}
