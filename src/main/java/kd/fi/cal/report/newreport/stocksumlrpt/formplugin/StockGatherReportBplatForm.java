/*
 * Drives the filter panel of a stock summary report. Its main jobs are to restrict each base-data
 * picker by what is already chosen in other filter fields, to clear or refill dependent fields
 * when one changes, and to normalise the grouping column list (showkeycols) and the summary column
 * list (sumkeycols). Before a query runs, verifyQuery checks the filters and packs every filter
 * value into a StockGatherSumReportParam, stored in the query's custom parameters. A click on a
 * material hyperlink opens the stock detail report, filtered to the clicked row. A toolbar item
 * prints the report to PDF. The handlers share state only through the form's data model, and
 * several of them set model values that other handlers read later.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.formplugin;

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
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.report.AbstractReportModel;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.PrintHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.base.CalAuxptyFilterHelper;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * The plugin listens to its own F7 events: addF7Listener registers this instance as the
 * BeforeF7SelectListener on every picker field named in registerListener, so beforeF7Select below
 * receives all of them.
 */
public class StockGatherReportBplatForm extends AbstractReportFormPlugin implements BeforeF7SelectListener {

	private static final Log logger = LogFactory.getLog(StockGatherReportBplatForm.class);
	/**
	 * Read once when the plugin instance is created and later copied unchanged into the report
	 * parameter by buildStockGatherSumReportParam.
	 */
	protected boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
	/**
	 * Report columns whose column-header filter is switched on in setSortAndFilter; any column not
	 * listed keeps the default the base class gives it.
	 */
	private static final List<String> HEAD_FIELD_LIST = Arrays.asList("material_ref_number", "material","material_ref_modelnum","costelementnum", "costelement", "costsubelementnum", "costsubelement");

