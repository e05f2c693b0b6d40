/*
 * Backs the stock estimate detail report's filter form and keeps its filter fields consistent with
 * each other. On a new page it picks a default accounting org, the cost account for that org and
 * the current period. After that, each field change clears or refills the fields that depend on
 * it. Each lookup list is narrowed by what is already chosen. Before a query runs, the form checks
 * the required fields, the period type and the period order, then stores an EstimateDtlRptParam in
 * the query's custom parameters. It also opens the source bill when a bill number link is clicked,
 * and prints the current result as a PDF through an asynchronous re-query.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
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
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.PrintHelper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptHelper;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;

/**
 * Acts as the report form plugin and as the before-lookup listener that registerListener attaches
 * to the filter's basedata fields, so beforeF7Select below receives every lookup on those fields.
 */
public class StockEstimateDtlRptForm extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only by printOperation, to log a permission refusal or a printing failure.
     */
    private static final Log logger = LogFactory.getLog(StockEstimateDtlRptForm.class);

    /**
     * 初始化
     * 设置默认核算组织和成本账簿
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults are filled only when an accounting org can be resolved for the user; owner
        // visibility and the filter grid are set up in either case.
        super.afterCreateNewData(e);
        Long userId = RequestContext.get().getCurrUserId();
        Long userOrgId = RequestContext.get().getOrgId();
        // The org is resolved from the current user, the user's current org and this report's form
        // id; a null or zero result skips every default below.
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_stockestimate_dtl_rpt");
        if (calOrgId != null && calOrgId != 0) {
            Long[] ids = {calOrgId};
            getModel().setValue("mulcalorg", ids);
            //默认成本账簿
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
            if (costAccount != null) {
                getModel().setValue("mulcostaccount", new Long[]{costAccount.getLong("id")});
                // Called directly so the start and end periods are filled from the default
                // account's current period as part of initialisation.
                costAccountChanged();
            }
        }
        //设置行政组织是否可见
        ReportUtil.setOwnerVisible(getModel(), getView(), "mulcalorg");
        // Runs whether or not a default org was found, so the grid's preset condition and trimmed
        // columns are always applied.
        resetFilterGrid();
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        IDataModel model=this.getModel();
        // The multi-basedata fields are read from the data entity as collections; each row holds
        // the chosen record under "fbasedataid".
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection calOrgList = dataEntity.getDynamicObjectCollection("mulcalorg");
        DynamicObjectCollection costaccountList = dataEntity.getDynamicObjectCollection("mulcostaccount");
        DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");

        // All four of accounting org, cost account, start period and end period are required; an
        // empty collection counts as missing.
        if (calOrgList == null || calOrgList.size()==0
                || costaccountList == null || costaccountList.size()==0
                || startPeriod == null
                || endPeriod == null) {
            getView().showTipNotification(ResManager.loadKDString("请检查必录项", "StockGatherRptFormPlugin_0", "fi-cal-report", new Object[0]));
            return false;
        }

        //检查期间类型是否一致
        Set<Long> costaccountIdSet = new HashSet<>();
        // Collects the real cost account ids from the "fbasedataid" of each multi-value row so
        // they can be looked up in one query.
        for (DynamicObject costaccount : costaccountList) {
            costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
        }
        Set<Object> calpolicyPeriodtype = new HashSet<>();
        // Reads the period type of each selected account's accounting policy; duplicate types
        // collapse in the set, so a size above one means the accounts use different calendars.
        DynamicObjectCollection costAccountInfoS = QueryServiceHelper.query("cal_bd_costaccount",
                "calpolicy.periodtype", new QFilter[]{new QFilter("id", "in", costaccountIdSet)});
        for (DynamicObject calpolicy : costAccountInfoS) {
            calpolicyPeriodtype.add(calpolicy.get("calpolicy.periodtype"));
        }

        if (calpolicyPeriodtype.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("所选账簿的期间类型不一致，不能同时选择。", "StockGatherRptFormPlugin_7", "fi-cal-report", new Object[0]));
            return false;
        }

        //检查期间范围
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
        if (startPeriodNumber > endPeriodNumber){
            getView().showTipNotification(ResManager.loadKDString("结束期间必须大于等于开始期间。", "SalesEstimateGroupRptFormPlugin_5", "fi-cal-report", new Object[0]));
            return false;
        }

        //封装查询参数
        EstimateDtlRptParam rptParam = EstimateDtlRptHelper.buildRptParam(model);
        rptParam.setWarehsGroupSet(ReportUtil.getWarehsGroupSet(getQueryParam().getFilter()));
        getQueryParam().getCustomParam().put(EstimateDtlRptParam.class.getName(), rptParam);
        // The base check still runs, and the query goes ahead only if it also passes.
        return super.verifyQuery(queryParam);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Sends toolbar clicks to itemClick, where only the print view item is handled.
        addItemClickListeners("toolbarap");

        //监听所有F7:
        this.addF7Listener(this, "mulsupplier", "mulcalorg", "mulcostaccount", "startperiod", "endperiod",
                "mulstorageorg", "mulwarehouse", "mullocation", "mulmaterial", "materialto",
                "materialgroupstandard", "mulmaterialgroup", "mulcustomer", "customerto", "mulbilltype", "mulowner");

        ReportList report = (ReportList) this.getControl("reportlistap");
        // Only clicks on the bill number column are handled; links in other columns are ignored.
        report.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                String key = evt.getFieldName();
                if ("billno".equals(key)) {
                    hyperLinkBillNoClick(evt);
                }
            }
        });
    }

    /**
     * 点击单据编号，打开单据
     */
    protected void hyperLinkBillNoClick(HyperLinkClickEvent evt) {
        // The row's bill number and cost account identify the source document; the cost account's
        // primary key is used in every filter below.
        DynamicObject row = (DynamicObject) evt.getRowData();
        String billnumber = row.getString("billno");
        DynamicObject costAccount = row.getDynamicObject("costaccount");

        Object costAccountId = costAccount.getPkValue();
        // Shared base filter: same cost account and bill status "C"; it is copied so the record
        // filter and the adjustment filter can each add conditions without touching the other.
        QFilter qFilter = new QFilter("costaccount", "=", costAccountId);
        qFilter.and("billstatus", "=", "C");
        QFilter recordQ = qFilter.copy();
        //共用的条件过滤单据编号
        recordQ.and("billnumber", "=", billnumber);
        //非拆分生成的入库记录
        recordQ.and("issplitcreate", "=", '0');
        recordQ.and("calbilltype", "=", "IN");

        // Adjustment-side filter matches business type "A", create type "B" or "H", and the bill
        // number under the field name "billno" rather than "billnumber".
        QFilter adjustQ = qFilter.copy();
        adjustQ.and("biztype", "=", "A");
        adjustQ.and("createtype", "in", new String[]{"B", "H"});
        adjustQ.and("billno", "=", billnumber);
        DynamicObject billRow = null;
        String billEntityNum = "cal_costrecord_subentity";
        //先查入库记账
        billRow = QueryServiceHelper.queryOne(billEntityNum, "id", recordQ.toArray());

        //再查归集调整
        if (billRow == null) {
            billEntityNum = "cal_costadjust_subentity";
            billRow = QueryServiceHelper.queryOne(billEntityNum, "id", adjustQ.toArray());
            //再查标准差异
            if (billRow == null) {
                billEntityNum = "cal_stdcostdiffbill";
                // The standard cost difference lookup reuses the same adjustment filter as the
                // cost adjustment lookup.
                billRow = QueryServiceHelper.queryOne(billEntityNum, "id", adjustQ.toArray());
            }
        }
        // An id of "0" is treated as not found; when no form matches, the click silently does
        // nothing.
        if (billRow != null && !"0".equals(billRow.getString("id"))) {
            String billid = billRow.getString("id");
            // Opens the found bill read-only in a new main tab.
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(billid);
            showParameter.setFormId(billEntityNum);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            getView().showForm(showParameter);
        }
    }

    /**
     * Attaches the same listener to each named basedata control in turn; a name with no control on
     * this view is skipped.
     */
    private void addF7Listener(BeforeF7SelectListener form, String... f7Names) {
        BasedataEdit f7 = null;
        for (String f7Name : f7Names) {
            f7 = this.getControl(f7Name);
            if (f7 != null)
                f7.addBeforeF7SelectListener(form);
        }
    }

    /**
     * 过滤F7
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Routes each lookup by field key to the method that sets its list filter; warehouse,
        // material and supplier rules are handled by ReportUtil, and keys not listed open
        // unfiltered.
        String key = e.getProperty().getName();
        if ("mulcalorg".equals(key)) {
            beforeF7Select4CalOrg(e);
            //成本账簿F7
        } else if ("mulcostaccount".equals(key)) {
            beforeF7Select4CostAccount(e);
            //期间范围
        } else if ("startperiod".equals(key) || "endperiod".equals(key)) {
            beforeF7Select4Period(e);
            //库存组织
        } else if ("mulstorageorg".equals(key)) {
            beforeF7Select4StorageOrg(e);
        } else if ("mulwarehouse".equals(key)) {
            ReportUtil.beforeF7Select4Warehouse(e, this.getModel(), "mulcalorg");
        } else if ("mullocation".equals(key)) {
            beforeF7Select4Location(e);
        } else if ("mulbilltype".equals(key)) {
            beforeF7Select4BillType(e);
            //物料
        } else if ("mulmaterial".equals(key) || "materialto".equals(key)) {
            ReportUtil.beforeF7Select4Mulmaterial(getModel(), e);
            //行政组织
        } else if ("mulowner".equals(key)) {
            beforeF7Select4Mulcalorgowner(e);
        } else if ("materialgroupstandard".equals(key)) {
            beforeMaterialgroupstandard(e);
        } else if ("mulmaterialgroup".equals(key)) {
            beforeF7SelectMaterialGroup(e);
        } else if ("mulsupplier".equals(key)) {
            ReportUtil.beforeF7SelectMulSupplier(e, this.getModel());
        }
    }

    /**
     * 单据类型F7，按通用设置中的业务类型过滤
     */
    private void beforeF7Select4BillType(BeforeF7SelectEvent e) {
        // Business type entries come from the common settings, under "purbiztype" and under
        // "ominbiztype"; the primary keys of both sets are merged.
        DynamicObject setting = CommonSettingHelper.getSettingObj();
        DynamicObjectCollection bizobjects = setting.getDynamicObjectCollection("purbiztype");
        DynamicObjectCollection ominBizobjects = setting.getDynamicObjectCollection("ominbiztype");
        bizobjects.addAll(ominBizobjects);
        Set<Object> set = new HashSet<>(16);
        for (DynamicObject bizobject : bizobjects) {
            set.add(bizobject.getDynamicObject("fbasedataid").getPkValue());
        }
        // The bill type list is limited to those whose number is among the collected keys, and
        // this replaces any existing list filter.
        QFilter q = new QFilter("number", "in", set);
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * The owner list is narrowed to the union of owners from the accounting system of every chosen
     * cost account.
     */
    private void beforeF7Select4Mulcalorgowner(BeforeF7SelectEvent e) {
        DynamicObjectCollection costaccountList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        if (costaccountList != null && costaccountList.size()!=0) {
            Set<Long> ownerIdSet = new HashSet<>();
            for (DynamicObject costaccount : costaccountList) {
                Long[] ownerIsArray = AccountingSysHelper.getOwners(costaccount.getDynamicObject("fbasedataid").getLong("id"));
                if (ownerIsArray != null && ownerIsArray.length > 0) {
                    for (Long id : ownerIsArray) {
                        ownerIdSet.add(id);
                    }
                }
            }
            // If no owner is configured for any chosen account, or no cost account is chosen, the
            // exception stops the lookup and shows its message instead of opening an empty list.
            if (ownerIdSet.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("成本账簿的核算体系中未设置记账范围。", "ReportUtil_1", "fi-cal-common", new Object[0]));
            }
            QFilter q = new QFilter("id", "in", ownerIdSet);
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        } else {
            throw new KDBizException(ResManager.loadKDString("请填写成本账簿。", "ReportUtil_0", "fi-cal-common", new Object[0]));
        }
    }

    @SuppressWarnings("unchecked")
    private void beforeMaterialgroupstandard(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList = (DynamicObjectCollection) getModel().getValue("mulcalorg");
        if (calOrgList != null && !calOrgList.isEmpty()) {
            Set<Long> materialIdSet = new HashSet<>(16);
            for (DynamicObject calOrg : calOrgList) {
                // Asks the master-data standard service for the material group standards available
                // to each accounting org, then merges the ids from all orgs into one filter.
                Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
                        "getGroupStandard", new Object[]{"bd_material", calOrg.getDynamicObject("fbasedataid").getPkValue(), true});
                materialIdSet.addAll(ids);
            }
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("id", "in", materialIdSet));
        }
    }

    private void beforeF7SelectMaterialGroup(BeforeF7SelectEvent e) {
        // Only groups in status "C" are offered, drawn from the chosen group standard or, when
        // none is chosen, from the fixed standard id below.
        QFilter qFilter = new QFilter("status", "=", "C");
        DynamicObject materialgroupstandard = (DynamicObject) this.getModel().getValue("materialgroupstandard");
        long matgroupstandardId = 730148448254487552L;
        if (materialgroupstandard != null) {
            matgroupstandardId = materialgroupstandard.getLong("id");
        }

        DynamicObjectCollection calOrgList = (DynamicObjectCollection) this.getModel().getValue("mulcalorg");
        List<Long> orgIds = new ArrayList<>(1);
        for (DynamicObject calOrg : calOrgList) {
            orgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
        }
        // The service returns a filter for the material groups visible to the chosen orgs under
        // that standard. It is ANDed with the status filter and appended to the list's existing
        // filters, not set in place of them.
        QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", orgIds, matgroupstandardId, false});
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter.and(serviceResponse));
    }


    /**
     * Locations depend on the chosen warehouses. With none chosen, the filter "id = -1" is kept
     * and the list shows nothing.
     */
    private void beforeF7Select4Location(BeforeF7SelectEvent e) {
        DynamicObjectCollection warehouses = (DynamicObjectCollection) getModel().getValue("mulwarehouse");

        QFilter q = new QFilter("id", "=", -1L);

        if (warehouses != null && warehouses.size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : warehouses) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            // Fetches every location id that belongs to the chosen warehouses, so the list offers
            // only locations inside them.
            q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
        }

        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Storage orgs are limited to the union of those linked to each chosen accounting org; with no
     * accounting org chosen, the "id = -1" filter keeps the list empty.
     */
    private void beforeF7Select4StorageOrg(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");

        QFilter q = new QFilter("id", "=", -1L);
        if (calOrgList != null && calOrgList.size() > 0) {
            Set<Long> storageOrgSet = new HashSet<>();
            for (DynamicObject calOrg : calOrgList) {
                Long calOrgId = calOrg.getDynamicObject("fbasedataid").getLong("id");
                List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrgId);
                storageOrgSet.addAll(list);
            }
            q = new QFilter("id", "in", storageOrgSet);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Both the start and the end period lookup use the chosen cost accounts, read here into the
     * variable calOrgList, and need at least one account or they throw.
     */
    private void beforeF7Select4Period(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        if (calOrgList == null || calOrgList.size()==0) {
            String errorMsg = ResManager.loadKDString("请选择成本账簿。", "StockGatherReportBplatForm_3", "fi-cal-report", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        // ReportUtil builds the period filter from the chosen accounts; a null result is treated
        // as the accounts having no enabled accounting period and stops the lookup with a message.
        QFilter q = ReportUtil.getCostAccountNextPeriodOf(calOrgList);
        if (q == null) {
            String errorMsg = ResManager.loadKDString("该成本账簿未启用核算期间。", "StockGatherRptFormPlugin_5", "fi-cal-report", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Cost accounts are offered only for the chosen accounting orgs, matched through their
     * "calorg" field.
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");

        //未选核算组织时不显示任何账簿
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrgList != null && calOrgList.size() > 0) {
            Set<Long> calOrgIds = new HashSet<>();
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            q = new QFilter("calorg", "in", calOrgIds);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);

    }

    private void beforeF7Select4CalOrg(BeforeF7SelectEvent e) {
        Long userId = RequestContext.get().getCurrUserId();
        // Orgs are limited to those the user holds the given permission item for on this report;
        // if the helper returns null, no filter is applied.
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_stockestimate_dtl_rpt", "47150e89000000ac");
        if (list != null) {
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    /**
     * 数据变更事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Dispatches by the changed field's key; each handler clears or refills the fields that
        // depend on it, and any other key gets only the base handling.
        super.propertyChanged(e);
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
        } else if ("ownertypehead".equals(key)) {//货主类型变化
            ReportUtil.ownertypeChanged(getModel(), getView());
        } else if ("mulwarehsgroup".equals(key)) {//仓库组变化
            ReportUtil.warehsgroupChanged(getModel());
        } else if ("materialgroupstandard".equals(key)){//物料分组标准变化
            ReportUtil.materialGroupStdChanged(getModel());
        } else if ("mulmaterialgroup".equals(key)) {
            ReportUtil.materialGroupChanged(getModel());
        }
    }

    /**
     * 结束期间变化
     */
    private void endPeriodChanged() {
        // Keeps the range ordered by pulling the start back to the end when the new end is
        // earlier, for example start 512 and new end 503 sets the start to period 503. Nothing
        // happens while either period is empty.
        DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
        if (startPeriod == null || endPeriod == null)
            return;
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
        //开始期间大于结束期间时
        if (startPeriodNumber > endPeriodNumber) {
            getModel().setValue("startperiod", endPeriod.getPkValue());
        }
    }

    /**
     * 开始期间变化
     */
    private void startPeriodChanged() {
        // Mirror of endPeriodChanged: when the new start is later than the end, the end is moved
        // forward to the start.
        DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");

        if (startPeriod == null || endPeriod == null)
            return;
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
        //开始期间大于结束期间时
        if (startPeriodNumber > endPeriodNumber) {
            getModel().setValue("endperiod", startPeriod.getPkValue());
        }
    }

    /**
     * Clears chosen locations, since they may not belong to the new warehouses.
     */
    private void mulWarehouseChanged() {
        getModel().setValue("mullocation", null);
    }

    /**
     * Clears chosen warehouses when the storage org selection changes.
     */
    private void mulStorageOrgChanged() {
        getModel().setValue("mulwarehouse", null);
    }

    /**
     * 成本账簿变换
     */
    private void costAccountChanged() {
        // No cost account clears both periods; otherwise the range is set from each account's
        // current period.
        DynamicObjectCollection costaccounts = getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        if (costaccounts == null || costaccounts.size()==0) {
            getModel().setValue("startperiod", null);
            getModel().setValue("endperiod", null);
        } else {
            Set<Long> costaccountIdSet = new HashSet<>();
            for (DynamicObject costaccount : costaccounts) {
                costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
            }
            Map<Long, DynamicObject> periods = PeriodHelper.getCurrentPeriods(costaccountIdSet);
            Set<Long> periodIds = new HashSet<>();
            // Accounts without a current period are skipped; if none of them has one, both periods
            // are cleared.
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
            // The start gets the smallest current period id and the end the largest, so this
            // ordering is by id value, not by year and period number.
            Long maxid = Collections.max(periodIds);
            Long minid = Collections.min(periodIds);
            getModel().setValue("startperiod", (periodIds.size() == 0) ? null : minid); // 设置为当前期间
            getModel().setValue("endperiod", (periodIds.size() == 0) ? null : maxid); // 设置为当前期间

        }
    }

    /**
     * 核算组织变换
     */
    private void calOrgChanged() {
        // Storage org and owner are always cleared, because their lookups depend on the accounting
        // orgs.
        IDataModel model = getModel();

        model.setValue("mulstorageorg", null);
        model.setValue("mulowner", null);

        DynamicObjectCollection calOrgList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        if (calOrgList == null || calOrgList.size()==0) {
            model.setValue("mulcostaccount", null);
        } else {

            Set<Long> calOrgIds = new HashSet<>();
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }

            // The cost account field is replaced with every cost account of the chosen orgs, or
            // cleared when there are none or no orgs are chosen.
            Set<Long> costAccountIds = OrgHelper.getCostAccountIdsByCalOrg(calOrgIds);
            if (costAccountIds != null && costAccountIds.size() > 0) {
                getModel().setValue("mulcostaccount", costAccountIds.toArray());
            } else {
                getModel().setValue("mulcostaccount", null);
            }

            // Owner type is reset to "bos_org" only when at least one org is chosen.
            model.setValue("ownertypehead", "bos_org");

        }
    }

    private void resetFilterGrid() {
        // A preset condition can be passed in as a JSON string under the "commonfs" custom
        // parameter; when present and non-empty, it is deserialised and applied to the common
        // filter grid.
        FilterGrid filterGrid = getView().getControl("commonfs");
        FormShowParameter fsp = getView().getFormShowParameter();
        String openParamStr = (String) fsp.getCustomParam("commonfs");
        if (openParamStr != null && !StringUtils.isEmpty(openParamStr)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(openParamStr, FilterCondition.class);
            if (filterCondition != null) {
                filterGrid.SetValue(filterCondition);
            }
        }
        // Rebuilds the grid's column list, dropping "configuredcode.desc" and every column whose
        // first path segment filterGrid rejects.
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
        String fieldName = null;
        for (Map<String, Object> info : filterColumns) {
            fieldName = (String) info.get("fieldName");
            if ("configuredcode.desc".equals(fieldName)) {
                continue;
            }

            if (filterGrid(fieldName)) {
                cols.add(info);
            }
        }
        filterGrid.setFilterColumns(cols);
    }

    /**
     * Returns true to keep a column. Only the text before the first dot is checked, so
     * "material.number" is dropped because "material" is in the set. The set is rebuilt on every
     * call.
     */
    private boolean filterGrid(String fieldName) {
        String[] split = fieldName.split("\\.");
        Set<String> removedPros = new HashSet<>(16);
        removedPros.add("costaccount");
        removedPros.add("calorg");
        removedPros.add("ownertype");
        removedPros.add("owner");
        removedPros.add("ownernum");
        removedPros.add("supplier");
        removedPros.add("suppliernum");
        removedPros.add("customer");
        removedPros.add("customernum");
        removedPros.add("material");
        removedPros.add("materialnum");
        removedPros.add("storageorgunit");
        removedPros.add("storageorgunitnum");
        removedPros.add("warehousenum");
        removedPros.add("warehouse");
        removedPros.add("warehousegroup");
        removedPros.add("warehousegroupnum");
        removedPros.add("location");
        removedPros.add("locationnum");
        removedPros.add("periodtype");
        removedPros.add("period");
        removedPros.add("blockflag");
        removedPros.add("writeoffstatus");
        removedPros.add("writeoffperiod");
        removedPros.add("baseunit");
        removedPros.add("currency");
        removedPros.add("bookdate");
        removedPros.add("bizdate");
        removedPros.add("billtype");
        removedPros.add("writeoffendperiod");
        removedPros.add("auditdate");
        removedPros.add("billno");
        removedPros.add("subentryid");
        removedPros.add("entryid");
        removedPros.add("matmodel");
        removedPros.add("group");
        removedPros.add("assist");
        removedPros.add("beforeperiodwfqty");
        removedPros.add("beforeperiodwfamount");
        removedPros.add("materialcategory");
        return !removedPros.contains(split[0]);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base handling runs first; only the "printview" item triggers printing here.
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("printview".equals(key)) {
            printOperation();
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void printOperation() {
        try {
            // Reads the user's org permissions for this form's print permission item within the
            // "cal" app.
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
            HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, this.getView().getEntityId(), "4730fc9e000000ac");
            boolean hasAll = rs.hasAllOrgPerm();
            List<Long> hasPermOrgs = rs.getHasPermOrgs();

            // A missing accounting org value stops printing with a tip.
            if (getModel().getValue("mulcalorg") == null) {
                getView().showTipNotification(ResManager.loadKDString("核算组织不能为空", "StockDetailRptFormPlugin_8", "fi-cal-report", new Object[0]));
                return;
            }
            Object calOrg = getModel().getValue("mulcalorg");
            DynamicObjectCollection calOrgs = (DynamicObjectCollection) calOrg;
            Set<Long> orgs = new HashSet<>();
            for (DynamicObject calOrgDynamic : calOrgs) {
                // A null row in the collection is recorded as org id 0.
                orgs.add(calOrgDynamic == null ? 0L : calOrgDynamic.getDynamicObject("fbasedataid").getLong("id"));
            }
            Set<Long> noPermOrgIds = new HashSet<>(16);
            for (Long id : orgs) {
                // An org passes when the user has all-org permission, when the permitted-org list
                // is null, or when that list contains its id. The loop returns at the first org
                // that fails, so printing stops without a message.
                boolean hasPerm = hasAll || hasPermOrgs == null || hasPermOrgs.contains(id);
                if (!hasPerm) {
                    noPermOrgIds.add(id);
                    return;
                }
            }
            if (noPermOrgIds.size() > 0) {
                logger.info("print user has no permission==>{}", noPermOrgIds);
                return;
            }

            // The current query is resubmitted asynchronously first; with no view, or a model with
            // no rows, there is nothing to print.
            ReportView rptFormView = (ReportView) getExportAllView();
            if (rptFormView == null) {
                getView().showTipNotification(ResManager.loadKDString("没有需要打印的数据。", "StockDetailRptFormPlugin_3", "fi-cal-report", new Object[0]));
                return;
            }

            ReportListModel listModel = (ReportListModel) rptFormView.getReportList().getReportModel();
            int rowCount = listModel.getRowCount();
            if (rowCount <= 0) {
                getView().showTipNotification(ResManager.loadKDString("没有需要打印的数据。", "StockDetailRptFormPlugin_3", "fi-cal-report", new Object[0]));
                return;
            }


            String formId = "cal_stockestimate_dtl_rpt";

            // Printing needs a default template for this report; an empty one stops with a tip.
            Object defaultTemplateId = PrintHelper.getDefaultTemplateId(formId);
            if (ObjectUtils.isEmpty(defaultTemplateId)) {
                getView().showTipNotification(ResManager.loadKDString("请设置打印默认模板。", "StockDetailRptFormPlugin_7", "fi-cal-report", new Object[0]));
                return;
            }

            // The user's saved print setting is a JSON map under the key formId + "_printsetting";
            // its "templateid" is used when set, otherwise the default template id.
            String printName = formId + "_printsetting";
            String curPrintPattern = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), printName);
            Map<String, String> printSetting = null;
            if (!StringUtils.isEmpty(curPrintPattern)) {
                printSetting = (Map) SerializationUtils.fromJsonString(curPrintPattern, Map.class);
            }
            if (defaultTemplateId == null && (printSetting == null || printSetting.isEmpty())) {
                getView().showTipNotification(ResManager.loadKDString("请设置打印模板", "StockDetailRptFormPlugin_4", "fi-cal-report", new Object[0]));
                return;
            }

            String templeteId = printSetting != null && !StringUtils.isEmpty(printSetting.get("templateid")) ? printSetting.get("templateid") : (defaultTemplateId == null ? null : defaultTemplateId.toString());
            if (StringUtils.isEmpty(templeteId)) {
                getView().showTipNotification(ResManager.loadKDString("请设置打印模板", "StockDetailRptFormPlugin_4", "fi-cal-report", new Object[0]));
                return;
            }

            // Builds one report-type print task for the current list page, with no primary keys,
            // in the request's language and exported as PDF.
            PrintWork work = new PrintWork();
            PrintTask task = new PrintTask();
            task.setTplId(templeteId);
            task.setPageId(listModel.getPageId());
            task.setFormId("cal_stockestimate_dtl_rpt");
            task.setPrintType("report");
            task.setPkIds(null);
            work.setTaskList(Collections.singletonList(task));
            work.setPrintLang(RequestContext.get().getLang().getLangTag());
            work.setExpType("pdf");
            PrtAttach prtAttach = BosPrintServiceHelper.execPrint(work);
            // The download URL is built from the print task id and the first attachment, then
            // opened in the browser.
            String url = UrlService.getDomainContextUrl() + "/api/print/download.do?taskId=%s&attachId=%s";
            url = String.format(url, prtAttach.getTaskId(), ((PrtAttach.AttachDetail) prtAttach.getAttachDetail().get(0)).getAttachId());
            getView().openUrl(url);
        } catch(Exception e) {
            logger.error("StockDetailRptFormPlugin printOperation", e);
            getView().showTipNotification(ResManager.loadKDString("界面可能超时了，请试着点下刷新按钮。", "StockDetailRptFormPlugin_6", "fi-cal-report", new Object[0]));
        }
    }

    public IFormView getExportAllView() {
        // Submits the current query again and returns the report list's view, which printOperation
        // reads the row count and page id from.
        ReportQueryParam queryParam = getQueryParam();
        ReportList reportList = (ReportList) this.getControl("reportlistap");
        asyncQuery(queryParam, reportList, null);
        return reportList.getView();
    }

    private void asyncQuery(ReportQueryParam queryParam, ReportList reportList, String materialIds) {
        // The query parameter is cached under this view's page id, and the report model is bound
        // to the same page id, so the submitted task can find the parameter.
        IReportCache reportCache = ReportCacheManager.getInstance().getCache();
        reportCache.setReportQueryParam(getView().getPageId(), queryParam);
        AbstractReportModel reportModel = (AbstractReportModel) reportList.getReportModel();
        reportModel.setPageId(getView().getPageId());
        reportList.setAsynQuery(true);
        // Runs the query as an asynchronous task; materialIds is passed through unchanged, and the
        // only caller passes null.
        reportList.submitTask(queryParam, materialIds);
    }

}
