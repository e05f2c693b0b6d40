/*
 * Runs the filter panel and actions of a sales estimate summary report. When the form opens it
 * fills default filters. Each F7 lookup is limited to values that fit earlier choices, and
 * propertyChanged keeps dependent filters in step (calculation org to cost accounts to periods,
 * storage org to warehouse to location). Before a query, verifyQuery checks the required fields
 * and the period order, then builds an EstimateSumRptParam from the model and stores it in the
 * query's custom parameters. Clicking a material hyperlink opens the sales detail report, narrowed
 * to the clicked row. The print button reruns the query asynchronously and opens a PDF download.
 * The dimension fields showkeycols and sumkeycols are comma-separated name strings, and choosing a
 * lower dimension adds its parent dimensions.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.formplugin;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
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
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.PrintHelper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptHelper;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;

/**
 * The form is its own BeforeF7SelectListener: registerListener attaches it to every filter lookup,
 * so one beforeF7Select method serves them all and dispatches on the field name.
 */
public class SaleEstimateSumRptForm extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only by printOperation, to log orgs without permission and print failures.
     */
    private  static final Log logger = LogFactory.getLog(SaleEstimateSumRptForm.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent setup runs first so the model exists before the defaults are written into it.
        super.afterCreateNewData(e);
        // The current user and the user's org are the only inputs used to pick the default
        // calculation org.
        Long userId = RequestContext.get().getCurrUserId();
        Long userOrgId = RequestContext.get().getOrgId();

        // 根据登录用户的组织查找成本核算组织
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_salesum_newrpt");
        // A null or zero id means no calculation org matched the user's org, so the org, cost
        // account and period filters stay empty.
        if (calOrgId != null && calOrgId != 0) {
            Long[] ids = {calOrgId};
            // mulcalorg is a multi-select field, so even the single default id is passed as an
            // array.
            this.getModel().setValue("mulcalorg", ids);
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
            if (costAccount != null) {
                // Only the first cost account found for the org becomes the default;
                // costAccountChanged is then called directly so the start and end periods are
                // filled from its current period.
                this.getModel().setValue("mulcostaccount", new Long[]{costAccount.getLong(
                        "id")});
                this.costAccountChanged();
            }
        }
        ReportUtil.setOwnerVisible(getModel(),getView(),"mulcalorg");
        // resetFilterGrid drops grid columns that repeat the fixed filter fields, and
        // rebuildSumKeyCols fills the sum-dimension combo from the initial showkeycols value.
        this.resetFilterGrid();
        // 更新汇总维度
        this.rebuildSumKeyCols();
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {

        IDataModel model = this.getModel();

        // The data entity gives the multi-select collections as link rows; each real record sits
        // under fbasedataid.
        DynamicObject dataEntity = getModel().getDataEntity(true);

        DynamicObjectCollection calOrgList = dataEntity.getDynamicObjectCollection("mulcalorg");
        DynamicObjectCollection costaccountList = dataEntity.getDynamicObjectCollection("mulcostaccount");
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");



        // Missing org, cost account or either period stops the query with one shared tip;
        // returning false cancels the query before any parameter is built.
        if (calOrgList == null || calOrgList.size() == 0
            || costaccountList == null || costaccountList.size() == 0
            || startPeriod == null || endPeriod == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请检查必录项",
                "StockGatherRptFormPlugin_0", "fi-cal-report", new Object[0]));
            return false;
        }

        // With no display dimensions the query is cancelled without a tip.
        String colsStr = (String) this.getModel().getValue("showkeycols");
        if (StringUtils.isEmpty(colsStr)) {
            return false;
        }


        Set<Long> costaccountIdSet = new HashSet<Long>();
        // Cost account ids are collected so one database query can read the period type of each
        // account's calculation policy.
        for (DynamicObject costaccount : costaccountList) {
            costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
        }

        Set<Object> calpolicyPeriodtype = new HashSet<>();
        // Only the period type of the linked calculation policy is read, and duplicates collapse
        // in the set.
        DynamicObjectCollection costAccountInfoS = QueryServiceHelper.query("cal_bd_costaccount",
            "calpolicy.periodtype", new QFilter[] {new QFilter("id", "in", costaccountIdSet)});
        for (DynamicObject calpolicy : costAccountInfoS) {
            calpolicyPeriodtype.add(calpolicy.get("calpolicy.periodtype"));
        }

        // 所选核算策略的期间类型不一致,不允许混合查询
        if (calpolicyPeriodtype.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("所选账簿的期间类型不一致，不能同时选择。",
                "StockGatherRptFormPlugin_7",
                "fi-cal-report",
                new Object[0]));
            return false;
        }

        // Periods are compared as year*100+number. For example, year 2023 period 12 gives 202312
        // and year 2024 period 1 gives 202401, so a year change still orders correctly while
        // period numbers stay below 100.
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
        if (startPeriodNumber > endPeriodNumber) {
            this.getView().showTipNotification(ResManager.loadKDString("结束期间必须大于等于开始期间。", "SalesEstimateGroupRptFormPlugin_5",
                "fi-cal-report", new Object[0]));
            return false;
        }

        // When only sum rows are shown, an empty sum dimension (null, "" or ",,") falls back to
        // ",material,", so at least the material dimension is summed.
        if (dataEntity.getBoolean("onlyshowsumrow")) {
            String sumkey = dataEntity.getString("sumkeycols");
            if (sumkey == null || "".equals(sumkey) || ",,".equals(sumkey)) {
                this.getModel().setValue("sumkeycols", ",material,");
            }
        }
        // The parameter object is built after the sumkeycols default is written, so that default
        // is part of the model it reads.
        EstimateSumRptParam rptParam = EstimateSumRptHelper.buildRptParam(model);

        // The warehouse group set comes from the filter of the current query parameter, not from
        // the queryParam argument.
        rptParam.setWarehsGroupSet(ReportUtil.getWarehsGroupSet(getQueryParam().getFilter()));

        // The parameter is stored under the full class name of EstimateSumRptParam as its key.
        this.getQueryParam().getCustomParam().put(EstimateSumRptParam.class.getName(), rptParam);

        // The parent's verifyQuery has the final say once all local checks pass.
        return super.verifyQuery(queryParam);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Fields without a branch here, such as mulcustomer, keep the lookup's own unfiltered list
        // even though the listener is attached to them.
        String key = e.getProperty().getName();
        if ("mulcalorg".equals(key)) {
            this.beforeF7Select4CalOrg(e);
        } else if ("mulcostaccount".equals(key)) {
            this.beforeF7Select4CostAccount(e);
        } else if ("startperiod".equals(key) || "endperiod".equals(key)) {
            this.beforeF7Select4Period(e);
        } else if ("mulstorageorg".equals(key)) {
            this.beforeF7Select4StorageOrg(e);
        } else if ("mulwarehouse".equals(key)) {
            // The warehouse lookup is narrowed through the shared helper by the selected
            // calculation orgs.
            ReportUtil.beforeF7Select4Warehouse(e, this.getModel(), "mulcalorg");
        } else if ("mullocation".equals(key)) {
            this.beforeF7Select4Location(e);
        } else if ("mulmaterial".equals(key) || "materialto".equals(key)) {
            // The material list and the upper bound of the material range share the same helper
            // filter.
            ReportUtil.beforeF7Select4Mulmaterial(getModel(), e);
        } else if ("mulowner".equals(key)) {
            this.beforeF7Select4Mulcalorgowner(e);
        } else if ("materialgroupstandard".equals(key)) {
            this.beforeMaterialgroupstandard(e);
        } else if ("mulmaterialgroup".equals(key)) {
            this.beforeF7SelectMaterialGroup(e);
        }else if ("multracknum".equals(key)){
            ReportUtil.beforeF7Select4MulTrackNum(e,this.getModel());
        }
    }

    /**
     * 限制货主为成本账簿核算体系中记账范围内的货主
     */
    private void beforeF7Select4Mulcalorgowner(BeforeF7SelectEvent e) {

        // 获取成本账簿
        DynamicObjectCollection costaccountList = getModel().getDataEntity(true)
            .getDynamicObjectCollection("mulcostaccount");
        // 判断是否有值
        if (costaccountList == null || costaccountList.size() == 0) {
            // 提示请选择成本账簿
            throw new KDBizException(ResManager.loadKDString("请填写成本账簿。", "ReportUtil_0", "fi-cal-common",
                new Object[0]));
        }

        // 判断成本账簿的核算体系中的记账范围是否填写
        QFilter q;
        // The owners allowed by the accounting system of each selected cost account are merged
        // into one set, so duplicates across accounts collapse.
        Set<Long> ownerIdSet = new HashSet<Long>();
        for (DynamicObject costaccount : costaccountList) {
            Long[] ownerIsArray = AccountingSysHelper
                .getOwners(costaccount.getDynamicObject("fbasedataid").getLong("id"));
            if (ownerIsArray != null && ownerIsArray.length > 0) {
                for (Long id : ownerIsArray) {
                    ownerIdSet.add(id);
                }
            }
        }
        // If no cost account has an owner range, the lookup is stopped with a message instead of
        // opening an empty list.
        if (ownerIdSet.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("成本账簿的核算体系中未设置记账范围。", "ReportUtil_1",
                "fi-cal-common", new Object[0]));
        }
        // The lookup then lists only owners whose id is in the merged set.
        q = new QFilter("id", "in", ownerIdSet);
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 限制货位的选择范围：根据仓库进行过滤。
     */
    private void beforeF7Select4Location(BeforeF7SelectEvent e) {
        DynamicObjectCollection warehouses = (DynamicObjectCollection) (this.getModel().getValue("mulwarehouse"));
        // id = -1 matches no row, so with no warehouse selected the location lookup opens empty.
        QFilter q = new QFilter("id", "=", -1L);
        if (warehouses != null && warehouses.size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : warehouses) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            // Locations come from SCMHelper for all selected warehouse ids together.
            q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 过滤库存组织：根据用户选择的核算组织反查存货组织
     */
    private void beforeF7Select4StorageOrg(BeforeF7SelectEvent e) {

        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true)
            .getDynamicObjectCollection("mulcalorg");
        // Same empty-list sentinel: without a calculation org no storage org can be picked.
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrgList != null && calOrgList.size() > 0) {
            Set<Long> storageOrgSet = new HashSet<Long>();
            for (final DynamicObject calOrg : calOrgList) {
                Long calOrgId = calOrg.getDynamicObject("fbasedataid").getLong("id");

                // The storage orgs of each calculation org are merged; an org shared by two
                // calculation orgs appears once.
                List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrgId);
                storageOrgSet.addAll(list);
            }
            q = new QFilter("id", "in", storageOrgSet);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 限制核算期间范围：根据成本账簿查询。
     */
    private void beforeF7Select4Period(BeforeF7SelectEvent e) {

        // Periods depend on the cost accounts, so the lookup refuses to open until one is chosen.
        DynamicObjectCollection costaccountList = this.getModel().getDataEntity(true)
            .getDynamicObjectCollection("mulcostaccount");
        if (costaccountList == null || costaccountList.size() == 0) {
            String errorMsg = ResManager.loadKDString("请选择成本账簿。", "StockGatherReportBplatForm_3",
                "fi-cal-report", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        // ReportUtil builds the allowed period filter from the cost accounts; null means none of
        // them has an enabled period, which is reported instead of showing the lookup.
        QFilter q = ReportUtil.getCostAccountNextPeriodOf(costaccountList);
        if (q == null) {
            String errorMsg = ResManager.loadKDString("该成本账簿未启用核算期间。", "StockGatherRptFormPlugin_5",
                "fi-cal-report", new Object[0]);
            throw new KDBizException(errorMsg);
        }

        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);

    }

    /**
     * 限制成本账簿范围：根据核算组织过滤。
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {

        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true)
            .getDynamicObjectCollection("mulcalorg");
        // Without a calculation org the id = -1 sentinel gives an empty cost account list.
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrgList != null && calOrgList.size() > 0) {
            Set<Long> calOrgIds = new HashSet<Long>();
            for (final DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            // Cost accounts are matched on their calorg field against every selected org id.
            q = new QFilter("calorg", "in", calOrgIds);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 选择成本核算组织，只能选择当前用户有权限的组织。
     */
    private void beforeF7Select4CalOrg(BeforeF7SelectEvent e) {
        Long userId = RequestContext.get().getCurrUserId();
        // Orgs come from the user's permission for this report form and the given permission item.
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_salesum_newrpt", "47150e89000000ac");
        // A null list applies no filter, so the lookup shows its default range.
        if (list != null) {
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    /**
     * 选择材料分组标准，根据核算组织过滤
     */
    private void beforeMaterialgroupstandard(BeforeF7SelectEvent e) {

        // 核算组织
        DynamicObjectCollection calOrgList = (DynamicObjectCollection) this.getModel().getValue("mulcalorg");
        // With no calculation org selected the standard lookup is not filtered at all.
        if (calOrgList == null || calOrgList.isEmpty()) {
            return;
        }
        Set<Long> materialIdSet = new HashSet<>(16);
        for (DynamicObject calOrg : calOrgList) {
            // The bd master data service is asked, once per org, for the material group standards
            // that apply to bd_material; the results are merged.
            Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd",
                "IMasterDataStandardService", "getGroupStandard", new Object[] {"bd_material",
                    calOrg.getDynamicObject("fbasedataid").getPkValue(), true});
            materialIdSet.addAll(ids);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("id",
            "in", materialIdSet));
    }

    /**
     * 材料分组的过滤
     */
    private void beforeF7SelectMaterialGroup(BeforeF7SelectEvent e) {

        // Only groups with status C are offered.
        QFilter qFilter = new QFilter("status", "=", "C");
        // 材料分组标准
        DynamicObject materialgroupstandard = (DynamicObject) this.getModel().getValue("materialgroupstandard");
        // This fixed standard id is used when no material group standard has been chosen.
        long matgroupstandardId = 730148448254487552L;
        if (materialgroupstandard != null) {
            matgroupstandardId = materialgroupstandard.getLong("id");
        }
        // The org ids of the selected calculation orgs are passed together to a single service
        // call.
        DynamicObjectCollection calOrgList = (DynamicObjectCollection) this.getModel().getValue("mulcalorg");

        final List<Long> orgIds = new ArrayList<>(1);
        for (DynamicObject calOrg : calOrgList) {
            orgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
        }
        // The service returns a QFilter for the groups visible to those orgs under the chosen
        // standard.
        QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
            "IMasterDataStandardService", "getGroupByOrgs", new Object[] {"bd_material",
                orgIds, matgroupstandardId, false});
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter.and(serviceResponse));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks reach itemClick, where only the print item is handled.
        this.addItemClickListeners("toolbarap");
        // Any listed field whose control is missing on the form is skipped by addF7Listener.
        this.addF7Listener(this, "mulcalorg", "mulcostaccount", "startperiod", "endperiod", "mulstorageorg",
            "mulwarehouse", "mullocation", "mulmaterial", "materialto", "mulcustomer", "multracknum", "mulowner",
            "materialgroupstandard", "mulmaterialgroup");
        ReportList report = (ReportList) this.getControl("reportlistap");
        // Only the material column hyperlink starts a drill-down; other hyperlink fields are
        // ignored.
        report.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                String key = evt.getFieldName();
                if ("material".equals(key)) {
                    hyperLinkMaterialNameClick(evt);
                }
            }
        });
    }

    /**
     * 跳转到销售明细报表
     */
    private void hyperLinkMaterialNameClick(HyperLinkClickEvent evt) {
        // A fresh query parameter is built for the target report, and the filter copied into it
        // comes from the query that produced the clicked row.
        ReportQueryParam queryParam = new ReportQueryParam();
        // The filter is cloned, so the changes below do not reach this report's own query filter.
        FilterInfo filter = (FilterInfo) this.getView().getQueryParam().getFilter().clone();

        DynamicObject row = (DynamicObject) evt.getRowData();

        String colsStr = filter.getString("showkeycols");
        // The leading and trailing commas of showkeycols produce empty tokens, which are dropped
        // from the set.
        String[] showKeyCols = colsStr.split(",");
        Set<String> showKeyColsSet = new HashSet<>(16);
        for (String showKeyCol : showKeyCols) {
            if (!StringUtils.isEmpty(showKeyCol)) {
                showKeyColsSet.add(showKeyCol);
            }
        }

        //货主
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "owner")) {

            // The owner filter item is chosen by owner type: bos_org goes to mulowner, bd_supplier
            // to mulsupplierownerfrom, bd_customer to mulcustomerownerfrom. Other types set no
            // owner.
            String ownerType = this.getModel().getDataEntity().getString("ownertypehead");
            DynamicObject info = row.getDynamicObject("owner");
            if ("bos_org".equals(ownerType)) {
                filter.getFilterItem("mulowner").setValue(info);
            } else if ("bd_supplier".equals(ownerType)) {
                filter.getFilterItem("mulsupplierownerfrom").setValue(info);
            } else if ("bd_customer".equals(ownerType)) {
                filter.getFilterItem("mulcustomerownerfrom").setValue(info);
            }
            filter.getFilterItem("ownertypehead").setValue(ownerType);
        }
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "storageorgunit")) {
            filter.getFilterItem("mulstorageorg").setValue(row.getDynamicObject("storageorgunit"));
        }
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "warehousegroup")) {
            DynamicObject warehsgroup = row.getDynamicObject("warehousegroup");
            // A row with no warehouse group is a sum over ungrouped warehouses, so the detail
            // query is flagged to return only rows with an empty group.
            if (warehsgroup == null) {
                filter.addFilterItem("onlyqueryemptygroup", true);
            } else {
                filter.getFilterItem("mulwarehsgroup").setValue(warehsgroup);
            }
        }
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "warehouse")) {
            filter.getFilterItem("mulwarehouse").setValue(row.getDynamicObject("warehouse"));
        }
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "location")) {
            // A blank or whitespace location keeps the location filter as it was copied.
            if (row.getString("location") == null || !StringUtils.isNotEmpty(row.getString("location").trim())) {
                // 不赋值
            } else {
                filter.getFilterItem("mullocation").setValue(row.getDynamicObject("location"));
            }
        }
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "customer")) {
            filter.getFilterItem("mulcustomer").setValue(row.getDynamicObject("customer"));
        }
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "lot")) {
            // The lot is added as a new filter item only when the row has a non-blank lot.
            if (row.getString("lot") == null || !StringUtils.isNotEmpty(row.getString("lot").trim())) {
                // 不赋值
            } else {
                filter.addFilterItem("lot", row.getString("lot"));
            }
        }
        // A bare bd_material object carrying only the row's material id is enough for the filter;
        // it is the sole material in the list and also the upper end of the material range.
        DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_material"));
        info.set("id", row.getDynamicObject("material").get("id"));
        DynamicObjectCollection coll = new DynamicObjectCollection();
        coll.add(info);
        filter.getFilterItem("mulmaterial").setValue(coll);
        filter.getFilterItem("materialto").setValue(info);
        // Start and end both take the row's period id, so the detail covers exactly that one
        // period.
        long periodid = row.getDynamicObject("period").getLong("id");
        filter.getFilterItem("startperiod").setValue(periodid);
        filter.getFilterItem("endperiod").setValue(periodid);

        // 核算策略账簿
        DynamicObject costaccount = new DynamicObject(MetadataServiceHelper.getDataEntityType("cal_bd_costaccount"));
        // As with material, only the id of the row's cost account is copied into a new one-item
        // collection.
        costaccount.set("id", row.getDynamicObject("costaccount").get("id"));
        DynamicObjectCollection costaccountcoll = new DynamicObjectCollection();
        costaccountcoll.add(costaccount);
        filter.getFilterItem("mulcostaccount").setValue(costaccountcoll);
        // 核算组织
        DynamicObject calOrg = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_org"));
        // The calculation org is narrowed the same way, to the row's org alone.
        calOrg.set("id", row.getDynamicObject("calorg").get("id"));
        DynamicObjectCollection calOrgcoll = new DynamicObjectCollection();
        calOrgcoll.add(calOrg);
        filter.getFilterItem("mulcalorg").setValue(calOrgcoll);
        // 材料大类
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "materialcategory")) {
            filter.getFilterItem("mulmatcategory").setValue(row.getDynamicObject("materialcategory"));
        }

        queryParam.setFilter(filter);

        // 传值
        FilterGrid grid = (FilterGrid) this.getControl("commonfs");

        // 过滤器的条件
        FilterCondition condition = SerializationUtils.fromJsonString(
                SerializationUtils.toJsonString(grid.getFilterGridState().getFilterCondition()), FilterCondition.class);

        // Properties are looked up in the grid's entity, which decides the compare type and the
        // field name used below.
        MainEntityType type = MetadataServiceHelper.getDataEntityType(grid.getEntityNumber());

        // The raw showkeycols tokens are used, empty strings included; only exact names are
        // matched.
        List<String> groupKeys = new ArrayList<>(Arrays.asList(showKeyCols));
        // 在汇总维度中的属性
        String[] needSendToDetail = {"tracknumber"};

        // Only tracknumber is passed on through the common filter grid rather than through a
        // filter item.
        for (String needSend : needSendToDetail) {
            if (groupKeys.contains(needSend)) {

                // 传值
                DynamicObject obj = row.getDynamicObject(needSend);

                SimpleFilterRow filterRow = new SimpleFilterRow();
                // Each added row carries the logic value "0".
                filterRow.setLogic("0");

                IDataEntityProperty pro = type.findProperty(needSend);

                // 弹性域字段不添加进去
                if (!(pro instanceof FlexProp)) {

                    // 基础资料过滤，字段要加.number
                    boolean isBaseData = pro instanceof BasedataProp;

                    // For base data the row compares on the number, so tracknumber becomes
                    // tracknumber.number when it is a BasedataProp.
                    needSend = isBaseData ? needSend + ".number" : needSend;

                    // A row with no tracking number becomes an is-null condition, so the detail
                    // shows records without one.
                    if (obj == null) {
                        // 空值
                        filterRow.setFieldName(needSend);
                        filterRow.setCompareType(getIsNull(pro));
                    } else {
                        filterRow.setFieldName(needSend);
                        filterRow.setCompareType(getEqual(pro));
                        List<FilterValue> vals = new ArrayList<>(1);
                        FilterValue fVal = new FilterValue();

                        // The value is read with the possibly suffixed name, so base data yields
                        // its number here.
                        Object val = row.get(needSend);

                        // 日期类型的值需要格式化
                        if (pro instanceof DateTimeProp && val instanceof Date) {
                            // Date values are turned into strings with the property's own date
                            // format before being sent.
                            val = ((DateTimeProp) pro).getDateFormat().format((Date) val);
                        }

                        fVal.setValue(val);
                        vals.add(fVal);
                        filterRow.setValue(vals);
                    }
                    condition.getFilterRow().add(filterRow);
                }
            }
        }

        // The detail report cal_saledetail_newrpt opens in a new main tab, with the narrowed
        // filter and the extended grid condition under the custom key commonfs.
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("cal_saledetail_newrpt");
        showParameter.setQueryParam(queryParam);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("commonfs", SerializationUtils.toJsonString(condition));

        this.getView().showForm(showParameter);
    }

    /**
     * A plain substring test, so "warehousegroup" also counts as containing "warehouse".
     */
    private boolean hasGroup(String groupType, String value) {
        return groupType.indexOf(value) >= 0;
    }

    private void addF7Listener(BeforeF7SelectListener form, String... f7Names) {
        // getControl is cast to BasedataEdit, and a missing control returns null and is skipped.
        BasedataEdit f7 = null;
        for (String f7Name : f7Names) {
            f7 = this.getControl(f7Name);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The parent handler runs before the field cascades below.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("mulcalorg".equals(key)) {
            this.calOrgChanged();
        } else if ("mulcostaccount".equals(key)) {
            this.costAccountChanged();
        } else if ("mulmaterial".equals(key)) {
            ReportUtil.mulMaterialChanged(this.getModel(), this.getView());
        } else if ("mulstorageorg".equals(key)) {
            this.mulStorageOrgChanged();
        } else if ("mulwarehouse".equals(key)) {
            this.mulWarehouseChanged();
        } else if ("startperiod".equals(key)) {
            this.startPeriodChanged();
        } else if ("endperiod".equals(key)) {
            this.endPeriodChanged();
        } else if ("ownertypehead".equals(key)) {
            ReportUtil.ownertypeChanged(this.getModel(), this.getView());
        } else if ("mulwarehsgroup".equals(key)) {
            ReportUtil.warehsgroupChanged(this.getModel());
        } else if ("showkeycols".equals(key)) {
            // showkeycols is first completed with required and parent dimensions, then the
            // sum-dimension combo is rebuilt from the completed value.
            this.changedShowKeyCols(e);
            this.rebuildSumKeyCols();
        } else if ("sumkeycols".equals(key)) {
            // Editing the sum dimensions pulls in their parent dimensions.
            this.changeSumKeyCols();
        } else if ("materialgroupstandard".equals(key)) {
            ReportUtil.materialGroupStdChanged(this.getModel());
        } else if ("mulmaterialgroup".equals(key)) {
            ReportUtil.materialGroupChanged(this.getModel());
        }
    }

    /**
     * 调整过滤器
     */

    private void resetFilterGrid() {
        // The grid's column list is rebuilt and replaced rather than edited in place.
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("commonfs");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns(); // 获取表头字段
        List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
        String fieldName = null;
        for (Map<String, Object> info : filterColumns) {
            fieldName = (String) info.get("fieldName");

            // 配置号描述不作为过滤字段
            if ("configuredcode.desc".equals(fieldName)) {
                continue;
            }

            // Columns are kept or dropped by the first segment of their field name; see
            // filterGrid.
            if (this.filterGrid(fieldName)) {
                cols.add(info);
            }
        }

        filterGrid.setFilterColumns(cols);
    }

    // 字段是否保留在过滤器中
    private boolean filterGrid(String fieldName) {
        // Only the part before the first dot counts. For example, warehouse.number gives
        // warehouse, which is removed, while a field without a dot is tested whole.
        String[] split = fieldName.split("\\.");
        Set<String> removedPros = new HashSet<>(16);
        removedPros.add("costaccount"); // 核算策略账簿
        removedPros.add("calorg"); // 核算组织
        removedPros.add("ownertype");// 货主类型
        removedPros.add("owner");// 货主
        removedPros.add("customer");// 客户
        removedPros.add("material"); // 材料
        removedPros.add("materialnum");// 材料编码(助记码)
        removedPros.add("storageorgunit");// 存货组织
        removedPros.add("warehouse");// 仓库
        removedPros.add("warehousegroup");// 仓库分组
        removedPros.add("location");// 货位
        removedPros.add("periodtype");// 期间类型
        removedPros.add("period");// 核算期间
        removedPros.add("blockflag");// 封存状态
        removedPros.add("writeoffstatus");// 冲销状态
        removedPros.add("writeoffperiod");// 冲销期间
        removedPros.add("baseunit");// 单位
        removedPros.add("currency");// 币种
        removedPros.add("precision");// 数量精度
        removedPros.add("amtprecision");// 金额精度
        removedPros.add("materialcategory");// 材料大类
        // These fields already have their own filter controls or are internal to the report, so
        // they are hidden from the common filter grid.
        return !removedPros.contains(split[0]);
    }

    // 核算组织、存货、成本账簿必选；汇总维度添加仓库分组、仓库、货位时，需要同时设置其上层字段
    private void changedShowKeyCols(PropertyChangedArgs e) {
        // For example, "warehouse," becomes
        // "warehouse,calorg,material,costaccount,warehousegroup,storageorgunit,": the three
        // required dimensions are added first, then the parents of warehouse.
        String colsStr = "";
        Object keyCols = this.getModel().getValue("showkeycols");
        Set<String> colsStrSet = new HashSet<>(16);
        if (keyCols != null) {
            colsStr = (String) keyCols;
            String[] colsStrs = colsStr.split(",");
            for (String col : colsStrs) {
                if (!StringUtils.isEmpty(col)) {
                    colsStrSet.add(col);
                }
            }
        }

        // Appends go onto the existing text, so the user's order is kept and each added name ends
        // with a comma.
        StringBuilder sb = new StringBuilder(colsStr);
        if (!colsStrSet.contains("calorg")) {
            sb.append("calorg");
            sb.append(",");
        }

        if (!colsStrSet.contains("material")) {
            sb.append("material");
            sb.append(",");
        }

        if (!colsStrSet.contains("costaccount")) {
            sb.append("costaccount");
            sb.append(",");
        }
        // 仓库分组必须带出存货组织
        if (colsStrSet.contains("warehousegroup") && !colsStrSet.contains("storageorgunit")) {

            sb.append("storageorgunit");
            sb.append(",");
        }
        // 仓库
        if (colsStrSet.contains("warehouse")) {
            if (!colsStrSet.contains("warehousegroup")) {

                sb.append("warehousegroup");
                sb.append(",");
            }
            // The builder is checked instead of the set, so a storageorgunit just added by the
            // warehouse group step is not added twice.
            if (!sb.toString().contains("storageorgunit")) {
                sb.append("storageorgunit");
                sb.append(",");
            }
        }
        // 货位
        if (colsStrSet.contains("location")) {
            // "warehouse," is matched with its comma so that "warehousegroup," does not count as
            // the warehouse itself.
            String nowSelectFields = sb.toString();
            if (!nowSelectFields.contains("warehouse,")) {

                sb.append("warehouse");
                sb.append(",");
            }
            if (!nowSelectFields.contains("warehousegroup")) {
                sb.append("warehousegroup");
                sb.append(",");
            }
            if (!nowSelectFields.contains("storageorgunit")) {
                sb.append("storageorgunit");
                sb.append(",");
            }
        }
        // The completed string is written back to the same field.
        this.getModel().setValue("showkeycols", sb.toString());
    }

    private void startPeriodChanged() {
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        if (startPeriod == null || endPeriod == null) {
            return;
        }
        // If the new start is after the end, the end moves to the start. For example, start 202405
        // with end 202403 sets the end to the start period.
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
        if (startPeriodNumber > endPeriodNumber) {
            this.getModel().setValue("endperiod", startPeriod.getPkValue());
        }
    }

    private void endPeriodChanged() {
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        if (startPeriod == null || endPeriod == null) {
            return;
        }
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
        // Mirror of startPeriodChanged: an end before the start pulls the start back to the end
        // period.
        if (startPeriodNumber > endPeriodNumber) {
            this.getModel().setValue("startperiod", endPeriod.getPkValue());
        }
    }

    private void mulWarehouseChanged() {

        // 清空货位
        this.getModel().setValue("mullocation", null);
    }

    private void mulStorageOrgChanged() {
        // Warehouses depend on the storage org, so they are cleared when it changes.
        this.getModel().setValue("mulwarehouse", null);
    }

    /***
     * 选择成本账簿：取各成本账簿的当前期间，最小的作为开始期间，最大的作为结束期间
     */
    private void costAccountChanged() {

        DynamicObjectCollection costaccounts = this.getModel().getDataEntity(true)
            .getDynamicObjectCollection("mulcostaccount");
        // With no cost account the period range has no source, so both periods are cleared.
        if (costaccounts == null || costaccounts.size() == 0) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
            return;
        }

        Set<Long> costaccountIdSet = new HashSet<Long>();
        for (DynamicObject costaccount : costaccounts) {
            costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
        }

        // Only cost accounts with a current period contribute; an account missing from the map is
        // skipped.
        Map<Long, DynamicObject> periods = PeriodHelper.getCurrentPeriods(costaccountIdSet);
        Set<Long> periodIds = new HashSet<Long>();
        for (Long costAccountId : costaccountIdSet) {
            DynamicObject period = periods.get(costAccountId);
            if (period != null) {
                periodIds.add(period.getLong("id"));
            }
        }

        if (periodIds.isEmpty()) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
            return;
        }

        // Start and end are chosen as the smallest and largest period id among the current
        // periods, not by year and number.
        Long maxid = Collections.max(periodIds);
        Long minid = Collections.min(periodIds);

        this.getModel().setValue("startperiod", periodIds.size() == 0 ? null : minid);
        this.getModel().setValue("endperiod", periodIds.size() == 0 ? null : maxid);

    }

    /**
     * 计价组织完成变动之后的操作 1. 计算成本账簿
     */
    private void calOrgChanged() {

        // 清空存货组织和货主
        IDataModel model = this.getModel();
        // The storage orgs and owners belong to the previous calculation orgs, so both are cleared
        // before the cost accounts are recomputed.
        model.setValue("mulstorageorg", null);

        model.setValue("mulowner", null);

        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true)
            .getDynamicObjectCollection("mulcalorg");
        // An empty org selection also clears the cost accounts.
        if (calOrgList == null || calOrgList.size() == 0) {
            model.setValue("mulcostaccount", null);
            return;
        }

        Set<Long> calOrgIds = new HashSet<Long>();
        for (DynamicObject calOrg : calOrgList) {
            calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
        }

        // All cost accounts of all selected orgs are set together, replacing the earlier
        // selection.
        Set<Long> costAccountIds = OrgHelper.getCostAccountIdsByCalOrg(calOrgIds);
        if (costAccountIds != null && costAccountIds.size() > 0) {
            this.getModel().setValue("mulcostaccount", costAccountIds.toArray());
        } else {
            this.getModel().setValue("mulcostaccount", null);
        }

        // The owner type header is reset to organisation after each org change.
        model.setValue("ownertypehead", "bos_org");

    }

    /**
     * 重新构造汇总维度的下拉列表
     */
    private void rebuildSumKeyCols() {
        String colsStr = (String) this.getModel().getValue("showkeycols");
        List<ComboItem> items = new ArrayList<>(16);
        if (!StringUtils.isEmpty(colsStr)) {
            String[] colsStrs = colsStr.split(",");
            // Only names that are properties of cal_saleestimate_cols become combo items, and each
            // item takes that property's display name.
            DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType("cal_saleestimate_cols").getProperties();
            for (String col : colsStrs) {
                if (col.isEmpty()) {
                    continue;
                }
                if (!properties.containsKey(col)) {
                    continue;
                }
                // Calculation org, cost account and owner type are never offered as sum
                // dimensions.
                if ("costaccount".equals(col) || "calorg".equals(col) || "ownertype".equals(col)) {
                    continue;
                }
                ComboItem item = null;
                if ("material".equals(col)) {
                    // 材料的下拉列表需要显示为 存货
                    item = new ComboItem(new LocaleString(ResManager.loadKDString("存货", "StockGatherReportBplatForm_1",
                        "fi-cal-report", new Object[0])), col);
                } else {
                    item = new ComboItem(((IDataEntityProperty) properties.get(col)).getDisplayName(), col);
                }
                items.add(item);
            }

        }

        // When no item qualifies, the combo keeps its previous items.
        if (items.size() > 0) {
            ComboEdit sumkeycols = this.getControl("sumkeycols");
            sumkeycols.setComboItems(items);
        }
    }

    /**
     * 汇总维度联动：仓库分组带出存货组织，仓库带出仓库分组和存货组织，货位带出仓库、仓库分组和存货组织
     */
    private void changeSumKeyCols() {
        // Unlike changedShowKeyCols, plain substring tests on the raw string are used. For
        // example, ",warehousegroup," gains "storageorgunit," and then the warehouse test matches
        // through "warehousegroup", adding nothing more.
        String colsStr = "";
        Object keyCols = this.getModel().getValue("sumkeycols");
        if (keyCols != null) {
            colsStr = (String) keyCols;
        }

        StringBuilder sb = new StringBuilder(colsStr);

        // 仓库分组
        if (colsStr.contains("warehousegroup") && !colsStr.contains("storageorgunit")) {
            sb.append("storageorgunit");
            sb.append(",");
        }
        // 仓库
        if (colsStr.contains("warehouse")) {
            if (!colsStr.contains("warehousegroup")) {
                sb.append("warehousegroup");
                sb.append(",");
            }
            if (!sb.toString().contains("storageorgunit")) {
                sb.append("storageorgunit");
                sb.append(",");
            }
        }

        // 货位
        if (colsStr.contains("location")) {
            String nowSelectFields = sb.toString();
            // The comma keeps a "warehousegroup" entry from counting as "warehouse".
            if (!nowSelectFields.contains("warehouse,")) {

                sb.append("warehouse");
                sb.append(",");
            }
            if (!nowSelectFields.contains("warehousegroup")) {
                sb.append("warehousegroup");
                sb.append(",");
            }
            if (!nowSelectFields.contains("storageorgunit")) {
                sb.append("storageorgunit");
                sb.append(",");
            }
        }
        // The expanded string is written back to sumkeycols.
        this.getModel().setValue("sumkeycols", sb.toString());
    }

    private String getIsNull(IDataEntityProperty pro) {
        // Item class fields need their own is-null compare type, item class type fields use the
        // combo-box variant, and the rest use plain ISNULL.
        if (pro instanceof ItemClassProp) {
            return CompareTypeEnum.ITEMCLASSISNULL.getId();
        }
        return pro instanceof ItemClassTypeProp ? CompareTypeEnum.COMBOBOXISNULL.getId() : CompareTypeEnum.ISNULL.getId();
    }

    private String getEqual(IDataEntityProperty pro) {
        // Chooses the equals compare type by property kind, in the same order as getIsNull.
        if (pro instanceof ItemClassProp) {
            return CompareTypeEnum.ITEMCLASSEQUALS.getId();
        }
        return pro instanceof ItemClassTypeProp ? CompareTypeEnum.CHECKBOXEQUAL.getId() : CompareTypeEnum.EQUAL.getId();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only the printview item is handled here.
        if ("printview".equals(key)) {
            this.printOperation();
        }
    }

    private void printOperation() {

        try {
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
            // Permitted orgs are read for this report entity in the cal app with the given
            // permission item; hasAll means every org is allowed.
            HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId,
                appInnerId, this.getView().getEntityId(), "4730fc9e000000ac");
            boolean hasAll = rs.hasAllOrgPerm();
            List<Long> hasPermOrgs = rs.getHasPermOrgs();

            // Printing needs at least one calculation org selected.
            if (this.getModel().getValue("mulcalorg") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空",
                    "StockDetailRptFormPlugin_8", "fi-cal-report", new Object[0]));
                return;
            }

            Object calOrg = this.getModel().getValue("mulcalorg");
            DynamicObjectCollection calOrgs = (DynamicObjectCollection) calOrg;

            Set<Long> orgs = new HashSet<Long>();

            for (DynamicObject calOrgDynamic : calOrgs) {

                // A null row adds id 0 instead of failing.
                orgs.add(calOrgDynamic == null ? 0L
                    : calOrgDynamic.getDynamicObject("fbasedataid")
                    .getLong("id"));

            }

            Set<Long> noPermOrgIds = new HashSet<>(16);

            // 循环判断权限问题，存在无权限的组织时不打印
            for (Long id : orgs) {
                // The first selected org outside the permitted list ends printing without a tip.
                if (!hasAll && hasPermOrgs != null && !hasPermOrgs.contains(id)) {
                    noPermOrgIds.add(id);
                    return;
                }
            }

            if (noPermOrgIds.size() > 0) {
                logger.info("print user has no permission==>{}", noPermOrgIds);
                return;
            }

            // getExportAllView resubmits the current query, so printing works from a fresh result.
            ReportView rptFormView = (ReportView) getExportAllView();
            if (rptFormView == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("没有需要打印的数据。", "StockDetailRptFormPlugin_3", "fi-cal-report",
                        new Object[0]));
                return;
            }

            // The list model holds the result rows and the page id of the printed report.
            ReportListModel listModel = (ReportListModel) rptFormView.getReportList().getReportModel();

            // 取到全部行数
            int rowCount = listModel.getRowCount();

            // An empty result is reported as nothing to print.
            if (rowCount <= 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("没有需要打印的数据。", "StockDetailRptFormPlugin_3", "fi-cal-report",
                        new Object[0]));

                return;
            }

            // 当前打印的formid
            String formId = "cal_salesum_newrpt";

            // A default template must exist for this form before any user template is considered.
            Object defaultTemplateId = PrintHelper.getDefaultTemplateId(formId);
            if (ObjectUtils.isEmpty(defaultTemplateId)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请设置打印默认模板。", "StockDetailRptFormPlugin_7", "fi-cal-report",
                        new Object[0]));
                return;
            }

            // 获取用户配置的打印模板
            String printName = formId + "_printsetting";
            // The user's print setting is stored as a JSON map under the form id plus
            // "_printsetting".
            String curPrintPattern = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(),
                printName);
            Map<String, String> printSetting = null;
            if (!StringUtils.isEmpty(curPrintPattern)) {
                printSetting = (Map<String, String>) SerializationUtils
                    .fromJsonString(curPrintPattern, Map.class);
            }
            if (defaultTemplateId == null && (printSetting == null || printSetting.isEmpty())) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请设置打印模板", "StockDetailRptFormPlugin_4", "fi-cal-report",
                        new Object[0]));
                return;
            }

            // 优先取用户配置的模板，否则取默认模板
            String templeteId = (printSetting != null && !StringUtils.isEmpty(printSetting.get("templateid")))
                ? printSetting.get("templateid")
                : defaultTemplateId == null ? null : defaultTemplateId.toString();

            if (StringUtils.isEmpty(templeteId)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请设置打印模板", "StockDetailRptFormPlugin_4", "fi-cal-report",
                        new Object[0]));
                return;
            }

            // One report print task is sent, tied to the list model's page and not to record ids,
            // and the output is a PDF in the user's language.
            PrintWork work = new PrintWork();
            PrintTask task = new PrintTask();
            task.setTplId(templeteId);
            task.setPageId(listModel.getPageId());
            task.setFormId("cal_salesum_newrpt");
            task.setPrintType("report");
            task.setPkIds(null);
            work.setTaskList(Collections.singletonList(task));
            work.setPrintLang(RequestContext.get().getLang().getLangTag());
            work.setExpType("pdf");// 打印的文件类型
            PrtAttach prtAttach = BosPrintServiceHelper.execPrint(work);
            // The download link is built from the domain URL, the print task id and the first
            // attachment's id, then opened in the browser.
            String url = UrlService.getDomainContextUrl() + "/api/print/download.do?taskId=%s&attachId=%s";
            url = String.format(url, prtAttach.getTaskId(),
                prtAttach.getAttachDetail().get(0).getAttachId());
            this.getView().openUrl(url);
        } catch (Exception e) {
            logger.error("SaleEstimateSumRptFormPlugin printOperation", e);

            this.getView().showTipNotification(
                ResManager.loadKDString("界面可能超时了，请试着点下刷新按钮。", "StockDetailRptFormPlugin_6", "fi-cal-report",
                    new Object[0]));
        }
    }

    /**
     * 异步渲染：获取全部导出数据的视图
     *
     * @return 报表列表的视图
     */
    public IFormView getExportAllView() {
        // The current query parameter is reused, so the data matches what the form last queried.
        ReportQueryParam queryParam = getQueryParam();
        ReportList reportList = (ReportList) this.getControl("reportlistap");

        asyncQuery(queryParam, reportList, null);

        // 得到报表列表的view对象
        IFormView rptFormView = reportList.getView();

        // The view of the list control is returned as the view whose list model printOperation
        // reads.
        return rptFormView;
    }

    private void asyncQuery(ReportQueryParam queryParam, ReportList reportList, String materialIds) {

        // The query parameter is cached under this form's page id, and the report model gets the
        // same page id, so the async task can find it.
        IReportCache cache = ReportCacheManager.getInstance().getCache();
        cache.setReportQueryParam(this.getView().getPageId(), queryParam);

        AbstractReportModel reportModel = (AbstractReportModel) reportList.getReportModel();
        reportModel.setPageId(this.getView().getPageId());
        // Async mode is set before the task is submitted; materialIds is passed through as given,
        // null from getExportAllView.
        reportList.setAsynQuery(true);
        reportList.submitTask(queryParam, materialIds);
    }

}
