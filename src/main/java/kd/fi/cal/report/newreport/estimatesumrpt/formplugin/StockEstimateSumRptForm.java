/*
 * Drives the filter form of a stock estimate summary report and hands its query, drill-down and
 * printing to the report framework. When a new form is created it fills accounting org, cost
 * account and periods from the current user's context. While the user edits, it keeps dependent
 * fields in step: orgs set cost accounts, cost accounts set periods, storage orgs clear
 * warehouses, and warehouses clear locations. Each F7 lookup is narrowed by the values already
 * chosen. Before a query it validates the model and passes an EstimateSumRptParam through the
 * query's custom params. Clicking a material cell opens the detail report filtered to that row's
 * group values. The print button runs the query asynchronously and opens a PDF download.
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
 * Registers itself as the BeforeF7SelectListener on the lookup fields, so every F7 restriction
 * below passes through beforeF7Select. The form model's fields (mulcalorg, mulcostaccount,
 * showkeycols, sumkeycols and others) are the only state that its handlers share.
 */
public class StockEstimateSumRptForm extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(StockEstimateSumRptForm.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 默认取用户所在组织
        Long userId = RequestContext.get().getCurrUserId();
        Long userOrgId = RequestContext.get().getOrgId();
        // Resolves the accounting org for this report's form id from the current user and org. A
        // null or zero result leaves the org, cost account and period fields empty.
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_stockestimate_sumrpt");
        if (calOrgId != null && calOrgId.longValue() != 0L) {
            Long[] ids = new Long[] {calOrgId};
            // Multi-select basedata fields are set with an array of primary keys, even when there
            // is a single value.
            getModel().setValue("mulcalorg", ids);
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
            if (costAccount != null) {
                getModel().setValue("mulcostaccount",
                    new Long[] {Long.valueOf(costAccount.getLong("id"))});
                // Called directly so the start and end periods take the new cost account's current
                // period as soon as the form opens.
                costAccountChanged();
            }
        }
        ReportUtil.setOwnerVisible(getModel(), this.getView(), "mulcalorg");
        // Trims the filter grid first, then builds the group-by combo from the default
        // showkeycols. Without this step the sumkeycols dropdown would have no items until
        // showkeycols changes.
        resetFilterGrid();
        // 显示分组设置
        rebuildSumKeyCols();
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        IDataModel model = this.getModel();
        // Passing true makes the data entity carry the multi-select collections read below. Each
        // element holds the referenced record under "fbasedataid".
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection calOrgList =
            dataEntity.getDynamicObjectCollection("mulcalorg");
        DynamicObjectCollection costaccountList =
            dataEntity.getDynamicObjectCollection("mulcostaccount");
        DynamicObject startPeriod =
            (DynamicObject)getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject)getModel().getValue("endperiod");
        // Org, cost account and both periods are mandatory. An empty collection is rejected in the
        // same way as null.
        if (calOrgList == null || calOrgList.size() == 0 || costaccountList == null
            || costaccountList.size() == 0 || startPeriod == null || endPeriod == null) {
            getView().showTipNotification(ResManager.loadKDString("请检查必录项",
                "StockGatherRptFormPlugin_0", "fi-cal-report", new Object[0]));
            return false;
        }
        String colsStr = (String)getModel().getValue("showkeycols");
        // An empty showkeycols stops the query with no message, because the report needs at least
        // one display column.
        if (StringUtils.isEmpty(colsStr)) {
            return false;
        }
        // 核算成本账簿(期间)
        Set<Long> costaccountIdSet = new HashSet<Long>();
        // 所有账簿的期间类型是否一致
        for (DynamicObject costaccount : costaccountList) {
            costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
        }
        Set<Object> calpolicyPeriodtype = new HashSet<Object>();
        // Loads each selected cost account's calculation policy period type. If the set holds more
        // than one distinct value, the accounts use different period calendars and one period
        // range cannot apply to all of them.
        DynamicObjectCollection costAccountInfoS = QueryServiceHelper.query("cal_bd_costaccount",
            "calpolicy.periodtype", new QFilter[] {new QFilter("id", "in", costaccountIdSet)});
        for (DynamicObject calpolicy : costAccountInfoS) {
            calpolicyPeriodtype.add(calpolicy.get("calpolicy.periodtype"));
        }
        if (calpolicyPeriodtype.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("所选账簿的期间类型不一致，不能同时选择。",
                "StockGatherRptFormPlugin_7", "fi-cal-report", new Object[0]));
            return false;
        }
        // 期间设置
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
        if (startPeriodNumber > endPeriodNumber) {
            getView().showTipNotification(
                ResManager.loadKDString("结束期间必须大于等于开始期间。", "SalesEstimateGroupRptFormPlugin_5",
                    "fi-cal-report", new Object[0]));
            return false;
        }
        // 只显示汇总行且未设置分组时，默认按物料分组
        if (dataEntity.getBoolean("onlyshowsumrow")) {
            String sumkey = dataEntity.getString("sumkeycols");
            if (sumkey == null || "".equals(sumkey) || ",,".equals(sumkey)) {
                getModel().setValue("sumkeycols", ",material,");
            }
        }
        // Built after the sumkeycols default above has been written, so the parameter sees the
        // fallback grouping.
        EstimateSumRptParam rptParam = EstimateSumRptHelper.buildRptParam(model);
        // 仓库分组
        rptParam.setWarehsGroupSet(ReportUtil.getWarehsGroupSet(getQueryParam().getFilter()));
        // 上下文透传
        getQueryParam().getCustomParam().put(EstimateSumRptParam.class.getName(), rptParam);
        return super.verifyQuery(queryParam);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Dispatches on the field whose lookup is opening. Registered fields that have no branch
        // here, such as mulcustomer, open with no filter added by this method.
        String key = e.getProperty().getName();
        if ("mulcalorg".equals(key)) {
            beforeF7Select4CalOrg(e);
        } else if ("mulcostaccount".equals(key)) {
            beforeF7Select4CostAccount(e);
        } else if ("startperiod".equals(key)
            || "endperiod".equals(key)) {
            beforeF7Select4Period(e);
        } else if ("mulstorageorg".equals(key)) {
            beforeF7Select4StorageOrg(e);
        } else if ("mulwarehouse".equals(key)) {
            ReportUtil.beforeF7Select4Warehouse(e, getModel(), "mulcalorg");
        } else if ("mullocation".equals(key)) {
            beforeF7Select4Location(e);
        } else if ("mulmaterial".equals(key)
            || "materialto".equals(key)) {
            ReportUtil.beforeF7Select4Mulmaterial(getModel(), e);
        } else if ("mulowner".equals(key)) {
            beforeF7Select4Mulcalorgowner(e);
        } else if ("materialgroupstandard".equals(key)) {
            beforeMaterialgroupstandard(e);
        } else if ("mulmaterialgroup".equals(key)) {
            beforeF7SelectMaterialGroup(e);
        } else if ("mulsupplier".equals(key)) {
            ReportUtil.beforeF7SelectMulSupplier(e, getModel());
        }
    }

    /**
     * Limits the owner lookup to the owners in the accounting systems of the selected cost
     * accounts. The owner sets of all accounts are merged, with duplicates removed by the set. The
     * method aborts with a business exception when no cost account is chosen or when the accounts
     * define no owner range.
     */
    private void beforeF7Select4Mulcalorgowner(BeforeF7SelectEvent e) {
        DynamicObjectCollection costaccountList =
            getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        if (costaccountList == null || costaccountList.size() == 0) {
            throw new KDBizException(
                ResManager.loadKDString("请填写成本账簿。", "ReportUtil_0", "fi-cal-common", new Object[0]));
        }
        Set<Long> ownerIdSet = new HashSet<Long>();
        for (DynamicObject costaccount : costaccountList) {
            Long[] ownerIsArray =
                AccountingSysHelper.getOwners(costaccount.getDynamicObject("fbasedataid").getLong("id"));
            if (ownerIsArray != null && ownerIsArray.length > 0) {
                for (Long id : ownerIsArray) {
                    ownerIdSet.add(id);
                }
            }
        }
        if (ownerIdSet.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("成本账簿的核算体系中未设置记账范围。", "ReportUtil_1",
                "fi-cal-common", new Object[0]));
        }
        QFilter q = new QFilter("id", "in", ownerIdSet);
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * A location list is meaningful only under chosen warehouses.
     */
    private void beforeF7Select4Location(BeforeF7SelectEvent e) {
        // 存放仓库的集合
        DynamicObjectCollection warehouses =
            (DynamicObjectCollection)getModel().getValue("mulwarehouse");
        // 未选仓库时过滤条件为-1，查不到数据
        QFilter q = new QFilter("id", "=", -1L);
        // The -1 id filter matches no row, so with no warehouse selected the location lookup shows
        // an empty list instead of every location.
        if (warehouses != null && warehouses.size() > 0) {
            Set<Long> set = new HashSet<Long>(16);
            for (DynamicObject info : warehouses) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            // The ids of the selected warehouses are collected, and SCMHelper expands them into
            // all of their location ids.
            q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
        }
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 将库存组织的F7过滤为所选核算组织对应的库存组织
     *
     * @param e:F7事件
     */
    private void beforeF7Select4StorageOrg(BeforeF7SelectEvent e) {
        // Merges the storage orgs attached to each selected accounting org. With no accounting org
        // chosen, the -1 id filter leaves the lookup empty.
        DynamicObjectCollection calOrgList = getModel().getDataEntity(true)
            .getDynamicObjectCollection("mulcalorg");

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
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Period choices depend on the cost account's calendar, so a cost account must be chosen
     * first. A null filter from ReportUtil means the accounts have no enabled accounting period,
     * and the lookup is aborted with that message.
     */
    private void beforeF7Select4Period(BeforeF7SelectEvent e) {
        // 1.填写成本账簿
        DynamicObjectCollection costaccountList =
            getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        if (costaccountList == null || costaccountList.size() == 0) {
            String errorMsg = ResManager.loadKDString("请选择成本账簿。", "StockGatherReportBplatForm_3",
                "fi-cal-report", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        // 2.条件是成本账簿当前期间之后一个期间
        QFilter q = ReportUtil.getCostAccountNextPeriodOf(costaccountList);
        if (q == null) {
            String errorMsg = ResManager.loadKDString("该成本账簿未启用核算期间。",
                "StockGatherRptFormPlugin_5", "fi-cal-report", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        // 过滤
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Shows only cost accounts whose calorg field is one of the selected accounting orgs. The -1
     * id filter leaves the list empty when no org is chosen.
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList = getModel().getDataEntity(true)
            .getDynamicObjectCollection("mulcalorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrgList != null && calOrgList.size() > 0) {
            Set<Long> calOrgIds = new HashSet<Long>();
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            q = new QFilter("calorg", "in", calOrgIds);
        }
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Restricts org choices to those the user is permitted for on this report's form and
     * permission item. When the helper returns null, no filter is set and the lookup is left
     * unrestricted.
     */
    private void beforeF7Select4CalOrg(BeforeF7SelectEvent e) {
        Long userId = RequestContext.get().getCurrUserId();
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_stockestimate_sumrpt",
            "47150e89000000ac");
        if (list != null) {
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    /**
     * Gathers the material group standards that each selected accounting org may use, from the
     * master-data service, and shows only those. With no org selected, the method returns early
     * and the lookup stays unfiltered.
     */
    private void beforeMaterialgroupstandard(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList =
            (DynamicObjectCollection)this.getModel().getValue("mulcalorg");
        if (calOrgList == null || calOrgList.isEmpty()) {
            return;
        }
        Set<Long> materialIdSet = new HashSet<Long>(16);
        for (DynamicObject calOrg : calOrgList) {
            Set<Long> ids = (Set<Long>)DispatchServiceHelper.invokeBizService("bd", "bd",
                "IMasterDataStandardService", "getGroupStandard",
                new Object[] {"bd_material", calOrg.getDynamicObject("fbasedataid").getPkValue(), Boolean.TRUE});
            materialIdSet.addAll(ids);
        }
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter()
            .setFilter(new QFilter("id", "in", materialIdSet));
    }

    /**
     * 根据物料分组标准和核算组织过滤物料分组
     *
     * @param e BeforeF7SelectEvent
     */
    private void beforeF7SelectMaterialGroup(BeforeF7SelectEvent e) {
        // 1. 只显示可用的
        QFilter qFilter = new QFilter("status", "=", "C");
        // 2. 分组标准
        DynamicObject materialgroupstandard =
            (DynamicObject)this.getModel().getValue("materialgroupstandard");
        // A fixed standard id is used when the user has not chosen a group standard.
        long matgroupstandardId = 730148448254487552L;// 默认的静态ID 材料分组
        if (materialgroupstandard != null) {
            matgroupstandardId = materialgroupstandard.getLong("id");
        }
        // 3. 同时满足核算组织
        DynamicObjectCollection calOrgList =
            (DynamicObjectCollection)this.getModel().getValue("mulcalorg");
        List<Long> orgIds = new ArrayList<Long>(1);
        for (DynamicObject calOrg : calOrgList) {
            orgIds.add(Long.valueOf(calOrg.getDynamicObject("fbasedataid").getLong("id")));
        }
        // The master-data service builds the org-and-standard filter. It is combined with the
        // status filter and appended to the list's existing QFilters; the other handlers replace
        // the filter with setFilter.
        QFilter serviceResponse =
            (QFilter)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
                "getGroupByOrgs", new Object[] {"bd_material", orgIds, matgroupstandardId, Boolean.FALSE});
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters()
            .add(qFilter.and(serviceResponse));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Needed for itemClick to receive the "printview" toolbar button.
        this.addItemClickListeners("toolbarap");
        // f7注册
        addF7Listener(this, "mulsupplier", "mulcalorg",
            "mulcostaccount", "startperiod",
            "endperiod", "mulstorageorg",
            "mulwarehouse", "mullocation",
            "mulmaterial", "materialto",
            "mulcustomer", "mulowner",
            "materialgroupstandard", "mulmaterialgroup");
        // 分录超链接注册
        ReportList report = this.getControl("reportlistap");
        report.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                String key = evt.getFieldName();
                // Only the material column drills down. Clicks on other hyperlink columns are
                // ignored.
                if ("material".equals(key)) {
                    hyperLinkMaterialNameClick(evt);
                }
            }
        });
    }

    /**
     * 超链接点击事件
     *
     * @param evt HyperLinkClickEvent
     */
    private void hyperLinkMaterialNameClick(HyperLinkClickEvent evt) {
        // Builds a detail-report query that reproduces the clicked row. It starts from a clone of
        // the current filter, overwrites the items that match the row's group values, and opens
        // the detail report in a new tab.
        ReportQueryParam queryParam = new ReportQueryParam();
        // 获得过滤条件
        FilterInfo filter = getView().getQueryParam().getFilter().clone();

        DynamicObject row = evt.getRowData();
        // Turns the comma-delimited column string into a set of non-blank keys. For example,
        // ",material,warehouse," becomes {material, warehouse}.
        String colsStr = filter.getString("showkeycols");
        String[] showKeyCols = colsStr.split(",");
        Set<String> showKeyColsSet = new HashSet<String>(16);
        for (String showKeyCol : showKeyCols) {
            if (!StringUtils.isEmpty(showKeyCol)) {
                showKeyColsSet.add(showKeyCol);
            }
        }

        // 货权单元
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "owner")) {
            // The header owner type decides which filter item receives the row's owner: org,
            // supplier or customer owner. The owner type itself is always copied across.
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
        // 库存组织
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "storageorgunit")) {
            filter.getFilterItem("mulstorageorg")
                .setValue(row.getDynamicObject("storageorgunit"));
        }
        // 仓库分组
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "warehousegroup")) {
            DynamicObject warehsgroup = row.getDynamicObject("warehousegroup");
            // A summary row with no warehouse group stands for ungrouped warehouses. In that case
            // a flag asks the detail report for empty groups only, instead of leaving the group
            // filter open.
            if (warehsgroup == null) {
                filter.addFilterItem("onlyqueryemptygroup", Boolean.valueOf(true));
            } else {
                filter.getFilterItem("mulwarehsgroup").setValue(warehsgroup);
            }
        }
        // 仓库
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "warehouse")) {
            filter.getFilterItem("mulwarehouse").setValue(row.getDynamicObject("warehouse"));
        }
        // 仓位
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "location") && row.getString("location") != null
            && StringUtils.isNotEmpty(row.getString("location").trim())) {
            filter.getFilterItem("mullocation").setValue(row.getDynamicObject("location"));
        }
        // 供应商
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "supplier")) {
            filter.getFilterItem("mulsupplier").setValue(row.getDynamicObject("supplier"));
        }
        // 批号
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "lot") && row.getString("lot") != null
            && StringUtils.isNotEmpty(row.getString("lot").trim())) {
            // Lot has no existing filter item, so it is added as a new item holding the plain
            // string.
            filter.addFilterItem("lot", row.getString("lot"));
        }
        // 物料
        DynamicObject info =
            new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_material"));
        info.set("id", row.getDynamicObject("material").get("id"));
        DynamicObjectCollection coll = new DynamicObjectCollection();
        coll.add(info);
        filter.getFilterItem("mulmaterial").setValue(coll);
        filter.getFilterItem("materialto").setValue(info);

        // 期间
        long periodid = row.getDynamicObject("period").getLong("id");
        filter.getFilterItem("startperiod").setValue(periodid);
        filter.getFilterItem("endperiod").setValue(periodid);
        // 成本账簿
        DynamicObject costaccount =
            new DynamicObject(MetadataServiceHelper.getDataEntityType("cal_bd_costaccount"));
        costaccount.set("id", row.getDynamicObject("costaccount").get("id"));
        DynamicObjectCollection costaccountcoll = new DynamicObjectCollection();
        costaccountcoll.add(costaccount);
        filter.getFilterItem("mulcostaccount").setValue(costaccountcoll);
        // 核算组织
        DynamicObject calOrg =
            new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_org"));
        calOrg.set("id", row.getDynamicObject("calorg").get("id"));
        DynamicObjectCollection calOrgcoll = new DynamicObjectCollection();
        calOrgcoll.add(calOrg);
        filter.getFilterItem("mulcalorg").setValue(calOrgcoll);
        // 物料分类
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "materialcategory")) {
            filter.getFilterItem("mulmatcategory")
                .setValue(row.getDynamicObject("materialcategory"));
        }
        queryParam.setFilter(filter);
        // 展开页面
        FilterGrid grid = this.getControl("commonfs");
        // A JSON round trip deep-copies the grid's condition, so the rows added below go only to
        // the detail report and not to the live filter grid.
        FilterCondition condition = SerializationUtils.fromJsonString(
                SerializationUtils.toJsonString(grid.getFilterGridState().getFilterCondition()), FilterCondition.class);
        MainEntityType type = MetadataServiceHelper.getDataEntityType(grid.getEntityNumber());

        // The raw split array is used here, so it may contain empty strings. They do no harm
        // because only the listed keys are looked up.
        List<String> groupKeys = new ArrayList<String>(Arrays.asList(showKeyCols));
        // 需要传到明细表的分组字段
        String[] needSendToDetail = {"tracknumber"};
        for (String needSend : needSendToDetail) {
            if (groupKeys.contains(needSend)) {
                DynamicObject obj = row.getDynamicObject(needSend);
                SimpleFilterRow filterRow = new SimpleFilterRow();
                filterRow.setLogic("0");
                IDataEntityProperty pro = type.findProperty(needSend);
                if (pro instanceof FlexProp) {
                    // 弹性域字段不传递
                    continue;
                }
                boolean isBaseData = pro instanceof BasedataProp;
                // Basedata fields are compared by code. For example, "tracknumber" becomes
                // "tracknumber.number", and the row value is read through that same path.
                needSend = isBaseData ? needSend + ".number" : needSend;
                // A null group value becomes an "is null" row. Otherwise an "equals" row is built,
                // and for both the comparison type is chosen by property kind.
                if (obj == null) {
                    filterRow.setFieldName(needSend);
                    filterRow.setCompareType(getIsNull(pro));
                } else {
                    filterRow.setFieldName(needSend);
                    filterRow.setCompareType(getEqual(pro));
                    List<FilterValue> vals = new ArrayList<FilterValue>(1);
                    FilterValue fVal = new FilterValue();
                    Object val = row.get(needSend);
                    // A java.sql.Date value is converted to a string with the property's own date
                    // format before it goes into the filter value.
                    if (pro instanceof DateTimeProp && val instanceof Date) {
                        val = ((DateTimeProp)pro).getDateFormat().format((Date)val);
                    }
                    fVal.setValue(val);
                    vals.add(fVal);
                    filterRow.setValue(vals);
                }
                condition.getFilterRow().add(filterRow);
            }
        }
        ReportShowParameter showParameter = new ReportShowParameter();
        // The detail report opens in a new main tab with the copied filter. The extended grid
        // condition travels as a JSON custom parameter under "commonfs".
        showParameter.setFormId("cal_stockestimate_dtl_rpt");
        showParameter.setQueryParam(queryParam);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 过滤界面返回数据
        showParameter.setCustomParam("commonfs", SerializationUtils.toJsonString(condition));

        this.getView().showForm(showParameter);
    }

    private boolean hasGroup(String groupType, String value) {
        return groupType.indexOf(value) >= 0;
    }

    private void addF7Listener(BeforeF7SelectListener form, String... f7Names) {
        // getControl returns null for a key the form lacks. Those names are skipped instead of
        // failing.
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
        super.propertyChanged(e);
        // Routes each field change to its cascade. A showkeycols change is first completed with
        // the columns it requires, and only then is the group-by combo rebuilt from the completed
        // value.
        String key = e.getProperty().getName();
        if ("mulcalorg".equals(key)) {
            calOrgChanged();
        } else if ("mulcostaccount".equals(key)) {
            costAccountChanged();
        } else if ("mulmaterial".equals(key)) {
            ReportUtil.mulMaterialChanged(getModel(), getView());
        } else if ("mulstorageorg".equals(key)) {
            mulStorageOrgChanged();
        } else if ("mulwarehouse".equals(key)) {
            mulWarehouseChanged();
        } else if ("startperiod".equals(key)) {
            startPeriodChanged();
        } else if ("endperiod".equals(key)) {
            endPeriodChanged();
        } else if ("ownertypehead".equals(key)) {
            ReportUtil.ownertypeChanged(getModel(), getView());
        } else if ("mulwarehsgroup".equals(key)) {
            ReportUtil.warehsgroupChanged(getModel());
        } else if ("showkeycols".equals(key)) {
            changedShowKeyCols(e);
            this.rebuildSumKeyCols();
        } else if ("sumkeycols".equals(key)) {
            changeSumKeyCols();
        } else if ("materialgroupstandard".equals(key)) {
            ReportUtil.materialGroupStdChanged(getModel());
        } else if ("mulmaterialgroup".equals(key)) {
            ReportUtil.materialGroupChanged(getModel());
        }
    }

    /**
     * 过滤面板去除汇总表不需要展示的条件项
     */
    private void resetFilterGrid() {
        // Drops from the filter panel the columns that the summary report sets through its own
        // header fields. It also drops "configuredcode.desc". Columns pass or fail as filterGrid
        // decides for their first path segment.
        FilterGrid filterGrid = getView().getControl("commonfs");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList<Map<String, Object>>(filterColumns.size());
        String fieldName = null;
        for (Map<String, Object> info : filterColumns) {
            fieldName = (String)info.get("fieldName");
            if ("configuredcode.desc".equals(fieldName)) {
                continue;
            }
            if (!filterGrid(fieldName)) {
                continue;
            }
            cols.add(info);
        }
        filterGrid.setFilterColumns(cols);
    }

    /**
     * 汇总表过滤条件中需要去除的条件字段
     *
     * @param fieldName 字段名称
     * @return 是否保留
     */
    private boolean filterGrid(String fieldName) {
        // Returns true to keep a column. Only the part before the first dot is tested:
        // "warehouse.number" gives "warehouse", which is removed, while a field with no listed
        // prefix is kept.
        String[] split = fieldName.split("\\.");
        Set<String> removedPros = new HashSet<String>(16);
        removedPros.add("costaccount");
        removedPros.add("calorg");
        removedPros.add("ownertype");
        removedPros.add("owner");
        removedPros.add("customer");
        removedPros.add("supplier");
        removedPros.add("material");
        removedPros.add("materialnum");
        removedPros.add("storageorgunit");
        removedPros.add("warehouse");
        removedPros.add("warehousegroup");
        removedPros.add("location");
        removedPros.add("periodtype");
        removedPros.add("period");
        removedPros.add("blockflag");
        removedPros.add("writeoffstatus");
        removedPros.add("writeoffperiod");
        removedPros.add("baseunit");
        removedPros.add("currency");
        removedPros.add("precision");
        removedPros.add("amtprecision");
        removedPros.add("materialgroup");
        removedPros.add("materialcategory");
        return !removedPros.contains(split[0]);
    }

    /**
     * 显示字段中补齐核算组织、存货、成本账簿及上级分组字段
     *
     * @param e PropertyChangedArgs
     */
    private void changedShowKeyCols(PropertyChangedArgs e) {

        // Keeps calorg, material and costaccount in showkeycols at all times and adds any missing
        // parent levels. For example, ",location," becomes
        // ",location,calorg,material,costaccount,warehouse,warehousegroup,storageorgunit,".
        String colsStr = "";
        Object keyCols = getModel().getValue("showkeycols");
        Set<String> colsStrSet = new HashSet<String>(16);
        if (keyCols != null) {
            colsStr = (String)keyCols;
            String[] colsStrs = colsStr.split(",");
            for (String col : colsStrs) {
                if (!StringUtils.isEmpty(col)) {
                    colsStrSet.add(col);
                }
            }
        }
        // The appends assume colsStr already ends with a comma. When the value is null, the result
        // starts without a leading separator, as in "calorg,material,costaccount,".
        StringBuilder sb = new StringBuilder(colsStr);
        if (!colsStrSet.contains("calorg")) {
            sb.append("calorg").append(",");
        }
        if (!colsStrSet.contains("material")) {
            sb.append("material").append(",");
        }
        if (!colsStrSet.contains("costaccount")) {
            sb.append("costaccount").append(",");
        }
        if (colsStrSet.contains("warehousegroup")
            && !colsStrSet.contains("storageorgunit")) {
            sb.append("storageorgunit").append(",");
        }
        if (colsStrSet.contains("warehouse")) {
            if (!colsStrSet.contains("warehousegroup")) {
                sb.append("warehousegroup").append(",");
            }
            // Checks the builder and not the original set, because the warehousegroup rule above
            // may already have appended storageorgunit. This avoids adding it twice.
            if (!sb.toString().contains("storageorgunit")) {
                sb.append("storageorgunit").append(",");
            }
        }
        if (colsStrSet.contains("location")) {
            String nowSelectFields = sb.toString();
            // The trailing comma stops "warehousegroup," from counting as the warehouse key.
            if (!nowSelectFields.contains("warehouse,")) {
                sb.append("warehouse").append(",");
            }
            if (!nowSelectFields.contains("warehousegroup")) {
                sb.append("warehousegroup").append(",");
            }
            if (!nowSelectFields.contains("storageorgunit")) {
                sb.append("storageorgunit").append(",");
            }
        }
        getModel().setValue("showkeycols", sb.toString());
    }

    /**
     * 期间联动
     */
    private void startPeriodChanged() {
        DynamicObject startPeriod =
            (DynamicObject)getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject)getModel().getValue("endperiod");
        if (startPeriod == null || endPeriod == null) {
            return;
        }
        // If the new start period falls after the end period, the end period is moved up to match.
        // For example, a start of 205 against an end of 203 sets the end to 205, and an empty side
        // leaves both unchanged.
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
        if (startPeriodNumber > endPeriodNumber) {
            getModel().setValue("endperiod", startPeriod.getPkValue());
        }
    }

    /**
     * 期间联动
     */
    private void endPeriodChanged() {
        DynamicObject startPeriod =
            (DynamicObject)getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject)getModel().getValue("endperiod");
        if (startPeriod == null || endPeriod == null) {
            return;
        }
        // The mirror of the start-period rule: an end earlier than the start pulls the start back
        // to the end.
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
        if (startPeriodNumber > endPeriodNumber) {
            getModel().setValue("startperiod", endPeriod.getPkValue());
        }
    }

    /**
     * 仓库变化时清空仓位
     */
    private void mulWarehouseChanged() {
        getModel().setValue("mullocation", null);
    }

    /**
     * 库存组织变化时清空仓库
     */
    private void mulStorageOrgChanged() {
        getModel().setValue("mulwarehouse", null);
    }

    /**
     * 成本账簿改变后，按各账簿当前期间的最小值和最大值设置开始和结束期间
     */
    private void costAccountChanged() {
        // Looks up the current period of each selected account. Accounts that have none are
        // skipped, and when no account has one, both periods are cleared.
        DynamicObjectCollection costaccounts = getModel().getDataEntity(true)
            .getDynamicObjectCollection("mulcostaccount");
        if (costaccounts != null && costaccounts.size() != 0) {
            Set<Long> costaccountIdSet = new HashSet<Long>();
            for (DynamicObject costaccount : costaccounts) {
                costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
            }
            Map<Long, DynamicObject> periods = PeriodHelper.getCurrentPeriods(costaccountIdSet);
            Set<Long> periodIds = new HashSet<Long>();
            for (Long costAccountId : costaccountIdSet) {
                DynamicObject period = periods.get(costAccountId);
                if (period != null) {
                    periodIds.add(period.getLong("id"));
                }
            }
            if (periodIds.isEmpty()) {
                getModel().setValue("startperiod", null);
                getModel().setValue("endperiod", null);
                return;
            }
            // Chooses by numeric period id. For example, current periods with ids 101 and 105 give
            // a start of 101 and an end of 105.
            Long maxid = Collections.max(periodIds);
            Long minid = Collections.min(periodIds);
            getModel().setValue("startperiod", periodIds.size() == 0 ? null : minid);
            getModel().setValue("endperiod", periodIds.size() == 0 ? null : maxid);
        } else {
            getModel().setValue("startperiod", null);
            getModel().setValue("endperiod", null);
        }
    }

    /**
     * 核算组织变化触发成本账簿变化
     */
    private void calOrgChanged() {
        IDataModel model = this.getModel();
        // 清空库存组织
        model.setValue("mulstorageorg", null);
        // 货权单元
        model.setValue("mulowner", null);
        // 获得多核算组织，根据核算组织清空/匹配成本账簿
        DynamicObjectCollection calOrgList = getModel().getDataEntity(true)
            .getDynamicObjectCollection("mulcalorg");
        if (calOrgList == null || calOrgList.size() == 0) {
            model.setValue("mulcostaccount", null);
        } else {
            Set<Long> calOrgIds = new HashSet<Long>();
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            // Replaces the cost account selection with every account of the chosen orgs. When
            // there are none, the selection is cleared.
            Set<Long> costAccountIds = OrgHelper.getCostAccountIdsByCalOrg(calOrgIds);
            if (costAccountIds != null && costAccountIds.size() > 0) {
                getModel().setValue("mulcostaccount", costAccountIds.toArray());
            } else {
                getModel().setValue("mulcostaccount", null);
            }
            // 核算组织改变后，货主按钮默认为核算组织
            model.setValue("ownertypehead", "bos_org");
        }
    }

    /**
     * 显示多种分组
     */
    private void rebuildSumKeyCols() {
        // Builds the group-by dropdown from the display columns. It leaves out blanks and the
        // fixed columns costaccount, calorg and ownertype, and keeps only names that are
        // properties of cal_stockestimate_sum_col. Items follow HashSet order, not the order in
        // showkeycols.
        String colsStr = (String)getModel().getValue("showkeycols");
        List<ComboItem> items = new ArrayList<ComboItem>(16);
        if (!StringUtils.isEmpty(colsStr)) {
            Set<String> colsSet = new HashSet<String>(Arrays.asList(colsStr.split(",")));
            colsSet.remove("");
            colsSet.remove("costaccount");
            colsSet.remove("calorg");
            colsSet.remove("ownertype");
            DataEntityPropertyCollection properties =
                EntityMetadataCache.getDataEntityType("cal_stockestimate_sum_col").getProperties();
            for (String col : colsSet) {
                if (!col.isEmpty() && properties.containsKey(col)) {
                    ComboItem item = null;
                    // Material gets a fixed localized label. Every other column takes its display
                    // name from the entity metadata.
                    if ("material".equals(col)) {
                        item = new ComboItem(
                            new LocaleString(ResManager.loadKDString("存货", "StockGatherReportBplatForm_1",
                                "fi-cal-report", new Object[0])),
                            col);
                    } else {
                        item = new ComboItem(((IDataEntityProperty)properties.get(col)).getDisplayName(), col);
                    }
                    items.add(item);
                }
            }
            // With material removed, the set size shows whether any grouping besides material
            // group exists. For example, "material,materialgroup" leaves {materialgroup}, which
            // has size 1, so the group-by field is disabled and the level field is shown.
            colsSet.remove("material");
            // 当存在物料分组字段时，显示级次字段，当存在除了物料分组之外的分组字段时，分组可操作;
            if (colsSet.contains("materialgroup")) {
                this.getView().setVisible(Boolean.TRUE, new String[] {"level"});
                if (colsSet.size() == 1) {
                    this.getView().setEnable(Boolean.FALSE, new String[] {"sumkeycols"});
                } else {
                    this.getView().setEnable(Boolean.TRUE, new String[] {"sumkeycols"});
                }
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[] {"sumkeycols"});
                this.getView().setVisible(Boolean.FALSE, new String[] {"level"});
            }
        }
        // When no item qualifies, the combo keeps its earlier items instead of being emptied.
        if (items.size() > 0) {
            ComboEdit sumkeycols = this.getControl("sumkeycols");
            sumkeycols.setComboItems(items);
        }
    }

    /**
     * 分组设置中补齐上级分组字段
     */
    private void changeSumKeyCols() {

        // Applies the same parent-level completion as changedShowKeyCols to the group-by value,
        // tested by substring on the raw string. It does not force calorg, material or
        // costaccount.
        String colsStr = "";
        Object keyCols = getModel().getValue("sumkeycols");
        if (keyCols != null) {
            colsStr = (String)keyCols;
        }
        StringBuilder sb = new StringBuilder(colsStr);
        if (colsStr.contains("warehousegroup") && !colsStr.contains("storageorgunit")) {
            sb.append("storageorgunit").append(",");
        }
        if (colsStr.contains("warehouse")) {
            if (!colsStr.contains("warehousegroup")) {
                sb.append("warehousegroup").append(",");
            }
            if (!sb.toString().contains("storageorgunit")) {
                sb.append("storageorgunit").append(",");
            }
        }
        if (colsStr.contains("location")) {
            String nowSelectFields = sb.toString();
            if (!nowSelectFields.contains("warehouse,")) {
                sb.append("warehouse").append(",");
            }
            if (!nowSelectFields.contains("warehousegroup")) {
                sb.append("warehousegroup").append(",");
            }
            if (!nowSelectFields.contains("storageorgunit")) {
                sb.append("storageorgunit").append(",");
            }
        }

        getModel().setValue("sumkeycols", sb.toString());
    }

    /**
     * 按属性类型取为空的比较方式
     *
     * @param pro 属性
     * @return 比较类型id
     */
    private String getIsNull(IDataEntityProperty pro) {
        // Item-class and item-class-type properties need their own null comparison ids. Every
        // other property uses the plain is-null comparison.
        if (pro instanceof ItemClassProp) {
            return CompareTypeEnum.ITEMCLASSISNULL.getId();
        }
        if (pro instanceof ItemClassTypeProp) {
            return CompareTypeEnum.COMBOBOXISNULL.getId();
        }
        return CompareTypeEnum.ISNULL.getId();
    }

    /**
     * 按属性类型取等于的比较方式
     *
     * @param pro 属性
     * @return 比较类型id
     */
    private String getEqual(IDataEntityProperty pro) {
        // Item-class properties compare with an item-class equals and item-class-type properties
        // with a checkbox equals. Every other property uses the plain equals.
        if (pro instanceof ItemClassProp) {
            return CompareTypeEnum.ITEMCLASSEQUALS.getId();
        }
        if (pro instanceof ItemClassTypeProp) {
            return CompareTypeEnum.CHECKBOXEQUAL.getId();
        }
        return CompareTypeEnum.EQUAL.getId();
    }

    /**
     * 打印
     *
     * @param evt ItemClickEvent
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only the "printview" button is handled here. Other buttons are left to the base class.
        String key = evt.getItemKey();
        if ("printview".equals(key)) {
            this.printOperation();
        }
    }

    private void printOperation() {
        try {
            // Reads the user's permitted orgs for the cost application on this form's entity and
            // print permission item. hasAll means no per-org limit applies.
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
            HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId,
                getView().getEntityId(), "4730fc9e000000ac");
            boolean hasAll = rs.hasAllOrgPerm();
            List<Long> hasPermOrgs = rs.getHasPermOrgs();
            if (getModel().getValue("mulcalorg") == null) {
                getView().showTipNotification(ResManager.loadKDString("核算组织不能为空",
                    "StockDetailRptFormPlugin_8", "fi-cal-report", new Object[0]));
                return;
            }
            Object calOrg = getModel().getValue("mulcalorg");
            DynamicObjectCollection calOrgs = (DynamicObjectCollection)calOrg;
            Set<Long> orgs = new HashSet<Long>();
            for (DynamicObject calOrgDynamic : calOrgs) {
                // A null collection entry is recorded as org id 0, not skipped.
                orgs.add(calOrgDynamic == null ? 0L
                    : calOrgDynamic.getDynamicObject("fbasedataid").getLong("id"));
            }

            // check permission
            Set<Long> noPermOrgIds = new HashSet<Long>(16);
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
            // Runs the current query into the report list so that the print service finds rows
            // under the same page id.
            ReportView rptFormView = (ReportView)getExportAllView();
            if (rptFormView == null) {
                getView().showTipNotification(ResManager.loadKDString("没有需要打印的数据。",
                    "StockDetailRptFormPlugin_3", "fi-cal-report", new Object[0]));
                return;
            }
            ReportListModel listModel = (ReportListModel)rptFormView.getReportList().getReportModel();
            int rowCount = listModel.getRowCount();
            if (rowCount <= 0) {
                getView().showTipNotification(ResManager.loadKDString("没有需要打印的数据。",
                    "StockDetailRptFormPlugin_3", "fi-cal-report", new Object[0]));
                return;
            }
            String formId = "cal_stockestimate_sumrpt";
            // A default template must exist for this form. Without one, printing stops with a tip.
            Object defaultTemplateId = PrintHelper.getDefaultTemplateId(formId);
            if (ObjectUtils.isEmpty(defaultTemplateId)) {
                getView().showTipNotification(ResManager.loadKDString("请设置打印默认模板。",
                    "StockDetailRptFormPlugin_7", "fi-cal-report", new Object[0]));
                return;
            }

            String printName = formId + "_printsetting";
            // The user's print setting is a JSON map saved under "<formId>_printsetting". Its
            // "templateid" takes precedence over the default template.
            String curPrintPattern = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(),
                printName);
            Map<String, String> printSetting = null;
            if (!StringUtils.isEmpty(curPrintPattern)) {
                printSetting = SerializationUtils.fromJsonString(curPrintPattern, Map.class);
            }
            if (defaultTemplateId == null && (printSetting == null || printSetting.isEmpty())) {
                getView().showTipNotification(ResManager.loadKDString("请设置打印模板",
                    "StockDetailRptFormPlugin_4", "fi-cal-report", new Object[0]));
                return;
            }
            String templeteId = printSetting != null && !StringUtils.isEmpty(printSetting.get("templateid"))
                ? printSetting.get("templateid") : defaultTemplateId == null ? null : defaultTemplateId.toString();
            if (StringUtils.isEmpty(templeteId)) {
                getView().showTipNotification(ResManager.loadKDString("请设置打印模板",
                    "StockDetailRptFormPlugin_4", "fi-cal-report", new Object[0]));
                return;
            }

            // Builds a single report-type print task tied to the list model's page id, so the
            // service prints the queried rows, not a set of records. Output is a PDF in the user's
            // language.
            PrintWork work = new PrintWork();
            PrintTask task = new PrintTask();
            task.setTplId(templeteId);

            task.setPageId(listModel.getPageId());
            task.setFormId("cal_stockestimate_sumrpt");

            task.setPrintType("report");
            task.setPkIds(null);
            work.setTaskList(Collections.singletonList(task));
            work.setPrintLang(RequestContext.get().getLang().getLangTag());
            work.setExpType("pdf");
            PrtAttach prtAttach = BosPrintServiceHelper.execPrint(work);
            // The download URL is built from the print task id and the first attachment's id, then
            // opened in the browser.
            String url = UrlService.getDomainContextUrl() + "/api/print/download.do?taskId=%s&attachId=%s";
            url = String.format(url, prtAttach.getTaskId(),
                ((PrtAttach.AttachDetail)prtAttach.getAttachDetail().get(0)).getAttachId());
            this.getView().openUrl(url);
        } catch (Exception e) {
            logger.error("StockEstimateSumRptFormPlugin printOperation", e);
            getView().showTipNotification(ResManager.loadKDString("界面可能超时了，请试着点下刷新按钮。",
                "StockDetailRptFormPlugin_6", "fi-cal-report", new Object[0]));
        }
    }

    /**
     * Submits the current query to the report list asynchronously and returns that list's view.
     * The print flow reads its row count and page id from this view.
     */
    public IFormView getExportAllView() {
        ReportQueryParam queryParam = getQueryParam();
        ReportList reportList = (ReportList)this.getControl("reportlistap");
        this.asyncQuery(queryParam, reportList, null);
        return reportList.getView();
    }

    /**
     * Saves the query parameter in the report cache under this view's page id and gives the report
     * model that same page id. Both must be set before submitting, so the task and any later print
     * task find the same cached query.
     */
    private void asyncQuery(ReportQueryParam queryParam, ReportList reportList, String materialIds) {
        IReportCache reportCache = ReportCacheManager.getInstance().getCache();
        reportCache.setReportQueryParam(this.getView().getPageId(), queryParam);
        AbstractReportModel reportModel = (AbstractReportModel)reportList.getReportModel();
        reportModel.setPageId(this.getView().getPageId());
        reportList.setAsynQuery(true);
        reportList.submitTask(queryParam, materialIds);
    }
}