	/**
	 * Dispatches on the picker's property name and narrows the list the picker will show, before
	 * it opens. Most branches replace the list filter, while the material group branch adds to the
	 * existing filters instead. A property not matched here opens with no extra restriction. Both
	 * material range ends share one helper, which reads organisations from "mulcalorg".
	 */
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		if ("mulcalorg".equals(key)) {
			beforeF7Select4Calorg(e);
		} else if ("mulcostaccount".equals(key)) {
			beforeF7Select4CostAccount(e);
		} else if ("mulcalrange".equals(key)) {
			beforeF7Select4MulCalrange(e);
		} else if ("mulstorageorg".equals(key)) {
			beforeF7Select4Storageorg(e);
		} else if ("mulwarehouse".equals(key)) {
			beforeF7Select4Warehouse(e, this.getModel());
		} else if ("mullocation".equals(key)) {
			beforeF7Select4Location(e);
		} else if ("mulmaterial".equals(key) || "materialto".equals(key)) {
			ReportUtil.beforeF7Select4NewMulmaterial(this.getModel(),e, "mulcalorg");
		} else if ("mulowner".equals(key)) {
			beforeF7Select4Mulcalorgowner(e);
		} else if ("materialgroupstandard".equals(key)) {
			beforeMaterialgroupstandard(e);
		} else if ("mulmaterialgroup".equals(key)) {
			beforeF7SelectMaterialGroup(e);
		} else if ("startperiod".equals(key) || "endperiod".equals(key)) {
			beforeF7Select4Period(e);
		} else if ("multracknum".equals(key)) {
			ReportUtil.beforeF7Select4MulTrackNum(e, this.getModel());
		} else if("mulnosumbiztype".equals(key)){
			beforeF7SelectMulnosumbiztype(e);
		} else if ("auxproperty".equals(key)) {
			// The cast assumes that the auxiliary property picker opens as a list form; the helper
			// then adjusts that list's parameters.
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			CalAuxptyFilterHelper.beforeAuxProperty(showParameter);
		} else if ("auxdetailbd".equals(key)) {
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			CalAuxptyFilterHelper.beforeAuxpropertydetail(showParameter, this.getView());
		} else if ("mulsubelementfilter".equals(key)) {
			// Only cost sub-elements whose syncflag column equals "1" can be picked.
			QFilter q = new QFilter("syncflag", "=", "1");
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(q);
		}
	}

	/**
	 * The allowed business types depend on the "mulnojoinsumrange" string. BplatReportUtil turns
	 * that string into a set of bill form numbers. Enabled bd_biztype records whose bill entity
	 * uses one of those forms are queried, and the picker is limited to exactly their ids.
	 * propertyChanged clears this field whenever the range changes, so a kept selection always
	 * matches the current range.
	 */
	private void beforeF7SelectMulnosumbiztype(BeforeF7SelectEvent e) {
		String mulnojoinsumrangeStr = (String) this.getModel().getValue("mulnojoinsumrange");
		Set<String> mulnosumbiztypeSet = new HashSet<>(16);
		BplatReportUtil.setMulNoSumBiztypeSet(mulnojoinsumrangeStr, mulnosumbiztypeSet);
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		QFilter qFilter = new QFilter("billentity.billform", "in", mulnosumbiztypeSet);
		qFilter.and("enable", "=", true);
		DynamicObjectCollection bizTypes = QueryServiceHelper.query("bd_biztype", "id", qFilter.toArray());
		List<Object> idList = new ArrayList<>(bizTypes.size());
		for(DynamicObject bizType:bizTypes){
			idList.add(bizType.get("id"));
		}
		QFilter idf = new QFilter("id", "in", idList);
		// setQFilters replaces the picker's filter list, so only this id restriction applies.
		showParameter.getListFilterParameter().setQFilters(Arrays.asList(idf.toArray()));
	}

	/**
	 * At least one cost account is required, or a business exception aborts the picker. For each
	 * account the current period is looked up, and its id is mapped back to that account. The
	 * smallest period id found selects one account, and PeriodHelper builds that account's period
	 * filter. If no account has a current period, or the helper returns null, an exception is
	 * thrown as well.
	 */
	private void beforeF7Select4Period(BeforeF7SelectEvent e) {
		DynamicObjectCollection costaccountList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
		Set<Long> periodIdSet = new HashSet<Long>();
		Map<Long, DynamicObject> periodCostAccountMap=new HashMap<Long, DynamicObject>(16);
		if (costaccountList == null || costaccountList.size() == 0) {
			String errorMsg = ResManager.loadKDString("\u8bf7\u9009\u62e9\u6210\u672c\u8d26\u7c3f\u3002", "StockGatherReportBplatForm_3", "fi-cal-report");
			throw new KDBizException(errorMsg);
		}

		for (DynamicObject costaccount : costaccountList) {
			DynamicObject startPeriod = PeriodHelper.getCurrentPeriod(costaccount.getDynamicObject("fbasedataid").getLong("id"));
			if (startPeriod != null) {
				periodIdSet.add(startPeriod.getLong("id"));
				// When two accounts share the same current period id, the later account in the
				// list overwrites the earlier one in the map.
				periodCostAccountMap.put(startPeriod.getLong("id"), costaccount.getDynamicObject("fbasedataid"));
			}
		}

		if (periodIdSet.size() == 0) {
			String errorMsg = ResManager.loadKDString("\u6210\u672c\u8d26\u7c3f\u672a\u542f\u7528\u6838\u7b97\u671f\u95f4\u3002", "StockGatherRptFormPlugin_11", "fi-cal-report");
			throw new KDBizException(errorMsg);
		}

		// Example: current period ids 1001 and 1005 give 1001, so the period filter is built from
		// the account mapped to 1001.
		Long periodId = Collections.min(periodIdSet);
		QFilter q = PeriodHelper.getCostAccountNextPeriodQf(periodCostAccountMap.get(periodId));
		if(q==null){
			String errorMsg = ResManager.loadKDString("\u6210\u672c\u8d26\u7c3f\u672a\u542f\u7528\u6838\u7b97\u671f\u95f4\u3002", "StockGatherRptFormPlugin_11", "fi-cal-report");
			throw new KDBizException(errorMsg);
		}
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		showParameter.getListFilterParameter().setFilter(q);
	}

	/**
	 * Material groups are limited to status "C" and to the groups that the master-data service
	 * returns for the chosen accounting organisations under the chosen group standard. The
	 * organisation ids also go to the picker as custom parameters. With no organisation chosen,
	 * "isShowAllNoOrg" is sent instead of "useOrgs".
	 */
	private void beforeF7SelectMaterialGroup(BeforeF7SelectEvent e) {
		QFilter qFilter = new QFilter("status", "=", "C");
		DynamicObject materialgroupstandard = (DynamicObject) this.getModel().getValue("materialgroupstandard");
		// Fallback standard id, used when "materialgroupstandard" is empty; changedShowKeyCols
		// writes the same value into that field.
		long matgroupstandardId = 730148448254487552L;
		if (materialgroupstandard != null) {
			matgroupstandardId = materialgroupstandard.getLong("id");
		}
		DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
		List<Long> orgIds =  new ArrayList<>(1);
		for (DynamicObject calOrg : calOrgList) {
			orgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
		}

		QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[] { "bd_material", orgIds,matgroupstandardId,false});
		ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
		Map<String, Object> params = new HashMap<String, Object>(1);
		if(orgIds.isEmpty()){
			params.put("isShowAllNoOrg", "true");
			formShowParameter.setCustomParams(params);
		}else{
			params.put("useOrgs", orgIds);
			formShowParameter.setCustomParams(params);
		}
		// The combined filter is appended to the picker's existing QFilters rather than replacing
		// them, so filters already set on the list stay in effect.
		formShowParameter.getListFilterParameter().getQFilters().add(qFilter.and(serviceResponse));
	}

	/**
	 * With no accounting organisation chosen the picker is left unrestricted. Otherwise the ids
	 * returned by getGroupStandard for each organisation are merged into one set, which limits the
	 * picker. Duplicates across organisations collapse because a HashSet is used.
	 */
	private void beforeMaterialgroupstandard(BeforeF7SelectEvent e) {
		DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
		if (calOrgList == null || calOrgList.size() == 0) {
			return;
		}

		Set<Long> materialIdSet = new HashSet<Long>();
		for (DynamicObject calOrg : calOrgList) {
			Set<Long> ids = (Set) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandard", new Object[] { "bd_material", calOrg.getDynamicObject("fbasedataid").getPkValue(), true });
			materialIdSet.addAll(ids);
		}

		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", materialIdSet));
	}

	/**
	 * The owner picker is limited to the owners configured in the accounting system of every
	 * selected cost account, merged into one set. An exception is thrown when no cost account is
	 * selected, or when none of them yields any owner. Accounts returning null or an empty array
	 * are skipped.
	 */
	private void beforeF7Select4Mulcalorgowner(BeforeF7SelectEvent e) {
		DynamicObjectCollection costaccountList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
		if (costaccountList == null || costaccountList.size() == 0) {
			throw new KDBizException(ResManager.loadKDString("\u8bf7\u586b\u5199\u6210\u672c\u8d26\u7c3f\u3002", "ReportUtil_0", "fi-cal-common"));
		}

		Set<Long> ownerIdSet = new HashSet<Long>();
		for (DynamicObject costaccount : costaccountList) {
			Long[] ownerIsArray = AccountingSysHelper.getOwners(costaccount.getDynamicObject("fbasedataid").getLong("id"));
			if (ownerIsArray == null || ownerIsArray.length <= 0) {
				continue;
			}

			for (Long id : ownerIsArray) {
				ownerIdSet.add(id);
			}
		}

		if (ownerIdSet.size() == 0) {
			throw new KDBizException(ResManager.loadKDString("\u6210\u672c\u8d26\u7c3f\u7684\u6838\u7b97\u4f53\u7cfb\u4e2d\u672a\u8bbe\u7f6e\u8bb0\u8d26\u8303\u56f4\u3002", "ReportUtil_1", "fi-cal-common"));
		}

		QFilter q = new QFilter("id", "in", ownerIdSet);
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		showParameter.getListFilterParameter().setFilter(q);
	}

	/**
	 * Warehouses are gathered per accounting organisation from ReportF7Helper, which also receives
	 * the chosen storage organisations. The union of all ids becomes the filter. When no warehouse
	 * id is found, the starting filter "id = -1" is kept. If warehouse groups are chosen, a
	 * condition on "group" is added for the groups and their sub-groups.
	 */
	private void beforeF7Select4Warehouse(BeforeF7SelectEvent e, IDataModel model) {
		DynamicObjectCollection storageOrgs = (DynamicObjectCollection) model.getValue("mulstorageorg");
		DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");

		QFilter q = new QFilter("id", "=", -1L);
		Set<Object> warehouseIdSet = new HashSet<Object>();
		for (DynamicObject calOrg : calOrgList) {
			Set<Object> set = ReportF7Helper.beforeF7Warehouse(storageOrgs, calOrg.getDynamicObject("fbasedataid"));
			warehouseIdSet.addAll(set);
		}

		if (warehouseIdSet.size() > 0) {
			q = new QFilter("id", "in", warehouseIdSet);
		}

		DynamicObjectCollection mulwarehsgroup = (DynamicObjectCollection) model.getValue("mulwarehsgroup");
		if(CommonUtils.isNull4List(mulwarehsgroup)){
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(q);
		}else{
			// include the selected warehouse groups and all their subgroups
			Set<Long> warehsgroupIds = new HashSet<Long>(16);
			for(DynamicObject warehsgroup:mulwarehsgroup){
				// A "1!=1" seed lets or() add the prefix match on its own. Example: a group with
				// longnumber "01.02" yields "01.02%", which matches "01.02" and also "01.02.05".
				QFilter warehsGroupF = QFilter.of("1!=1");
				DynamicObject warehsgroupDyn = warehsgroup.getDynamicObject("fbasedataid");
				warehsgroupIds.add(warehsgroupDyn.getLong("id"));
				warehsGroupF.or("longnumber", "like", warehsgroupDyn.getString("longnumber")+"%");
				DynamicObjectCollection warehsGroupColl = QueryServiceHelper.query("bd_warehousegroup", "id", new QFilter[]{warehsGroupF});
				for(DynamicObject warehsGroup:warehsGroupColl){
					warehsgroupIds.add(warehsGroup.getLong("id"));
				}
			}
			if(!warehsgroupIds.isEmpty()){
				q.and("group","in",warehsgroupIds);
			}
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(q);
		}
	}

	/**
	 * Locations are limited to every location that SCMHelper returns for the chosen warehouses.
	 * With no warehouse chosen, the filter "id = -1" stays in place.
	 */
	private void beforeF7Select4Location(BeforeF7SelectEvent e) {
		DynamicObjectCollection warehouses = (DynamicObjectCollection) this.getModel().getValue("mulwarehouse");
		QFilter q = new QFilter("id", "=", -1L);
		if (warehouses != null && warehouses.size() > 0) {
			Set<Long> set = new HashSet<Long>(16);
			for (DynamicObject info : warehouses) {
				set.add(info.getDynamicObject("fbasedataid").getLong("id"));
			}
			q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
		}
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		showParameter.getListFilterParameter().setFilter(q);
	}

	/**
	 * Storage organisations are limited to those that OrgHelper links to each chosen accounting
	 * organisation, merged over all organisations. With none chosen, the filter "id = -1" remains.
	 */
	private void beforeF7Select4Storageorg(BeforeF7SelectEvent e) {
		DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
		QFilter q = new QFilter("id", "=", -1L);
		if (calOrgList != null && calOrgList.size() > 0) {
			Set<Long> storageOrgSet = new HashSet<Long>();
			for (DynamicObject calOrg : calOrgList) {
				Long calOrgId = calOrg.getDynamicObject("fbasedataid").getLong("id");
				List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrgId);
				storageOrgSet.addAll(list);
			}

			q = new QFilter("id", "in", storageOrgSet);
		}

		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		showParameter.getListFilterParameter().setFilter(q);
	}

	/**
	 * Accounting ranges are limited to records whose "costaccount" is one of the chosen cost
	 * accounts, or to "id = -1" when none is chosen.
	 */
	private void beforeF7Select4MulCalrange(BeforeF7SelectEvent e) {
		DynamicObjectCollection costaccounts = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
		QFilter q = new QFilter("id", "=", -1L);
		if (costaccounts != null && costaccounts.size() > 0) {
			Set<Long> costaccountIdSet = new HashSet<Long>();
			for (DynamicObject costaccount : costaccounts) {
				costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
			}

			q = new QFilter("costaccount", "in", costaccountIdSet);
		}

		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		showParameter.getListFilterParameter().setFilter(q);
	}

	/**
	 * Cost accounts are limited to those whose "calorg" is among the chosen accounting
	 * organisations, or to "id = -1" when none is chosen.
	 */
	private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
		DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
		QFilter q = new QFilter("id", "=", -1L);
		if (calOrgList != null && calOrgList.size() > 0) {
			Set<Long> calOrgIds = new HashSet<Long>();
			for (DynamicObject calOrg : calOrgList) {
				calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
			}
			q = new QFilter("calorg", "in", calOrgIds);
		}

		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		showParameter.getListFilterParameter().setFilter(q);
	}

	/**
	 * Organisations are limited to those on which the current user holds the given permission item
	 * for this report form. A null list from PermissionHelper leaves the picker unfiltered.
	 */
	private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
		Long userId = UserServiceHelper.getCurrentUserId();
		List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_stock_gather_newrpt", "47150e89000000ac");
		if (list == null)
			return;

		QFilter q = new QFilter("id", "in", list);
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		showParameter.getListFilterParameter().setFilter(q);
	}

	/**
	 * Wires the toolbar, every picker field, the auxiliary-property helper and the report grid's
	 * hyperlinks. Any hyperlink whose field name contains "material" opens the detail report. That
	 * includes "material_ref_number", "material_ref_modelnum" and "materialcategory" as well as
	 * "material" itself.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		this.addItemClickListeners("toolbarap");

		this.addF7Listener(this, "mulcalorg", "mulcostaccount", "mulcalrange", "mulstorageorg", "mulwarehouse", "mullocation", "startperiod", "endperiod", "mulmaterial", "mulowner", "materialgroupstandard", "mulmaterialgroup", "materialto", "multracknum","mulnosumbiztype","auxproperty","auxdetailbd","mulsubelementfilter");
		
		CalAuxptyFilterHelper.addAuxdetailbasebdRegister(this);
		
		ReportList report = (ReportList) this.getControl("reportlistap");
		report.addHyperClickListener(new HyperLinkClickListener() {
			public void hyperLinkClick(HyperLinkClickEvent evt) {
				String key = evt.getFieldName();
				if(key != null && key.contains("material")){
					hyperLinkMaterialNameClick(evt);
				}
			}
		});
	}

	/**
	 * Field keys that the form does not contain return null and are skipped. Every key that does
	 * exist must be a BasedataEdit, or the cast fails.
	 */
	public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
		BasedataEdit f7 = null;
		for (int i = 0, len = f7Name.length; i < len; i++) {
			f7 = (BasedataEdit) this.getControl(f7Name[i]);
			if (f7 != null) {
				f7.addBeforeF7SelectListener(form);
			}
		}
	}

	/**
	 * Keeps dependent fields consistent after a field changes. Only the first entry of the change
	 * set is read, so at least one change must be present. Its new value and row index are used
	 * only by the two auxiliary-property branches.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		Object newValue = valueSet[0].getNewValue();
		int rowIndex = valueSet[0].getRowIndex();
		if ("mulcostaccount".equals(key)) {
			costAccountChanged();
		} else if ("mulmaterial".equals(key)) {
			ReportUtil.mulMaterialChanged(this.getModel(), this.getView());
		} else if ("mulcalorg".equals(key)) {
			calOrgChanged();
		} else if ("mulstorageorg".equals(key)) {
			storageOrgChanged();
		} else if ("mulwarehouse".equals(key)) {
			warehouseChanged();
		} else if ("startperiod".equals(key)) {
			startPeriodChanged();
		} else if ("endperiod".equals(key)) {
			endPeriodChanged();
		} else if ("ownertypehead".equals(key)) {
			ReportUtil.ownertypeChanged(this.getModel(), this.getView());
		} else if ("mulwarehsgroup".equals(key)) {
			ReportUtil.warehsgroupChanged(this.getModel());
		} else if ("materialgroupstandard".equals(key)) {
			ReportUtil.materialGroupStdChanged(this.getModel());
		} else if ("mulmaterialgroup".equals(key)) {
			ReportUtil.materialGroupChanged(this.getModel());
		} else if ("showkeycols".equals(key)) {
			// changedShowKeyCols may rewrite showkeycols, and setSumKeyCol builds the summary
			// column options from the result, so the order matters.
			changedShowKeyCols();
			setSumKeyCol();
		} else if ("sumkeycols".equals(key)) {
			changedSumKeyCols(e);
		} else if ("mulnojoinsumrange".equals(key)){
			// The allowed business types come from the range string, so a kept selection could
			// fall outside the new range.
			this.getModel().setValue("mulnosumbiztype", null);
			String mulnojoinsumrangeStr = (String) this.getModel().getValue("mulnojoinsumrange");
			if (StringUtils.isEmpty(mulnojoinsumrangeStr)) {
				this.getView().setEnable(false, "mulnosumbiztype");
			} else {
				this.getView().setEnable(true, "mulnosumbiztype");
			}
			
			// Same rule as in changedShowKeyCols and afterBindData. When the range contains "A" or
			// "B" and mulbeginconoutnoindata is on, grouping is forced back to the three base
			// columns.
			boolean mulbeginconoutnoindata = (Boolean) this.getModel().getValue("mulbeginconoutnoindata");
			if (StringUtils.isNotEmpty(mulnojoinsumrangeStr) && mulbeginconoutnoindata) {
				if (mulnojoinsumrangeStr.contains("A") || mulnojoinsumrangeStr.contains("B")) {
					String colsStr = "calorg,costaccount,material";
					this.getModel().setValue("showkeycols", colsStr);
				}
			}
		}else if ("auxproperty".equals(key)) {
			CalAuxptyFilterHelper.handleAuxpropertyChangeEvent(newValue,rowIndex, this.getView());
		} else if ("auxdetailbasebd".equals(key)) {
			CalAuxptyFilterHelper.handleAuxdetailBdChagneEvent(newValue, rowIndex, this.getView().getModel());
		} else if ("showdetail".equals(key)) {
			boolean showdetail = (Boolean) this.getModel().getValue("showdetail");
			if(showdetail){
				boolean showallzero = (Boolean) this.getModel().getValue("showallzero");
				boolean noshowzeroinout = (Boolean) this.getModel().getValue("noshowzeroinout");
				String amountshowcondition = (String) this.getModel().getValue("amountshowcondition");
				String qtyshowcondition = (String) this.getModel().getValue("qtyshowcondition");
				if (!showallzero && !noshowzeroinout && StringUtils.isEmpty(amountshowcondition)
						&& StringUtils.isEmpty(qtyshowcondition)) {
					this.getView().setEnable(true,"mulsubelementfilter");
				}
			}else{
				this.getView().setEnable(false,"mulsubelementfilter");
				this.getModel().setValue("mulsubelementfilter", null);
			}
		}
		else if("showallzero".equals(key)){
			// Any of the four display conditions can change whether the sub-element filter is
			// allowed, so each one re-runs the same check.
			setMulSubelementFilter();
		}
		else if("noshowzeroinout".equals(key)){
			setMulSubelementFilter();
		}
		else if("amountshowcondition".equals(key)){
			setMulSubelementFilter();
		}
		else if("qtyshowcondition".equals(key)){
			setMulSubelementFilter();
		}
	}

	/**
	 * Acts only while "showdetail" is on. The sub-element filter is enabled only when showallzero
	 * and noshowzeroinout are both off and both show conditions are empty. In every other case it
	 * is disabled and cleared. With detail off, nothing is changed.
	 */
	private void setMulSubelementFilter() {
		boolean showdetail = (Boolean) this.getModel().getValue("showdetail");
		if(showdetail){
			boolean showallzero = (Boolean) this.getModel().getValue("showallzero");
			boolean noshowzeroinout = (Boolean) this.getModel().getValue("noshowzeroinout");
			String amountshowcondition = (String) this.getModel().getValue("amountshowcondition");
			String qtyshowcondition = (String) this.getModel().getValue("qtyshowcondition");
			if (!showallzero && !noshowzeroinout && StringUtils.isEmpty(amountshowcondition)
					&& StringUtils.isEmpty(qtyshowcondition)) {
				this.getView().setEnable(true,"mulsubelementfilter");
			}else{
				this.getView().setEnable(false,"mulsubelementfilter");
				this.getModel().setValue("mulsubelementfilter", null);
			}
		}
	}

	/**
	 * Normalises "showkeycols": empty tokens are dropped and calorg, material and costaccount are
	 * appended when missing. A lone ownertype is removed, storageorgunit is inserted after
	 * warehouse or location, and warehouse after location. The field is written back only when
	 * something was adjusted. Example: ",location," becomes
	 * "location,calorg,material,costaccount,", then
	 * "location,storageorgunit,calorg,material,costaccount,", then
	 * "location,warehouse,storageorgunit,calorg,material,costaccount,".
	 */
	private void changedShowKeyCols() {
		String colsStr = (String) this.getModel().getValue("showkeycols");
		String hasCostMatCal = null;
		if(StringUtils.isEmpty(colsStr)){
			// An empty value becomes the three base columns. Setting hasCostMatCal ensures the
			// default is actually written back to the model.
			colsStr = "calorg,costaccount,material";
			hasCostMatCal = "material";
		}
		boolean hasGroup = false;
		String ownerLessCol = null;
		String[] colsStrs = colsStr.split(",");
		Set<String> colsStrSet = new HashSet<String>(16);
		StringBuilder sb = new StringBuilder();
		for(String col:colsStrs){
			if(StringUtils.isEmpty(col)){
				continue;
			}
			if("group".equals(col)){
				hasGroup = true;
			}
			// colsStrSet keeps only the user's own tokens, so the base columns appended below are
			// not in it when it is passed to BplatReportUtil later.
			colsStrSet.add(col);
			sb.append(col);
			sb.append(",");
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
		
		// owner type is only kept together with owner
		if(colsStrSet.contains("ownertype") && !colsStrSet.contains("owner")){
			// Every occurrence of the text "ownertype" is replaced by a space, so no exact
			// "ownertype" token is left for the pairing checks below.
			colsStr = colsStr.replace("ownertype", " ");
			ownerLessCol = "ownertype";
			colsStrSet.remove("ownertype");
		}
		String storageorgunit = checkCoupleItem(colsStr,"warehouse","storageorgunit");
		if(storageorgunit != null){
			colsStr = storageorgunit;
		}
		String storageorgunitT = checkCoupleItem(colsStr,"location","storageorgunit");
		// The contains check skips this step when storageorgunit was already added by the
		// warehouse pairing above.
		if(storageorgunitT != null && !colsStr.contains("storageorgunit")){
			colsStr = storageorgunitT;
		}
		String warehouse = checkCoupleItem(colsStr,"location","warehouse");
		if(warehouse != null && !colsStr.contains("warehouse")){
			colsStr = warehouse;
		}

		// Writing back only when a rule fired avoids setting the same value again on every call.
		if(storageorgunit != null || storageorgunitT != null || warehouse != null || hasCostMatCal != null||ownerLessCol!=null){
			this.getModel().setValue("showkeycols", colsStr);
		}
		
		// Grouping by material group needs a group standard, so an empty standard is filled with
		// the fallback id used by the material group picker.
		if(hasGroup){
			DynamicObject materialgroupstandard = (DynamicObject) this.getModel().getValue("materialgroupstandard");
			long matgroupstandardId = 730148448254487552L;
			if(null == materialgroupstandard){
				this.getModel().setValue("materialgroupstandard", matgroupstandardId);
			}
		}
		
		// Without a "group" column, or when BplatReportUtil reports its flag for the column set,
		// summary columns and detail can be used and the level field is hidden. Otherwise summary
		// columns and detail are disabled and cleared, and the level field is shown.
		if(!hasGroup || BplatReportUtil.hasMaterialGroupOtherFlag(colsStrSet)){
			this.getView().setEnable(true, "sumkeycols");
			this.getView().setVisible(false, "level");
			this.getView().setEnable(true, "showdetail");
			this.getView().setEnable(true, "mulsubelementfilter");
		}
		else{
			this.getView().setEnable(false, "sumkeycols");
			this.getModel().setValue("sumkeycols", null);
			this.getView().setVisible(true, "level");
			this.getView().setEnable(false, "mulsubelementfilter");
			this.getModel().setValue("mulsubelementfilter", null);
			this.getView().setEnable(false, "showdetail");
			this.getModel().setValue("showdetail", false);
		}

		String mulnojoinsumrangeStr = (String) this.getModel().getValue("mulnojoinsumrange");
		boolean mulbeginconoutnoindata = (Boolean) this.getModel().getValue("mulbeginconoutnoindata");
		if (StringUtils.isNotEmpty(mulnojoinsumrangeStr) && mulbeginconoutnoindata) {
			if (mulnojoinsumrangeStr.contains("A") || mulnojoinsumrangeStr.contains("B")) {
				colsStr = "calorg,costaccount,material";
				this.getModel().setValue("showkeycols", colsStr);
			}
		}
	}

	/**
	 * Returns the column string with addVal inserted right after hasVal, or null when hasVal is
	 * absent or addVal is already present. Matching is by exact token, and a repeated token keeps
	 * its last index. Java's split drops trailing empty tokens, so the result always ends with one
	 * comma. Example: ("warehouse,calorg,", "warehouse", "storageorgunit") gives
	 * "warehouse,storageorgunit,calorg,".
	 */
	private String checkCoupleItem(String str,String hasVal,String addVal) {
		String[] items = str.split(",");
		int hasValIdx = -1;
		int addValIdx = -1;
		for(int i=0;i<items.length;i++){
			if(items[i].equals(hasVal)){
				hasValIdx = i;
			}
			else if(items[i].equals(addVal)){
				addValIdx = i;
			}
		}
		if(hasValIdx > -1 && addValIdx == -1){
			items[hasValIdx] = hasVal + "," + addVal;
			return String.join(",", items)+",";
		}
		return null;
	}

	/**
	 * A new set of accounting organisations clears storage organisations and owners, which depend
	 * on it. The cost accounts that OrgHelper links to those organisations replace the chosen
	 * ones, and the owner type is reset to "bos_org". Clearing every organisation also clears the
	 * cost accounts.
	 */
	private void calOrgChanged() {
		this.getModel().setValue("mulstorageorg", null);
		this.getModel().setValue("mulowner", null);

		DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
		if (calOrgList != null && calOrgList.size() != 0) {
			Set<Long> calOrgIds = new HashSet(16);
			for (DynamicObject calOrg : calOrgList) {
				calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
			}

			Set<Long> costAccountIds = OrgHelper.getCostAccountIdsByCalOrg(calOrgIds);
			if (costAccountIds != null && costAccountIds.size() > 0) {
				this.getModel().setValue("mulcostaccount", costAccountIds.toArray());
			} else {
				this.getModel().setValue("mulcostaccount", null);
			}
			
			this.getModel().setValue("ownertypehead","bos_org");

		} else {
			this.getModel().setValue("mulcostaccount", null);
		}
	}

	/**
	 * Periods are compared as year*100+number, so year 2023 period 12 (202312) sorts before year
	 * 2024 period 1 (202401). An end period earlier than the start pulls the start down to the
	 * end.
	 */
	private void endPeriodChanged() {
		DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
		DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
		if (startPeriod != null && endPeriod != null) {
			int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
			int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
			if (startPeriodNumber > endPeriodNumber) {
				this.getModel().setValue("startperiod", endPeriod.getPkValue());
			}
		}
	}

	/**
	 * Mirror of endPeriodChanged: a start period later than the end pushes the end up to the
	 * start.
	 */
	private void startPeriodChanged() {
		DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
		DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
		if (startPeriod != null && endPeriod != null) {
			int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
			int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
			if (startPeriodNumber > endPeriodNumber) {
				this.getModel().setValue("endperiod", startPeriod.getPkValue());
			}
		}
	}

	private void warehouseChanged() {
		this.getModel().setValue("mullocation", null);
	}

	private void storageOrgChanged() {
		this.getModel().setValue("mulwarehouse", null);
	}

	/**
	 * Owner, accounting range and owner filters depend on the cost accounts, so they are cleared
	 * first. With no account chosen, the currency and both periods are cleared too. Otherwise the
	 * currency comes from the first calculation policy row returned. The start and end periods
	 * become the smallest and largest ids among the accounts' current periods.
	 */
	private void costAccountChanged() {
		DynamicObjectCollection costaccounts = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
		this.getModel().setValue("mulcalrange", null);
		this.getModel().setValue("mulowner", null);
		this.getModel().setValue("mulsupplierownerfrom", null);
		this.getModel().setValue("mulcustomerownerfrom", null);

		if (costaccounts == null || costaccounts.size() == 0) {
			this.getModel().setValue("localcurrency", null);
			this.getModel().setValue("startperiod", null);
			this.getModel().setValue("endperiod", null);
			return;
		}

		Set<Object> calpolicyIdSet = new HashSet<Object>();
		Set<Long> costaccountIdSet = new HashSet<Long>();
		for (DynamicObject costaccount : costaccounts) {
			calpolicyIdSet.add(costaccount.getDynamicObject("fbasedataid").getDynamicObject("calpolicy").getPkValue());
			costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
		}
		
		// When the accounts use policies with different currencies, the first row returned by the
		// query decides which currency is set.
		DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", new QFilter[] { new QFilter("id", "in", calpolicyIdSet) });
		this.getModel().setValue("localcurrency", coll.get(0).get("currency"));
		
		Map<Long, DynamicObject> periods = PeriodHelper.getCurrentPeriods(costaccountIdSet);
		Set<Long> periodIds = new HashSet<>(16);
		for(Long costAccountId:costaccountIdSet){
			DynamicObject period = periods.get(costAccountId);
			if(period!=null)
				periodIds.add(period.getLong("id"));
		}
		if(periodIds.isEmpty()){
			this.getModel().setValue("startperiod", null);
			this.getModel().setValue("endperiod", null);
			return;
		}
		// Example: current period ids 1001, 1003 and 1002 set the start period to 1001 and the end
		// period to 1003.
		Long maxid = Collections.max(periodIds);
		Long minid = Collections.min(periodIds);
		this.getModel().setValue("startperiod", periodIds.size() == 0 ? null : minid);
		this.getModel().setValue("endperiod", periodIds.size() == 0 ? null : maxid);
	}

	/**
	 * Runs before each query. Missing required filters, an empty column list, detail on for an
	 * account that is not calculated by cost element, mixed period types, or an end period before
	 * the start all stop the query. Every case except the empty column list shows a tip. Summary
	 * columns may then be auto-filled. Finally the report parameter is built and stored for the
	 * query side, and the base check decides.
	 */
	public boolean verifyQuery(ReportQueryParam queryParam) {
		DynamicObject dataEntity = getModel().getDataEntity(true);
		DynamicObjectCollection calOrgList = dataEntity.getDynamicObjectCollection("mulcalorg");
		DynamicObjectCollection costaccountList = dataEntity.getDynamicObjectCollection("mulcostaccount");
		DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
		DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");

		if (calOrgList == null || calOrgList.size() == 0 || costaccountList == null || costaccountList.size() == 0 || startPeriod == null || endPeriod == null) {
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u68c0\u67e5\u5fc5\u5f55\u9879", "StockGatherRptFormPlugin_0", "fi-cal-report"));
			return false;
		}

		String colsStr = (String) this.getModel().getValue("showkeycols");
		if(StringUtils.isEmpty(colsStr)){
			// Returns false without a tip. showkeycols is normally filled by changedShowKeyCols,
			// so an empty value is not expected here.
			return false;
		}
		
		Set<Long> costaccountIdSet = new HashSet<Long>();
		for (DynamicObject costaccount : costaccountList) {
			costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
		}

		Set<Object> calpolicyPeriodtype = new HashSet<Object>();
		
		// One row is read per selected cost account, carrying its policy's period type, currency,
		// amount precision and cost-element flag.
		DynamicObjectCollection costAccountInfoS = QueryServiceHelper.query("cal_bd_costaccount",
				"calpolicy.periodtype,calpolicy.currency,calpolicy.currency.amtprecision,calpolicy.calbycostelement",
				new QFilter[] { new QFilter("id", "in", costaccountIdSet) });
		
		Long defaultCurrency = 0L;
		// Keyed by amount precision, so when two currencies share a precision the later row's
		// currency wins.
		Map<Integer,Long> currencyAmtprecisionMap = new HashMap(16);
		Set<Integer> amtprecisionSet = new HashSet(16);
		Set<Boolean> uncalbycostelementSet = new HashSet(16);
		
		for (DynamicObject calpolicy : costAccountInfoS) {
			calpolicyPeriodtype.add(calpolicy.get("calpolicy.periodtype"));
			
			Long currencyId = calpolicy.getLong("calpolicy.currency");
			int amtprecision = calpolicy.getInt("calpolicy.currency.amtprecision");
			amtprecisionSet.add(amtprecision);
			currencyAmtprecisionMap.put(amtprecision, currencyId);
			
			boolean calbycostelement = calpolicy.getBoolean("calpolicy.calbycostelement");
			// The set only ever receives false, so it is non-empty exactly when at least one
			// account is not calculated by cost element.
			if(!calbycostelement){
				uncalbycostelementSet.add(calbycostelement);
			}
		}
		
		boolean showdetail = (Boolean) dataEntity.getBoolean("showdetail");
		if(showdetail && !uncalbycostelementSet.isEmpty()){
			this.getView().showTipNotification(ResManager.loadKDString("\u5b58\u5728\u975e\u5206\u9879\u7684\u8d26\u7c3f\uff0c\u4e0d\u5141\u8bb8\u5f00\u542f\u6309\u5206\u9879\u7ed3\u8f6c\u660e\u7ec6\u67e5\u770b", "StockGatherRptFormPlugin_12", "fi-cal-report"));
			return false;
		}
		
		// use the currency with the highest amount precision as default
		if (!amtprecisionSet.isEmpty()) {
			// Example: precision 2 maps to currency 11 and precision 4 to currency 22, so the
			// maximum, 4, makes 22 the default.
			defaultCurrency = 	currencyAmtprecisionMap.get(Collections.max(amtprecisionSet));
		}
		
		// All accounts must share one period type, because buildStockGatherSumReportParam queries
		// periods using the first row's type only.
		if (calpolicyPeriodtype.size() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("\u6240\u9009\u7684\u671f\u95f4\u7c7b\u578b\u4e0d\u4e00\u81f4\uff0c\u4e0d\u80fd\u540c\u65f6\u9009\u62e9\u3002", "StockGatherRptFormPlugin_9", "fi-cal-report"));
			return false;
		}

		int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
		int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
		if (endPeriodNumber < startPeriodNumber) {
			this.getView().showTipNotification(ResManager.loadKDString("\u7ed3\u675f\u671f\u95f4\u5fc5\u987b\u5927\u4e8e\u7b49\u4e8e\u5f00\u59cb\u671f\u95f4\u3002", "StockGatherRptFormPlugin_1", "fi-cal-report"));
			return false;
		}
		
		boolean showtotalflag = dataEntity.getBoolean("calshowtotal");
		boolean onlyshowsumrow =  dataEntity.getBoolean("onlyshowsumrow");
		boolean topsumrow =  dataEntity.getBoolean("topsumrow");
		// When any total option is on and "sumkeycols" has no non-empty token, a summary column is
		// chosen automatically, unless hasMaterialGroupOtherFlag applies. Exactly three show
		// columns, as in the base default, give ",material,". Otherwise the first column other
		// than material, calorg, costaccount and ownertype is used. Example:
		// "warehouse,storageorgunit,calorg,material,costaccount," gives ",warehouse,".
		if(showtotalflag || onlyshowsumrow || topsumrow){
			boolean hasSumCols = false;
			String sumColsStr = (String) this.getModel().getValue("sumkeycols");
			if(!StringUtils.isEmpty(sumColsStr)){
				String[] sumColsStrs = sumColsStr.split(",");
				for(String sumCol:sumColsStrs){
					if(!StringUtils.isEmpty(sumCol)){
						hasSumCols = true;
						break;
					}
				}
			}
			if(!hasSumCols && !hasMaterialGroupOtherFlag()){
				String showColsStr = (String) this.getModel().getValue("showkeycols");
				List<String> sumColList = new ArrayList<>(16);
				if(!StringUtils.isEmpty(showColsStr)){
					String[] showColsStrs = showColsStr.split(",");
					for(String showCol:showColsStrs){
						if(!StringUtils.isEmpty(showCol)){
							sumColList.add(showCol);
						}
					}
				}
				if(!sumColList.isEmpty()){
					FilterInfo filter = queryParam.getFilter();
					if(sumColList.size() == 3){
						this.getModel().setValue("sumkeycols", ",material,");
						// The query filter item is updated as well as the model, so the query now
						// running already uses the chosen summary column.
						filter.getFilterItem("sumkeycols").setValue(",material,");
					}
					else{
						for(String sumCol:sumColList){
							if(!"material".equals(sumCol) && !"calorg".equals(sumCol)
									&& !"costaccount".equals(sumCol) && !"ownertype".equals(sumCol)){
								this.getModel().setValue("sumkeycols", "," + sumCol + ",");
								filter.getFilterItem("sumkeycols").setValue("," + sumCol + ",");
								break;
							}
						}
					}
				}
			}
		}
		
		// The parameter is stored in the custom parameters under the class's fully qualified name.
		// The balance head filters are derived from the grid's head filters, and the default
		// currency comes from the precision step above.
		StockGatherSumReportParam stockGatherSumReportParam = buildStockGatherSumReportParam(dataEntity, costAccountInfoS,
				queryParam);
		List<QFilter> headFilters = queryParam.getFilter().getHeadFilters();
		List<QFilter> balanceHeadFilters = BplatReportUtil.getBalanceHeadFilters(headFilters);
		stockGatherSumReportParam.setBalanceHeadFilters(balanceHeadFilters);
		stockGatherSumReportParam.setDefaultCurrency(defaultCurrency);
		getQueryParam().getCustomParam().put(StockGatherSumReportParam.class.getName(), stockGatherSumReportParam);
		return super.verifyQuery(queryParam);
	}

	/**
	 * Copies the filter panel into a new report parameter: cost accounts and their start periods,
	 * the chosen periods and their dates, display flags, currency, owners, organisation and
	 * warehouse filters, material and group filters, the show columns with their metadata
	 * properties, business-type exclusions, auxiliary properties and sub-elements. It reads the
	 * current model and the cost account rows already queried by verifyQuery.
	 */
	private StockGatherSumReportParam buildStockGatherSumReportParam(DynamicObject dataEntity, DynamicObjectCollection costAccountInfoS, ReportQueryParam queryParam) {
		StockGatherSumReportParam stockGatherSumReportParam = new StockGatherSumReportParam();

		Set<Long> costaccountIdSet = new HashSet<Long>();
		DynamicObjectCollection costaccounts = dataEntity.getDynamicObjectCollection("mulcostaccount");
		for (DynamicObject costaccount : costaccounts) {
			costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
		}
		Map<Long, DynamicObject> costAccountStartPeriodMap = PeriodHelper.getStartPeriods(costaccountIdSet);
		stockGatherSumReportParam.setCostAccountStartPeriodMap(costAccountStartPeriodMap);
		stockGatherSumReportParam.setCostaccountIdSet(costaccountIdSet);

		DynamicObject startperiod = dataEntity.getDynamicObject("startperiod");
		stockGatherSumReportParam.setStartPeriod(startperiod);

		DynamicObject endperiod = dataEntity.getDynamicObject("endperiod");
		stockGatherSumReportParam.setEndPeriod(endperiod);

		Date filter_endDate = endperiod.getDate("enddate");
		stockGatherSumReportParam.setFilter_endDate(filter_endDate);

		Date filter_startDate = startperiod.getDate("begindate");
		stockGatherSumReportParam.setFilter_startDate(filter_startDate);

		Date filter_endStartDate = endperiod.getDate("begindate");
		stockGatherSumReportParam.setFilter_endStartDate(filter_endStartDate);
		
		boolean isNewGoupModel = AcctGroupModelHelper.isNewGroupModel();
		stockGatherSumReportParam.setNewGoupModel(isNewGoupModel);

		// Periods are selected by the first account's period type, without adjusting periods, with
		// ids from the start period's id to the end period's id inclusive, and sorted by year then
		// number. Each is encoded as year*100+number, so year 2024 period 3 gives 202403. At least
		// one period must match, because Collections.min throws on an empty list.
		QFilter q = new QFilter("periodtype", "=", ((DynamicObject) costAccountInfoS.get(0)).get("calpolicy.periodtype"));
		q.and(new QFilter("isadjustperiod", "=", false));
		q.and("id", ">=", startperiod.getLong("id"));
		q.and("id", "<=", endperiod.getLong("id"));
		List<Integer> periodNumberList=new ArrayList<Integer>(16);
		DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber", new QFilter[] { q }, "periodyear asc,periodnumber asc");
		for(DynamicObject info:coll){
			int periodNumber = info.getInt("periodyear") * 100 + info.getInt("periodnumber");
			periodNumberList.add(periodNumber);
		}
		
		Integer startPeriodNumber = Collections.min(periodNumberList);
		stockGatherSumReportParam.setStartPeriodNumber(startPeriodNumber);
		Integer endPeriodNumber = Collections.max(periodNumberList);
		stockGatherSumReportParam.setEndPeriodNumber(endPeriodNumber);
		stockGatherSumReportParam.setPeriodNumberList(periodNumberList);

		boolean isGroupByPeriod = dataEntity.getBoolean("groupbyperiod");
		stockGatherSumReportParam.setGroupByPeriod(isGroupByPeriod);
		
		boolean noShowZeroInOut = dataEntity.getBoolean("noshowzeroinout");
		stockGatherSumReportParam.setNoShowZeroInOut(noShowZeroInOut);

		boolean showAllZero = dataEntity.getBoolean("showallzero");
		stockGatherSumReportParam.setShowAllZero(showAllZero);
		
		boolean onlyshowsumrow =  dataEntity.getBoolean("onlyshowsumrow");
		stockGatherSumReportParam.setOnlyShowSumRow(onlyshowsumrow);

		boolean topsumrow =  dataEntity.getBoolean("topsumrow");
		stockGatherSumReportParam.setTopSumRow(topsumrow);
		
		// A local currency must be set, since its id is read directly; costAccountChanged fills it
		// from the policy.
		Long currencyId = dataEntity.getDynamicObject("localcurrency").getLong("id");
		stockGatherSumReportParam.setCurrencyId(currencyId);

		// The owner filter source follows the owner type. Organisations, suppliers and customers
		// each use their own field, and any other or empty type leaves the owner filter null.
		DynamicObjectCollection filter_ownerFrom = null;
		String filter_ownertype = dataEntity.getString("ownertypehead");
		stockGatherSumReportParam.setOwnertype(filter_ownertype);
		if (StringUtils.isNotEmpty(filter_ownertype)) {
			if ("bos_org".equals(filter_ownertype)) {
				filter_ownerFrom = dataEntity.getDynamicObjectCollection("mulowner");
			} else if ("bd_supplier".equals(filter_ownertype)) {
				filter_ownerFrom = dataEntity.getDynamicObjectCollection("mulsupplierownerfrom");
			} else if ("bd_customer".equals(filter_ownertype)) {
				filter_ownerFrom = dataEntity.getDynamicObjectCollection("mulcustomerownerfrom");
			}
		}
		stockGatherSumReportParam.setOwnerFrom(filter_ownerFrom);

		DynamicObjectCollection filter_mulcalrange = dataEntity.getDynamicObjectCollection("mulcalrange");
		stockGatherSumReportParam.setMulcalrange(filter_mulcalrange);

		DynamicObjectCollection filter_storageOrg = dataEntity.getDynamicObjectCollection("mulstorageorg");
		stockGatherSumReportParam.setStorageOrg(filter_storageOrg);

		DynamicObjectCollection filter_warehouse = dataEntity.getDynamicObjectCollection("mulwarehouse");
		stockGatherSumReportParam.setWarehouse(filter_warehouse);

		DynamicObjectCollection filter_location = dataEntity.getDynamicObjectCollection("mullocation");
		stockGatherSumReportParam.setLocation(filter_location);

		DynamicObjectCollection filter_materialFrom = dataEntity.getDynamicObjectCollection("mulmaterial");
		stockGatherSumReportParam.setMaterialFrom(filter_materialFrom);
		DynamicObject filter_materialTo = dataEntity.getDynamicObject("materialto");
		stockGatherSumReportParam.setMaterialTo(filter_materialTo);

		String qtyShowCondition = dataEntity.getString("qtyshowcondition");
		stockGatherSumReportParam.setQtyShowCondition(qtyShowCondition);

		String amountShowCondition = dataEntity.getString("amountshowcondition");
		stockGatherSumReportParam.setAmountShowCondition(amountShowCondition);
		
		String filter_mulaccounttype = dataEntity.getString("mulaccounttype");
		stockGatherSumReportParam.setMulaccounttype(filter_mulaccounttype);
		
		DynamicObject materialgroupstandard = dataEntity.getDynamicObject("materialgroupstandard");
		stockGatherSumReportParam.setMaterialgroupstandard(materialgroupstandard);
		DynamicObjectCollection mulmaterialgroup = dataEntity.getDynamicObjectCollection("mulmaterialgroup");
		stockGatherSumReportParam.setMulmaterialgroup(mulmaterialgroup);
		
		DynamicObjectCollection mulwarehsgroup = dataEntity.getDynamicObjectCollection("mulwarehsgroup");
		stockGatherSumReportParam.setMulwarehsgroup(mulwarehsgroup);
		
		DynamicObjectCollection mulmatcategory = dataEntity.getDynamicObjectCollection("mulmatcategory");
		stockGatherSumReportParam.setMatcategory(mulmatcategory);
		
		boolean onlyqueryemptygroup = dataEntity.getBoolean("onlyqueryemptygroup");
		stockGatherSumReportParam.setOnlyqueryemptygroup(onlyqueryemptygroup);
		
		// True only when neither a group standard nor any material group is chosen.
		boolean notShowMaterialGroup = materialgroupstandard == null && (mulmaterialgroup == null || mulmaterialgroup.size() < 1);
		stockGatherSumReportParam.setNotShowMaterialGroup(notShowMaterialGroup);
		
		int hierarchylevel = dataEntity.getInt("level");
		stockGatherSumReportParam.setHierarchylevel(hierarchylevel);
		
		// Each non-empty show column is mapped to its property in the "cal_stock_std_col_repo"
		// metadata. When "owner" is a column, "ownertype" is added as well, so the owner's type
		// travels with it.
		String colsStr = (String) this.getModel().getValue("showkeycols");
		String[] showKeyCols = colsStr.split(",");
		Map<String, IDataEntityProperty> dataEntityPropertyMap = new HashMap<>();
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_stock_std_col_repo");
		for (String showKeyCol : showKeyCols) {
			if (!StringUtils.isEmpty(showKeyCol)) {
				IDataEntityProperty property = entityType.findProperty(showKeyCol);
				dataEntityPropertyMap.put(showKeyCol, property);
				if("owner".equals(showKeyCol)){
					dataEntityPropertyMap.put("ownertype",entityType.findProperty("ownertype"));
				}
			}
		}

		boolean showdetail = (Boolean) dataEntity.getBoolean("showdetail");
		
		stockGatherSumReportParam.setColsStr(colsStr);
		stockGatherSumReportParam.setDataEntityPropertyMap(dataEntityPropertyMap);
		stockGatherSumReportParam.setNewBalanceFlag(isNewBalance);

		DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
		if (calOrgList != null && calOrgList.size() > 0) {
			Set<Long> calOrgIds = new HashSet<Long>();
			for (DynamicObject calOrg : calOrgList) {
				calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
			}
			stockGatherSumReportParam.setCalorgIdSet(calOrgIds);
		}
		
		boolean showtotalflag = dataEntity.getBoolean("calshowtotal");
		stockGatherSumReportParam.setShowtotalflag(showtotalflag);

		String mulnojoinsumrange = (String) this.getModel().getValue("mulnojoinsumrange");
		stockGatherSumReportParam.setMulnojoinsumrange(mulnojoinsumrange);
		
		// Each entry of the multi-select field holds the chosen record under "fbasedataid", so
		// only its id is kept.
		Set<Long> mulnosumbiztypeIdSet = new HashSet<>();
		DynamicObjectCollection mulnosumbiztypes = dataEntity.getDynamicObjectCollection("mulnosumbiztype");
		for (DynamicObject mulnosumbiztype : mulnosumbiztypes) {
			mulnosumbiztypeIdSet.add(mulnosumbiztype.getDynamicObject("fbasedataid").getLong("id"));
		}
		stockGatherSumReportParam.setMulnosumbiztypeIdSet(mulnosumbiztypeIdSet);

		Set<String> mulbizbillstrSet = new HashSet<>();
		// The bill form set is derived from the range string the same way as in the business-type
		// picker filter.
		BplatReportUtil.setMulNoSumBiztypeSet(mulnojoinsumrange, mulbizbillstrSet);
		stockGatherSumReportParam.setMulbizbillstrSet(mulbizbillstrSet);
		
		boolean mulbeginconoutnoindata = (Boolean) dataEntity.getBoolean("mulbeginconoutnoindata");
		stockGatherSumReportParam.setMulbeginconoutnoindata(mulbeginconoutnoindata);
		List<Object> auxptyIds = CalAuxptyFilterHelper.getAuxptyIds(this.getView().getModel());
		
		stockGatherSumReportParam.setAuxptyIds(auxptyIds);
		boolean noShowZero = dataEntity.getBoolean("noshowzero");
		stockGatherSumReportParam.setNoShowZero(noShowZero);
		
		stockGatherSumReportParam.setShowdetail(showdetail);
		
		DynamicObjectCollection costsubelements = dataEntity.getDynamicObjectCollection("mulsubelementfilter");
		Set<Long> costsubelementSet = new HashSet<>(16);
		for (DynamicObject costsubelement : costsubelements) {
			costsubelementSet.add(costsubelement.getDynamicObject("fbasedataid").getLong("id"));
		}
		stockGatherSumReportParam.setCostsubelementSet(costsubelementSet);

		return stockGatherSumReportParam;
	}

	/**
	 * Finds the period with the given year and number under the period type of the cost account's
	 * calculation policy. A null field list falls back to id, name, number and the two dates. The
	 * drill-down splits a yyyymm value into these arguments: 202403 becomes year 2024, number 3.
	 */
	public DynamicObject getPeriodByYearMonth(long costAccountID, String selectField, int year, int month) {
		QFilter filter = new QFilter("id", "=", costAccountID);
		String fields = "calpolicy,calpolicy.periodtype";
		DynamicObject value = QueryServiceHelper.queryOne("cal_bd_costaccount", fields, new QFilter[] { filter });
		if (selectField == null) {
			selectField = "id,name,number,beginDate,enddate";
		}
		QFilter f = new QFilter("periodyear", "=", year);
		QFilter g = new QFilter("periodnumber", "=", month);
		QFilter t = new QFilter("periodtype", "=", value.getLong("calpolicy.periodtype"));
		return BusinessDataServiceHelper.loadSingle("bd_period", selectField, new QFilter[] { f, g, t });

	}

	/**
	 * Fills a new filter panel. The accounting organisation comes from the user's current
	 * organisation, and the first cost account linked to it is set. costAccountChanged is called
	 * directly to fill the currency and periods. Columns are then normalised before the summary
	 * options are built from them, and finally the sub-element filter state is set.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Long userId = UserServiceHelper.getCurrentUserId();
		Long userOrgId = RequestContext.get().getOrgId();
		Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_stock_gather_newrpt");
		if (calOrgId != null && calOrgId != 0) {
			Long[] ids = new Long[] { calOrgId };
			this.getModel().setValue("mulcalorg", ids);

			DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
			if (costAccount != null) {
				this.getModel().setValue("mulcostaccount", new Long[] { costAccount.getLong("id") });
				costAccountChanged();
			}
		}
		
		ReportUtil.setOwnerVisible(this.getModel(), this.getView(),"mulcalorg");

		// Hides grid filter columns that duplicate head filter fields or that the detail report
		// does not support, as listed in filterGrid and filterGridForDetail.
		resetFilterGrid();
		
		changedShowKeyCols();
		setSumKeyCol();
		
		CalAuxptyFilterHelper.setAuxEntryEnable(this.getView().getModel(), this.getView());
		
		boolean showdetail = (Boolean) this.getModel().getValue("showdetail");
		if(showdetail){
			this.getView().setEnable(true,"mulsubelementfilter");
		}else{
			this.getView().setEnable(false,"mulsubelementfilter");
			this.getModel().setValue("mulsubelementfilter", null);
		}
		setMulSubelementFilter();
	}

	/**
	 * After data binding, such as when a stored filter is shown again, the same column
	 * normalisation, business-type enabling, A/B column override and sub-element state rules are
	 * applied as on field changes.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		changedShowKeyCols();
		
		String mulnojoinsumrangeStr = (String) this.getModel().getValue("mulnojoinsumrange");
		if (StringUtils.isEmpty(mulnojoinsumrangeStr)) {
			this.getView().setEnable(false, "mulnosumbiztype");
		} else {
			this.getView().setEnable(true, "mulnosumbiztype");
		}
		
		boolean mulbeginconoutnoindata = (Boolean) this.getModel().getValue("mulbeginconoutnoindata");
		if (StringUtils.isNotEmpty(mulnojoinsumrangeStr) && mulbeginconoutnoindata) {
			if (mulnojoinsumrangeStr.contains("A") || mulnojoinsumrangeStr.contains("B")) {
				String colsStr = "calorg,costaccount,material";
				this.getModel().setValue("showkeycols", colsStr);
			}
		}
		
		boolean showdetail = (Boolean) this.getModel().getValue("showdetail");
		if(showdetail){
			this.getView().setEnable(true,"mulsubelementfilter");
		}else{
			this.getView().setEnable(false,"mulsubelementfilter");
			this.getModel().setValue("mulsubelementfilter", null);
		}
		setMulSubelementFilter();
	}

	/**
	 * Builds the "sumkeycols" options from the show columns. Empty tokens, columns without a
	 * property on "cal_stock_std_col_repo", costaccount, calorg and ownertype are skipped.
	 * Material gets a localised label, and other columns use their property's display name. When
	 * nothing qualifies, the combo keeps its previous options. Example:
	 * "warehouse,storageorgunit,calorg,material,costaccount," offers warehouse, storageorgunit and
	 * material.
	 */
	private void setSumKeyCol() {
		String colsStr = (String) this.getModel().getValue("showkeycols");
		List<ComboItem> propertyItems = new ArrayList(16);
		if (!StringUtils.isEmpty(colsStr)) {
			String[] colsStrs = colsStr.split(",");
			DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType("cal_stock_std_col_repo").getProperties();
			for (String col : colsStrs) {
				if(col.isEmpty()||!properties.containsKey(col)||"costaccount".equals(col)||"calorg".equals(col) ||"ownertype".equals(col)){
					continue;
				}
				ComboItem item = null;
				if("material".equals(col)){
					item = new ComboItem(new LocaleString(ResManager.loadKDString("\u7269\u6599", "StockGatherReportBplatForm_11", "fi-cal-report")), col);
				}
				else{
					item = new ComboItem((properties.get(col).getDisplayName()), col);
				}
				propertyItems.add(item);
			}
		}

		if (propertyItems.size() > 0) {
			ComboEdit sumkeycols = (ComboEdit) this.getControl("sumkeycols");
			sumkeycols.setComboItems(propertyItems);
		}
	}

	/**
	 * After the base class sets sorting and filtering, column-header filtering is also switched on
	 * for the columns in HEAD_FIELD_LIST.
	 */
	@Override
	public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
		super.setSortAndFilter(allColumns);
		for (SortAndFilterEvent event : allColumns) {
			String columnName = event.getColumnName();
			if(HEAD_FIELD_LIST.contains(columnName)){
				event.setFilter(true);
			}
		}
	}
	
	/**
	 * Keeps a common filter grid column only if both checks pass. Example: "warehouse.number" is
	 * dropped by filterGrid, "material.modelnum" by filterGridForDetail, while "material.number"
	 * stays.
	 */
	private void resetFilterGrid() {
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl("commonfs");
		List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
		List<Map<String, Object>> cols = new ArrayList<Map<String, Object>>(filterColumns.size());
		String fieldName = null;
		for (Map<String, Object> info : filterColumns) {
			fieldName = (String) info.get("fieldName");
			if (!filterGrid(fieldName)) {
				continue;
			}
			if (!filterGridForDetail(fieldName)) {
				continue;
			}
			cols.add(info);
		}
		filterGrid.setFilterColumns(cols);
	}

	/**
	 * Returns false for these exact material and material category field paths, which are removed
	 * from the grid.
	 */
	private boolean filterGridForDetail(String fieldName) {
		Set<String> set = new HashSet<String>();
		set.add("material.isuseauxpty");
		set.add("material.enablelot");
		set.add("material.group.fullname");
		set.add("material.group.longnumber");
		set.add("material.group.name");
		set.add("material.group.number");
		set.add("material.modelnum");
		set.add("materialcategory.number");
		set.add("materialcategory.longnumber");
		set.add("materialcategory.name");
		return !set.contains(fieldName);
	}

	/**
	 * Only the first dot-separated segment is compared, so "warehouse.number" and "warehouse.name"
	 * are both removed because "warehouse" is listed.
	 */
	private boolean filterGrid(String fieldName) {
		String[] split = fieldName.split("\\.");
		Set<String> removedPros = new HashSet<String>(16);
		removedPros.add("costaccount");
		removedPros.add("calorg");
		removedPros.add("owner");
		removedPros.add("ownertype");
		removedPros.add("storageorgunit");
		removedPros.add("warehouse");
		removedPros.add("location");
		removedPros.add("year");
		removedPros.add("month");
		removedPros.add("period");
		removedPros.add("endperiod");
		removedPros.add("baseunit");
		removedPros.add("currency");
		removedPros.add("qtyprecision");
		removedPros.add("calrange");
		removedPros.add("accounttype");
		removedPros.add("periodnumber");
		removedPros.add("group");
		removedPros.add("assist");
		removedPros.add("warehsgroup");
		removedPros.add("materialcategory");
		removedPros.add("tracknumber.description");
		removedPros.add("entryid");
		removedPros.add("mversion");
		removedPros.add("costelement");
		removedPros.add("costelementnum");
		removedPros.add("costsubelement");
		removedPros.add("costsubelementnum");
		return !removedPros.contains(split[0]);
	}

	// opens the stock detail report for the clicked row
	private void hyperLinkMaterialNameClick(HyperLinkClickEvent evt) {
		// The new query starts from a clone of the current report filter, which is then narrowed
		// to the clicked row's grouping values, material, cost account, organisation and period.
		ReportQueryParam queryParam = new ReportQueryParam();
		FilterInfo filter = this.getView().getQueryParam().getFilter().clone();
		DynamicObject row = (DynamicObject) evt.getRowData();
		
		String colsStr = (String) this.getModel().getValue("showkeycols");
		String[] showKeyCols = colsStr.split(",");
		Set<String> showKeyColsSet = new HashSet<>(16);
		for(String showKeyCol:showKeyCols){
			if(!StringUtils.isEmpty(showKeyCol)){
				showKeyColsSet.add(showKeyCol);
			}
		}

		// The owner goes into the filter field that matches the row's owner type, and the owner
		// type itself is set as well.
		if(BplatReportUtil.hasGroupByName(showKeyColsSet,"owner")){
			String ownerType = row.getString("ownertype");
			DynamicObject info = row.getDynamicObject("owner");
			if("bos_org".equals(ownerType)){
				filter.getFilterItem("mulowner").setValue(info);
			}
			else if("bd_supplier".equals(ownerType)){
				filter.getFilterItem("mulsupplierownerfrom").setValue(info);
			}
			else if("bd_customer".equals(ownerType)){
				filter.getFilterItem("mulcustomerownerfrom").setValue(info);
			}
			filter.getFilterItem("ownertypehead").setValue(ownerType);
		}
		if(BplatReportUtil.hasGroupByName(showKeyColsSet,"storageorgunit")){
			filter.getFilterItem("mulstorageorg").setValue(row.getDynamicObject("storageorgunit"));
		}
		// A row without a warehouse group asks the detail report for records without a group,
		// instead of setting an empty group filter.
		if(BplatReportUtil.hasGroupByName(showKeyColsSet,"warehsgroup")){
			DynamicObject warehsgroup = row.getDynamicObject("warehsgroup");
			if(warehsgroup == null){
				filter.addFilterItem("onlyqueryemptygroup", true);
			}
			else{
				filter.getFilterItem("mulwarehsgroup").setValue(warehsgroup);
			}
		}
		if(BplatReportUtil.hasGroupByName(showKeyColsSet,"warehouse")){
			filter.getFilterItem("mulwarehouse").setValue(row.getDynamicObject("warehouse"));
		}
		// The location is applied only when the row's location text is not blank.
		if(BplatReportUtil.hasGroupByName(showKeyColsSet,"location") 
				&& row.getString("location")!=null
				&& StringUtils.isNotEmpty(row.getString("location").trim())
				){
			filter.getFilterItem("mullocation").setValue(row.getDynamicObject("location"));
		}
		if(BplatReportUtil.hasGroupByName(showKeyColsSet,"materialcategory")){
			filter.getFilterItem("mulmatcategory").setValue(row.getDynamicObject("materialcategory"));
		}
		
		// Both material range ends point at one id-only material object, so the detail covers
		// exactly the clicked material.
		DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_material"));
		info.set("id", row.getDynamicObject("material").get("id"));
		DynamicObjectCollection coll = new DynamicObjectCollection();
		coll.add(info);
		filter.getFilterItem("mulmaterial").setValue(coll);
		filter.getFilterItem("materialto").setValue(info);
		// The detail report gets order type "A" and no show conditions or zero and summary
		// options. Grouping, summary and total items are removed because that report has no use
		// for them.
		filter.addFilterItem("ordertype", "A");
		filter.getFilterItem("qtyshowcondition").setValue(null);
		filter.getFilterItem("amountshowcondition").setValue(null);
		filter.getFilterItem("noshowzeroinout").setValue(false);
		filter.getFilterItem("onlyshowsumrow").setValue(false);
		filter.getFilterItem("topsumrow").setValue(false);
		filter.getFilterItems().remove(filter.getFilterItem("mulgrouptype"));
		filter.getFilterItems().remove(filter.getFilterItem("groupbyperiod"));
		filter.getFilterItems().remove(filter.getFilterItem("sumkeycols"));
		filter.getFilterItems().remove(filter.getFilterItem("showkeycols"));
		filter.getFilterItems().remove(filter.getFilterItem("calshowtotal"));
		filter.getFilterItems().remove(filter.getFilterItem("showqtycols"));
		filter.getFilterItems().remove(filter.getFilterItem("showtotalqty"));
		
		// Cost account and organisation filters are replaced by id-only objects for the clicked
		// row's values.
		DynamicObject costaccount = new DynamicObject(MetadataServiceHelper.getDataEntityType("cal_bd_costaccount"));
		costaccount.set("id", row.getDynamicObject("costaccount").get("id"));
		DynamicObjectCollection costaccountcoll = new DynamicObjectCollection();
		costaccountcoll.add(costaccount);
		filter.getFilterItem("mulcostaccount").setValue(costaccountcoll);

		DynamicObject calOrg = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_org"));
		calOrg.set("id", row.getDynamicObject("calorg").get("id"));
		DynamicObjectCollection calOrgcoll = new DynamicObjectCollection();
		calOrgcoll.add(calOrg);
		filter.getFilterItem("mulcalorg").setValue(calOrgcoll);

		// groupbyperiod is read from the report's own filter: the cloned filter no longer holds it.
		boolean groupByPeriod = this.getView().getQueryParam().getFilter().getBoolean("groupbyperiod");
		// The row's cost account decides the period type used by getPeriodByYearMonth.
		Long costAccountId = (Long) row.getDynamicObject("costaccount").getLong("id");
		if (groupByPeriod) {
			// In period-grouped rows, "periodnumber" holds a range such as "202401-202403". Its
			// two ends become year 2024 period 1 and year 2024 period 3.
			String periodnumber = row.getString("periodnumber");
			int startYearNumber = Integer.parseInt(periodnumber.split("-")[0]);
			int endYearNumber = Integer.parseInt(periodnumber.split("-")[1]);
			DynamicObject startPeriod = getPeriodByYearMonth(costAccountId, null, startYearNumber/100, startYearNumber % 100);
			DynamicObject endPeriod = getPeriodByYearMonth(costAccountId, null, endYearNumber/100, endYearNumber % 100);
			
			filter.getFilterItem("startperiod").setValue(startPeriod);
			filter.getFilterItem("endperiod").setValue(endPeriod);
		} else {
			// Otherwise "periodnumber" holds one yyyymm value, such as "202402", used for both
			// ends.
			int periodnumber = Integer.parseInt(row.getString("periodnumber"));
			DynamicObject period = getPeriodByYearMonth(costAccountId, null, periodnumber/100, periodnumber % 100);
			filter.getFilterItem("startperiod").setValue(period);
			filter.getFilterItem("endperiod").setValue(period);
		}
		
		String mulnojoinsumrange = (String) this.getModel().getValue("mulnojoinsumrange");
		filter.getFilterItem("mulnojoinsumrange").setValue(mulnojoinsumrange);
		
		boolean mulbeginconoutnoindata = filter.getBoolean("mulbeginconoutnoindata");
		filter.getFilterItem("mulbeginconoutnoindata").setValue(mulbeginconoutnoindata);
		
		boolean noshowzero = filter.getBoolean("noshowzero");
		filter.getFilterItem("noshowzero").setValue(noshowzero);
		
		DynamicObjectCollection mulnosumbiztypes = filter.getDynamicObjectCollection("mulnosumbiztype");
		filter.getFilterItem("mulnosumbiztype").setValue(mulnosumbiztypes);
		
		boolean showdetail = filter.getBoolean("showdetail");
		filter.getFilterItem("showdetail").setValue(showdetail);
		
		DynamicObjectCollection mulsubelementfilter = filter.getDynamicObjectCollection("mulsubelementfilter");
		filter.getFilterItem("mulsubelementfilter").setValue(mulsubelementfilter);
		// In detail mode the sub-element filter is narrowed to the row's cost sub-element whenever
		// the row has one.
		if(showdetail){
			DynamicObject costsubelement = row.getDynamicObject("costsubelement");
			if(costsubelement!=null){
				filter.getFilterItem("mulsubelementfilter").setValue(costsubelement);
			}
		}

		queryParam.setFilter(filter);

		ReportShowParameter showParameter = new ReportShowParameter();
		FilterGrid grid = (FilterGrid) this.getControl("commonfs");
		// A JSON round-trip produces a separate condition object, so the rows added below do not
		// change the grid's own filter state.
		FilterCondition condition = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(grid.getFilterGridState().getFilterCondition()), FilterCondition.class);
		MainEntityType type = MetadataServiceHelper.getDataEntityType(grid.getEntityNumber());
		List<String> groupKeys = new ArrayList<>(showKeyColsSet);
		String chosenGroup = (String) this.getModel().getValue("showkeycols");
		List<String> needSendToDetail = Arrays.stream(chosenGroup.split(",")).filter(a -> !StringUtils.isEmpty(a)).collect(Collectors.toList());
		Set<String> pageQueryFields = new HashSet<>();
		// Head filter field keys are collected with their "mul" prefix removed, so "mulwarehouse"
		// counts as "warehouse".
		Container container = (Container) this.getView().getControl("fsap");
		List<Control> items = container.getItems();
		for (Control item : items) {
			if (!StringUtils.isEmpty(item.getKey()) && item.getKey().startsWith("mul")) {
				pageQueryFields.add(item.getKey().substring(3));
			} else if (!StringUtils.isEmpty(item.getKey())) {
				pageQueryFields.add(item.getKey());
			}
		}
		// group columns not already covered by the head filter fields are passed as grid filter rows
		needSendToDetail.removeAll(pageQueryFields);
		// These columns are not sent as grid rows either; the ones handled above already went into
		// the head filter.
		needSendToDetail.remove("ownertype");
		needSendToDetail.remove("group");
		needSendToDetail.remove("materialcategory");
		needSendToDetail.remove("storageorgunit");
		// Each remaining grouping column becomes one filter row in the copied condition. Flex
		// properties are skipped. Base-data columns compare on their ".number" path, and a null
		// row value gives an is-null row. Dates are formatted with the property's own date format.
		// Note that the null check reads the plain column name, while the value is read through
		// the ".number" path.
		for (String needSend : needSendToDetail) {
			if (groupKeys.contains(needSend)) {
				Object obj = row.get(needSend);
				SimpleFilterRow filterRow = new SimpleFilterRow();
				filterRow.setLogic("0");
				IDataEntityProperty pro = type.findProperty(needSend);
				if(pro instanceof FlexProp){
					continue;
				}
				boolean isBaseData = pro instanceof BasedataProp;
				needSend = isBaseData ? needSend + ".number" : needSend;
				if (obj == null) {
					filterRow.setFieldName(needSend);
					filterRow.setCompareType(getIsNull(pro));
				} else {
					filterRow.setFieldName(needSend);
					filterRow.setCompareType(getEqual(pro));
					List<FilterValue> vals = new ArrayList<FilterValue>(1);
					FilterValue fVal = new FilterValue();
					Object val = row.get(needSend);
					if (pro instanceof DateTimeProp && val instanceof Date) {
						val = ((DateTimeProp) pro).getDateFormat().format(((Date) val));
					}
					fVal.setValue(val);
					vals.add(fVal);
					filterRow.setValue(vals);
				}
				condition.getFilterRow().add(filterRow);
			}
		}

		// When "assist" is a grouping column, the row's auxiliary property id is passed and the
		// auxiliary entry list is cleared. Otherwise the auxiliary entries from this panel are
		// passed.
		StockDetailRptParam stockDetailRptParam = new StockDetailRptParam();
		stockDetailRptParam.setCondition(condition);

		if (BplatReportUtil.hasGroupByName(showKeyColsSet, "assist")) {
			DynamicObject auxpty = row.getDynamicObject("assist");
			if (auxpty != null) {
				stockDetailRptParam.setAuxptyId(auxpty.getLong("id"));
			}
			stockDetailRptParam.setAuxptyInfos(null);
		}
		else {
			stockDetailRptParam.setAuxptyId(null);
			stockDetailRptParam.setAuxptyInfos(CalAuxptyFilterHelper.getAuxptyInfos(this.getModel()));
		}
		// The detail parameter is sent as JSON under its class name, and the detail report opens
		// in a new main tab.
		showParameter.setCustomParam(StockDetailRptParam.class.getName(), SerializationUtils.toJsonString(stockDetailRptParam));
		showParameter.setFormId("cal_stockdetailrpt_newrpt");
		showParameter.setQueryParam(queryParam);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(showParameter);
	}
	
	/**
	 * Normalises "sumkeycols" with the same pairing rules as changedShowKeyCols, and also adds
	 * material after assist. Unlike show columns, it does not add the base columns. It writes back
	 * only when a rule fired. Example: ",location," becomes "location,storageorgunit," and then
	 * "location,warehouse,storageorgunit,".
	 */
	private void changedSumKeyCols(PropertyChangedArgs e) {
		String colsStr = (String) this.getModel().getValue("sumkeycols");
		if(!StringUtils.isEmpty(colsStr)){
			String ownerLessCol = null;
			String[] colsStrs = colsStr.split(",");
			Set<String> colsStrSet = new HashSet<String>(16);
			StringBuilder sb = new StringBuilder();
			for(String col:colsStrs){
				if(StringUtils.isEmpty(col)){
					continue;
				}
				colsStrSet.add(col);
				sb.append(col);
				sb.append(",");
			}
			colsStr = sb.toString();
			// owner type is only kept together with owner
			if(colsStrSet.contains("ownertype") && !colsStrSet.contains("owner")){
				// A lone ownertype is replaced by a space, so it no longer counts as a token in
				// the pairing checks.
				colsStr = colsStr.replace("ownertype", " ");
				ownerLessCol = "ownertype";
			}
			String storageorgunit = checkCoupleItem(colsStr,"warehouse","storageorgunit");
			if(storageorgunit != null){
				colsStr = storageorgunit;
			}
			String storageorgunitT = checkCoupleItem(colsStr,"location","storageorgunit");
			if(storageorgunitT != null && !colsStr.contains("storageorgunit")){
				colsStr = storageorgunitT;
			}
			String warehouse = checkCoupleItem(colsStr,"location","warehouse");
			if(warehouse != null && !colsStr.contains("warehouse")){
				colsStr = warehouse;
			}
			String material = checkCoupleItem(colsStr,"assist","material");
			if(material != null && !colsStr.contains("material")){
				colsStr = material;
			}
			if(storageorgunit != null || storageorgunitT != null || warehouse != null||ownerLessCol !=null||material!=null){
				this.getModel().setValue("sumkeycols", colsStr);
			}
		}
	}
	
	/**
	 * True only when the show columns include "group" and BplatReportUtil does not report its flag
	 * for the column set. An empty value is treated as the three base columns, which gives false.
	 */
	private boolean hasMaterialGroupOtherFlag(){
		String colsStr = (String) this.getModel().getValue("showkeycols");
		if(StringUtils.isEmpty(colsStr)){
			colsStr = "calorg,costaccount,material";
		}
		boolean hasGroup = false;
		String[] colsStrs = colsStr.split(",");
		Set<String> colsStrSet = new HashSet<String>(16);
		for(String col:colsStrs){
			if(StringUtils.isEmpty(col)){
				continue;
			}
			if("group".equals(col)){
				hasGroup = true;
			}
			colsStrSet.add(col);
		}
		if(hasGroup && !BplatReportUtil.hasMaterialGroupOtherFlag(colsStrSet)){
			return true;
		}
		return false;
	}
	
	/**
	 * After a saved filter scheme is written into the model, the summary column options are
	 * rebuilt from its show columns.
	 */
	public void afterSetModelValue(DynamicObject scheme) {
		super.afterSetModelValue(scheme);
		setSumKeyCol();
	}

	/**
	 * Chooses the is-null comparison id that suits the property type for the drill-down filter
	 * rows.
	 */
	private String getIsNull(IDataEntityProperty pro) {
		if (pro instanceof ItemClassProp) {
			return CompareTypeEnum.ITEMCLASSISNULL.getId();
		}
		if (pro instanceof ItemClassTypeProp) {
			return CompareTypeEnum.COMBOBOXISNULL.getId();
		}
		return CompareTypeEnum.ISNULL.getId();
	}

	/**
	 * Chooses the equality comparison id that suits the property type for the drill-down filter
	 * rows.
	 */
	private String getEqual(IDataEntityProperty pro) {
		if (pro instanceof ItemClassProp) {
			return CompareTypeEnum.ITEMCLASSEQUALS.getId();
		}
		if (pro instanceof ItemClassTypeProp) {
			return CompareTypeEnum.CHECKBOXEQUAL.getId();
		}
		return CompareTypeEnum.EQUAL.getId();
	}
	
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// A new auxiliary entry row needs its fields enabled or disabled by the same helper used
		// on new data.
		super.afterAddRow(e);
		CalAuxptyFilterHelper.setAuxEntryEnable(this.getModel(), this.getView());
	}

	@Override
	public void click(EventObject evt) {
		CalAuxptyFilterHelper.click(evt, this, this.getView());
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		// Only the "printview" item is handled here; every other toolbar item is left to the base
		// class.
		super.itemClick(evt);
		String key = evt.getItemKey();
		if ("printview".equals(key)) {
			printOperation();
		}
	}
	
	/**
	 * Every selected accounting organisation must carry the print permission, unless the user
	 * holds all organisations. Otherwise printing stops without a tip. The report is then queried
	 * again through getExportAllView, and an empty result shows a tip. A default template must
	 * exist, and a "templateid" saved in the user's print settings takes precedence over it. The
	 * output is a PDF opened through the print download URL. Any exception is logged and shown as
	 * a tip.
	 */
	private void printOperation() {
		try {
			Long userId = Long.valueOf(RequestContext.get().getUserId());
			String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
			HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, getView().getEntityId(), "4730fc9e000000ac");
			boolean hasAll = rs.hasAllOrgPerm();
			List<Long> hasPermOrgs = rs.getHasPermOrgs();
			if (null == this.getModel().getValue("mulcalorg")) {
				this.getView().showTipNotification(ResManager.loadKDString("\u6838\u7b97\u7ec4\u7ec7\u4e0d\u80fd\u4e3a\u7a7a", "StockDetailRptFormPlugin_8", "fi-cal-report"));
				return;
			}
			Object calOrg = this.getModel().getValue("mulcalorg");
			DynamicObjectCollection calOrgs = (DynamicObjectCollection) calOrg;
			Set<Long> orgs = new HashSet<>();
			for (DynamicObject calOrgDynamic : calOrgs) {
				// A null collection entry is recorded as organisation id 0.
				orgs.add(calOrgDynamic == null ? 0 : calOrgDynamic.getDynamicObject("fbasedataid").getLong("id"));
			}
			Set<Long> noPermOrgIds = new HashSet<>(16);
			for (Long id : orgs) {
				if (!hasAll && hasPermOrgs != null && !hasPermOrgs.contains(id)) {
					noPermOrgIds.add(id);
					return;
				}
			}
			if (noPermOrgIds.size() > 0) {
				logger.info("print user has no permission==>{}", noPermOrgIds);
				return;
			}
			ReportView rptFormView = (ReportView) getExportAllView();
			if (rptFormView == null) {
				this.getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u9700\u8981\u6253\u5370\u7684\u6570\u636e\u3002", "StockDetailRptFormPlugin_3", "fi-cal-report"));
				return;
			}
			ReportListModel listModel = (ReportListModel) rptFormView.getReportList().getReportModel();
			int rowCount = listModel.getRowCount();
			if (rowCount <= 0) {
				this.getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u9700\u8981\u6253\u5370\u7684\u6570\u636e\u3002", "StockDetailRptFormPlugin_3", "fi-cal-report"));
				return;
			}
			String formId = "cal_stock_gather_newrpt";
			Object defaultTemplateId = PrintHelper.getDefaultTemplateId(formId);
			if (ObjectUtils.isEmpty(defaultTemplateId)) {
				this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u8bbe\u7f6e\u6253\u5370\u9ed8\u8ba4\u6a21\u677f\u3002", "StockDetailRptFormPlugin_7", "fi-cal-report"));
				return;
			}
			String printName = formId + "_printsetting";
			String curPrintPattern = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), printName);
			Map<String, String> printSetting = null;
			if (!StringUtils.isEmpty(curPrintPattern)) {
				printSetting = (Map) SerializationUtils.fromJsonString(curPrintPattern, Map.class);
			}
			if (null == defaultTemplateId && (printSetting == null || printSetting.isEmpty())) {
				this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u8bbe\u7f6e\u6253\u5370\u6a21\u677f", "StockDetailRptFormPlugin_4", "fi-cal-report"));
				return;
			}
			// Example: a saved setting with "templateid" present uses that id; with no saved
			// setting, the default template id is used.
			String templeteId = (printSetting == null || StringUtils.isEmpty(printSetting.get("templateid")))
					? (defaultTemplateId == null ? null : defaultTemplateId.toString()) : printSetting.get("templateid");
			if (StringUtils.isEmpty(templeteId)) {
				this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u8bbe\u7f6e\u6253\u5370\u6a21\u677f", "StockDetailRptFormPlugin_4", "fi-cal-report"));
				return;
			}
			PrintWork work = new PrintWork();
			PrintTask task = new PrintTask();
			task.setTplId(templeteId);
			task.setPageId(listModel.getPageId());
			task.setFormId("cal_stock_gather_newrpt");
			task.setPrintType("report");
			task.setPkIds(null);
			work.setTaskList(Collections.singletonList(task));
			work.setPrintLang(RequestContext.get().getLang().getLangTag());
			work.setExpType("pdf");
			PrtAttach prtAttach = BosPrintServiceHelper.execPrint(work);
			String url = UrlService.getDomainContextUrl() + "/api/print/download.do?taskId=%s&attachId=%s";
			// The URL takes the print task id and the id of the first attachment produced.
			url = String.format(url, new Object[]{prtAttach.getTaskId(), ((PrtAttach.AttachDetail) prtAttach.getAttachDetail().get(0)).getAttachId()});
			this.getView().openUrl(url);
		} catch (Exception e) {
			logger.error("StockgatherRptFormPlugin printOperation", e);
			this.getView().showTipNotification(ResManager.loadKDString("\u754c\u9762\u53ef\u80fd\u8d85\u65f6\u4e86\uff0c\u8bf7\u8bd5\u7740\u70b9\u4e0b\u5237\u65b0\u6309\u94ae\u3002", "StockDetailRptFormPlugin_6", "fi-cal-report"));
		}
	}

	/**
	 * Submits the current query parameters to the report list asynchronously and returns the view
	 * that holds the report list.
	 */
	public IFormView getExportAllView() {
		ReportQueryParam queryParam = getQueryParam();
		ReportList reportList = (ReportList) this.getControl("reportlistap");
		asyncQuery(queryParam, reportList, null);
		return reportList.getView();
	}

	/**
	 * The query parameters are cached under the page id, and the report model gets the same page
	 * id before the task is submitted. materialIds is passed to submitTask unchanged.
	 */
	private void asyncQuery(ReportQueryParam queryParam, ReportList reportList, String materialIds) {

		IReportCache reportCache = ReportCacheManager.getInstance().getCache();
		reportCache.setReportQueryParam(this.getView().getPageId(), queryParam);

		AbstractReportModel reportModel = (AbstractReportModel) reportList.getReportModel();
		reportModel.setPageId(this.getView().getPageId());
		reportList.setAsynQuery(true);
		reportList.submitTask(queryParam, materialIds);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Dialog results, such as auxiliary property selections, are handled by the shared helper.
		CalAuxptyFilterHelper.closedCallBack(evt, this.getView());
	}
	
	@Override
	public void loadOtherEntryFilter(DynamicObject scheme) {
		super.loadOtherEntryFilter(scheme);
		// Restores the auxiliary property entry rows from the loaded scheme after the base class
		// loads the other filters.
		CalAuxptyFilterHelper.loadOtherEntryFilter(scheme, this.getView().getModel(), this.getView());
	}
	
	@Override
	public void setOtherEntryFilter(FilterInfo filterInfo) {
		// The auxiliary entry rows in "auxentry" are saved by the helper rather than written into
		// filterInfo.
		CalAuxptyFilterHelper.saveEntryFilter(this.getView(), "auxentry");
	}
	
	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		// While funnel head filters are active on the grid, a change to "sumkeycols" is refused. A
		// tip is shown, the field's display is refreshed with the model value, and the post-back
		// is cancelled.
		super.beforeFieldPostBack(e);
		String key = e.getKey();
		if ("sumkeycols".equals(key)) {
			List<QFilter> headFilters = getQueryParam().getFilter().getHeadFilters();
			if (!headFilters.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u91cd\u7f6e\u6f0f\u6597\u8fc7\u6ee4\u6761\u4ef6\u3002", "ReportTplForm_0", "mpscmm-mscommon-report"));
				this.getView().updateView(key);
				e.setCancel(true);
			}
		}
	}
}
