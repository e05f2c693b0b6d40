/*
 * Drives the query panel of an outbound estimate detail report. When the form is created it fills
 * in defaults: the accounting org, then that org's cost account, then the periods, with
 * costAccountChanged called directly. Each lookup (F7) is narrowed by the values already chosen in
 * the data model, and property changes clear or re-default the fields that depend on them.
 * verifyQuery checks the required fields and then stores an EstimateDtlRptParam in the query's
 * custom parameters. Other handlers open the matching cost record when a bill number is clicked,
 * and print the full report result as a PDF after an org permission check.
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
 * 发出暂估详情【报表】
 */

public class SaleEstimateDtlRptForm extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(SaleEstimateDtlRptForm.class);

    /**
     * Prefills the header from the current user's login org. Multi-select fields are set with
     * arrays of ids. When no accounting org resolves (null or 0), the org, cost account and
     * periods all stay empty, but the owner field setup and the filter grid reset still run.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        /* 默认设置登录核算组织和成本账簿 */
        Long userId = RequestContext.get().getCurrUserId();
        Long userOrgId = RequestContext.get().getOrgId();
        // Resolves the accounting org tied to the user's login org for this report's form id. Both
        // null and 0 count as "none found".
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_saledetail_newrpt");
        /* 核算组织 */
        if (calOrgId != null && calOrgId != 0) {
            Long[] ids = new Long[] { calOrgId };
            getModel().setValue("mulcalorg", ids);
            /* 成本账簿 */
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
            if (costAccount != null) {
                getModel().setValue("mulcostaccount", new Long[] { costAccount.getLong("id") });
                // Called explicitly right after the cost account is set, so the start and end
                // periods are defaulted from that account's current period.
                costAccountChanged();
            }
        }
        ReportUtil.setOwnerVisible(this.getModel(), this.getView(), "mulcalorg");
        /* 初始化过滤方案 */
        resetFilterGrid();
    }

    /**
     * Returning false with a tip notification blocks the query. The checks run in this order:
     * required fields, then a single period type across the selected cost accounts, then start
     * period not after end period. Only when all pass is the report parameter built and stored for
     * the query.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {

        IDataModel model = getModel();
        // Each element of the multi-select collections read here wraps the selected basedata under
        // "fbasedataid". That is why the loops below unwrap it before reading the id.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        /* 核算组织 */
        DynamicObjectCollection calOrgList = dataEntity.getDynamicObjectCollection("mulcalorg");
        /* 成本账簿 */
        DynamicObjectCollection costaccountList = dataEntity
                .getDynamicObjectCollection("mulcostaccount");
        /* 期间 */
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");

        // 必录项判断
        if (calOrgList == null || calOrgList.size() == 0 || costaccountList == null || costaccountList.size() == 0
                || startPeriod == null || endPeriod == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请检查必录项", "StockGatherRptFormPlugin_0",
                    "fi-cal-report", new Object[0]));
            return false;
        }

        // 成本账簿的核算体系期间类型必须唯一
        Set<Long> costaccountIdSet = new HashSet<Long>();
        for (DynamicObject costaccount : costaccountList) {
            costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
        }
        Set<Object> calpolicyPeriodtype = new HashSet<Object>();
        // Loads the accounting policy period type of every selected cost account. Collecting the
        // types into a set means two accounts with different types leave two entries, and the
        // query is refused. Periods of different types cannot form one start-to-end range.
        DynamicObjectCollection costAccountInfoS = QueryServiceHelper.query("cal_bd_costaccount",
                "calpolicy.periodtype", new QFilter[] {new QFilter("id", "in",
                costaccountIdSet)});
        for (DynamicObject calpolicy : costAccountInfoS) {
            calpolicyPeriodtype.add(calpolicy.get("calpolicy.periodtype"));
        }
        if (calpolicyPeriodtype.size() > 1) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("所选账簿的期间类型不一致，不能同时选择。", "StockGatherRptFormPlugin_7",
                            "fi-cal-report", new Object[0]));
            return false;
        }

        // Ranks a period as year times 100 plus period number. For example, year 10 period 12
        // gives 1012 and year 11 period 1 gives 1101, so the integer order follows the period
        // order as long as period numbers stay below 100.
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100
                + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100
                + endPeriod.getInt("periodnumber");
        // 校验期间
        if (startPeriodNumber > endPeriodNumber) {
            this.getView().showTipNotification(ResManager.loadKDString("结束期间必须大于等于开始期间。",
                    "SalesEstimateGroupRptFormPlugin_5", "fi-cal-report", new Object[0]));
            return false;
        }

        // The helper builds the base parameter from the header model. Warehouse group and tracking
        // number are then added from the query filter, because they are read from there rather
        // than from the model.
        EstimateDtlRptParam rptParam = EstimateDtlRptHelper.buildRptParam(model);

        // 设置仓库组
        rptParam.setWarehsGroupSet(ReportUtil
                .getWarehsGroupSet(this.getQueryParam().getFilter()));

        // 设置跟踪号
        DynamicObject trackNumber = this.getQueryParam().getFilter().getDynamicObject("tracknumber");
        // The tracking number is optional; its id is set only when one was chosen.
        if (trackNumber != null) {
            rptParam.setTrackNumberId(trackNumber.getLong("id"));
        }

        // Stored under the parameter class's full name, so code reading the custom parameters must
        // look it up by that same key.
        this.getQueryParam().getCustomParam().put(EstimateDtlRptParam.class.getName(), rptParam);

        // The base class gets the last word only after all checks here have passed.
        return super.verifyQuery(queryParam);
    }

    /**
     * Wires three kinds of events: toolbar clicks to itemClick, where "printview" starts printing;
     * lookups on the listed fields to beforeF7Select; and report hyperlinks to the bill number
     * handler.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Without this registration itemClick is never reached and the print button does nothing.
        this.addItemClickListeners("toolbarap");

        // 添加F7点击事件
        this.addF7Listener(this, "mulcalorg", "mulcostaccount",
                "startperiod", "endperiod", "mulstorageorg",
                "mulwarehouse", "mullocation", "mulmaterial",
                "materialto", "materialgroupstandard",
                "mulmaterialgroup", "mulcustomer",
                "customerto", "mulbilltype", "mulowner",
                "multracknum");

        // Only clicks in the "billno" column are handled; hyperlinks in other columns are ignored.
        ReportList report = getControl("reportlistap");
        report.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                String key = evt.getFieldName();
                if ("billno".equals(key)) {
                    SaleEstimateDtlRptForm.this.hyperLinkBillNoClick(evt);
                }
            }
        });
    }

    /**
     * 描述：单据号超链接
     * 
     * @param evt
     */
    protected void hyperLinkBillNoClick(HyperLinkClickEvent evt) {
        // Finds the cost record behind the clicked row. The match is on the row's bill number and
        // cost account, restricted to records that are audited (billstatus "C"), outbound
        // (calbilltype "OUT") and not created by a split. The record then opens read-only in a new
        // main tab. If nothing matches, the click does nothing.
        DynamicObject row = evt.getRowData();
        String billnumber = row.getString("billno");
        DynamicObject costAccount = row.getDynamicObject("costaccount");
        // Assumes every report row carries a cost account, since its key is read without a null
        // check.
        Object costAccountId = costAccount.getPkValue();
        QFilter qFilter = new QFilter("billnumber", "=", billnumber);
        qFilter.and("costaccount", "=", costAccountId);
        qFilter.and("issplitcreate", "=", '0');// 根据条件去掉拆单生成的记录
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        qFilter.and(billStatusf);
        qFilter.and("calbilltype", "=", "OUT");
        DynamicObject costRecordRow = QueryServiceHelper.queryOne("cal_costrecord", "id", qFilter.toArray());
        if (costRecordRow != null) {
            String billid = String.valueOf(costRecordRow.get("id"));
            // An id of "0" is treated the same as no record found.
            if ("0".equals(billid)) {
                return;
            }

            BillShowParameter showParameter = new BillShowParameter();
            // 传递单据id到打开的页面
            showParameter.setPkId(billid);
            // 设置需要打开的页面
            showParameter.setFormId("cal_costrecord_subentity");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 添加监听
     * 
     * @param form
     * @param f7Names
     */
    private void addF7Listener(BeforeF7SelectListener form, String... f7Names) {
        // getControl returns null for a field absent from the layout. Such names are skipped, so
        // the list in registerListener may name optional fields.
        BasedataEdit f7 = null;
        for (String f7Name : f7Names) {
            f7 = this.getControl(f7Name);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Routes each lookup to the filter for its field. mulcustomer and customerto are
        // registered but have no branch here, so their lookups open with the list's own filter.
        String key = e.getProperty().getName();
        if ("mulcalorg".equals(key)) {
            // 核算组织
            beforeF7Select4CalOrg(e);
        } else if ("mulcostaccount".equals(key)) {
            // 成本账簿
            beforeF7Select4CostAccount(e);
        } else if ("startperiod".equals(key) || "endperiod".equals(key)) {
            // 期间
            beforeF7Select4Period(e);
        } else if ("mulstorageorg".equals(key)) {
            // 存放组织
            beforeF7Select4StorageOrg(e);
        } else if ("mulwarehouse".equals(key)) {
            // 仓库
            ReportUtil.beforeF7Select4Warehouse(e, getModel(), "mulcalorg");
        } else if ("mullocation".equals(key)) {
            // 仓位
            beforeF7Select4Location(e);
        } else if ("mulbilltype".equals(key)) {
            // 发出单据类型
            beforeF7Select4BillType(e);
        } else if ("mulmaterial".equals(key) || "materialto".equals(key)) {
            // 物料
            ReportUtil.beforeF7Select4Mulmaterial(this.getModel(), e);
        } else if ("mulowner".equals(key)) {
            // 货主
            beforeF7Select4Mulcalorgowner(e);
        } else if ("materialgroupstandard".equals(key)) {
            // 物料分组标准
            beforeMaterialgroupstandard(e);
        } else if ("mulmaterialgroup".equals(key)) {
            // 物料分组
            beforeF7SelectMaterialGroup(e);
        } else if ("multracknum".equals(key)) {
            // 跟踪号
            ReportUtil.beforeF7Select4MulTrackNum(e, getModel());
        }
    }

    /**
     * 发出数据-发出单据类型F7过滤
     * 
     * @param e
     */
    private void beforeF7Select4BillType(BeforeF7SelectEvent e) {
        // Allowed bill types come from the "outsplitebiztype" entries of the common cost setting.
        // The primary key of each entry is collected and used as the "in" set for the bill type
        // list's number field.
        DynamicObject setting = CommonSettingHelper.getSettingObj();
        DynamicObjectCollection bizobjects = setting.getDynamicObjectCollection("outsplitebiztype");
        Set<Object> set = new HashSet<>();
        for (DynamicObject bizobject : bizobjects) {
            set.add(bizobject.getDynamicObject("fbasedataid").getPkValue());
        }
        // setFilter replaces the list's filter, unlike the material group lookup, which adds to
        // the existing QFilters.
        QFilter q = new QFilter("number", "in", set);
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 描述：货主的F7
     * 
     * @param e
     */
    private void beforeF7Select4Mulcalorgowner(BeforeF7SelectEvent e) {
        // Owners are the union of those configured in each selected cost account's accounting
        // system. The lookup is refused with an exception in two cases: no cost account is chosen,
        // or the union is empty. The exception stops the list from opening and shows the message.
        DynamicObjectCollection costaccountList = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("mulcostaccount");

        if (costaccountList == null || costaccountList.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请填写成本账簿。", "ReportUtil_0",
                    "fi-cal-common", new Object[0]));
        }

        Set<Long> ownerIdSet = new HashSet<Long>();
        for (DynamicObject costaccount : costaccountList) {
            Long[] ownerIsArray = AccountingSysHelper
                    .getOwners(costaccount.getDynamicObject("fbasedataid").getLong("id"));
            // An account with no owners is skipped; the lookup fails only when every account
            // yields none.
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
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 描述：物料分组标准过滤
     * 
     * @param e
     */
    private void beforeMaterialgroupstandard(BeforeF7SelectEvent e) {
        // With no accounting org chosen, the lookup opens unfiltered. Otherwise the list is
        // limited to the union of the material group standard ids that the master data standard
        // service returns for each selected org.
        DynamicObjectCollection calOrgList = (DynamicObjectCollection) getModel()
                .getValue("mulcalorg");
        if (calOrgList == null || calOrgList.isEmpty()) {
            return;
        }
        Set<Long> materialIdSet = new HashSet<Long>(16);
        for (DynamicObject calOrg : calOrgList) {
            Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
                    "getGroupStandard", new Object[] { "bd_material", calOrg.getDynamicObject("fbasedataid").getPkValue(), Boolean.TRUE });
            materialIdSet.addAll(ids);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter()
                .setFilter(new QFilter("id", "in", materialIdSet));
    }

    /**
     * 物料分组过滤
     * 
     * @param e
     */
    private void beforeF7SelectMaterialGroup(BeforeF7SelectEvent e) {
        // Adds to the list's existing filters, rather than replacing them, a filter of status "C"
        // combined with the group filter from the master data standard service. That filter is
        // built for the selected orgs and the chosen group standard. When no standard is chosen,
        // the fixed id below is used.
        QFilter qFilter = new QFilter("status", "=", "C");
        DynamicObject materialgroupstandard = (DynamicObject) getModel().getValue("materialgroupstandard");
        long matgroupstandardId = 730148448254487552L;
        // 物料分组标准
        if (materialgroupstandard != null) {
            matgroupstandardId = materialgroupstandard.getLong("id");
        }
        // 核算组织集合
        DynamicObjectCollection calOrgList = ((DynamicObjectCollection) getModel()
                .getValue("mulcalorg"));
        List<Long> orgIds = new ArrayList<>(1);
        for (DynamicObject calOrg : calOrgList) {
            orgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
        }
        QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
                "IMasterDataStandardService", "getGroupByOrgs", new Object[] { "bd_material", orgIds, matgroupstandardId,
                        Boolean.FALSE });
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters()
                .add(qFilter.and(serviceResponse));

    }

    /**
     * 描述：仓位过滤
     * 
     * @param e
     */
    private void beforeF7Select4Location(BeforeF7SelectEvent e) {
        // With no warehouse chosen, the filter stays at id -1, so the list is restricted to that
        // id rather than left open. Otherwise it is limited to all locations of the chosen
        // warehouses.
        DynamicObjectCollection warehouses = (DynamicObjectCollection) getModel()
                .getValue("mulwarehouse");
        QFilter q = new QFilter("id", "=", -1L);

        if (warehouses != null && warehouses.size() > 0) {
            Set<Long> set = new HashSet<Long>(16);
            for (DynamicObject info : warehouses) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q = new QFilter("id", "in",
                    SCMHelper.getAllLocationIDs(set.toArray()));
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 描述：设置存放组织F7可数据
     * 
     * @param e
     */
    private void beforeF7Select4StorageOrg(BeforeF7SelectEvent e) {
        // Limits storage orgs to the union of those linked to each selected accounting org. The id
        // -1 filter is kept when no org is chosen, so the list is not opened unrestricted.
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true)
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
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 描述：期间F7过滤
     * 
     * @param e
     */
    private void beforeF7Select4Period(BeforeF7SelectEvent e) {
        // Both cases throw, which keeps the period list from opening: no cost account is chosen,
        // or the helper returns no period filter because the accounts have no enabled period.
        DynamicObjectCollection costaccountList = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("mulcostaccount");
        if (costaccountList == null || costaccountList.size() == 0) {
            String errorMsg = ResManager.loadKDString("请选择成本账簿。", "StockGatherReportBplatForm_3",
                    "fi-cal-report", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        QFilter q = ReportUtil.getCostAccountNextPeriodOf(costaccountList);
        if (q == null) {
            String errorMsg = ResManager.loadKDString("该成本账簿未启用核算期间。", "StockGatherRptFormPlugin_5",
                    "fi-cal-report", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 描述：成本账簿F7过滤
     * 
     * @param e
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        // Offers only cost accounts whose accounting org is among the selected ones. With no org
        // chosen, the id -1 filter applies.
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("mulcalorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrgList != null && calOrgList.size() > 0) {
            Set<Long> calOrgIds = new HashSet<Long>();
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            q = new QFilter("calorg", "in", calOrgIds);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 描述：核算组织F7过滤
     * 
     * @param e
     */
    private void beforeF7Select4CalOrg(BeforeF7SelectEvent e) {
        /* 获取当前用户 */
        Long userId = RequestContext.get().getCurrUserId();
        // Orgs the user holds the given permission item on for this report. A null result leaves
        // the org lookup unfiltered; a non-null list, even an empty one, becomes an "in" filter.
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_saledetail_newrpt", "47150e89000000ac");
        /* 设计核算组织过滤器 */
        if (list != null) {
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    /**
     * Keeps dependent fields consistent: an org change re-defaults the cost accounts, a cost
     * account change re-defaults the periods, a storage org change clears the warehouses, and a
     * warehouse change clears the locations. Changing either period keeps start at or before end.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("mulcalorg".equals(key)) {
            // 核算组织变更
            calOrgChanged();
        } else if ("mulcostaccount".equals(key)) {
            // 成本账簿变更
            costAccountChanged();
        } else if ("mulmaterial".equals(key)) {
            // 物料变更
            ReportUtil.mulMaterialChanged(this.getModel(), this.getView());
        } else if ("mulstorageorg".equals(key)) {
            // 存放组织变更
            mulStorageOrgChanged();
        } else if ("mulwarehouse".equals(key)) {
            // 仓库变更
            mulWarehouseChanged();
        } else if ("startperiod".equals(key)) {
            startPeriodChanged();
        } else if ("endperiod".equals(key)) {
            endPeriodChanged();
        } else if ("ownertypehead".equals(key)) {
            // 货主类型
            ReportUtil.ownertypeChanged(getModel(), getView());
        } else if ("mulwarehsgroup".equals(key)) {
            // 仓库组
            ReportUtil.warehsgroupChanged(getModel());
        } else if ("materialgroupstandard".equals(key)) {
            //物料组标准法
            ReportUtil.materialGroupStdChanged(getModel());
        }else if ("mulmaterialgroup".equals(key)) {
            ReportUtil.materialGroupChanged(getModel());
        }
    }

    /**
     * If the new end period ranks before the start (year times 100 plus number), the start is
     * moved to the end period. For example, start 1103 and end 1101 give start 1101. Both fields
     * then hold the same period, so a later comparison finds nothing to change.
     */
    private void endPeriodChanged() {
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        if (startPeriod != null && endPeriod != null) {
            int startPeriodNumber = startPeriod.getInt("periodyear") * 100
                    + startPeriod.getInt("periodnumber");
            int endPeriodNumber = endPeriod.getInt("periodyear") * 100
                    + endPeriod.getInt("periodnumber");
            if (startPeriodNumber > endPeriodNumber) {
                this.getModel().setValue("startperiod", endPeriod.getPkValue());
            }
        }
    }

    /**
     * Mirror of endPeriodChanged: a start period ranked after the end pulls the end period forward
     * to the start.
     */
    private void startPeriodChanged() {
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        if (startPeriod != null && endPeriod != null) {
            int startPeriodNumber = startPeriod.getInt("periodyear") * 100
                    + startPeriod.getInt("periodnumber");
            int endPeriodNumber = endPeriod.getInt("periodyear") * 100
                    + endPeriod.getInt("periodnumber");
            if (startPeriodNumber > endPeriodNumber) {
                this.getModel().setValue("endperiod", startPeriod.getPkValue());
            }
        }
    }

    /**
     * 描述：仓库变更｛清空仓位｝
     */
    private void mulWarehouseChanged() {
        // The location lookup is derived from the chosen warehouses, so locations chosen earlier
        // are cleared.
        this.getModel().setValue("mullocation", null);
    }

    /**
     * 描述：存放组织变更｛清空仓库｝
     */
    private void mulStorageOrgChanged() {
        // Warehouses chosen under the old storage orgs are cleared.
        this.getModel().setValue("mulwarehouse", null);
    }

    /**
     * 描述：成本账簿变化｛默认期间｝
     */
    private void costAccountChanged() {
        // With no cost account chosen, both periods are cleared. Otherwise the start gets the
        // smallest and the end the largest current-period id among the accounts. For example,
        // current period ids 101 and 105 give start 101 and end 105, and a single account gives
        // the same period in both.
        DynamicObjectCollection costaccounts = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("mulcostaccount");
        if (costaccounts == null || costaccounts.size() == 0) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
            return;
        }

        Set<Long> costaccountIdSet = new HashSet<Long>();
        for (DynamicObject costaccount : costaccounts) {
            costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
        }
        Map<Long, DynamicObject> periods = PeriodHelper.getCurrentPeriods(costaccountIdSet);
        Set<Long> periodIds = new HashSet<Long>();
        for (Long costAccountId : costaccountIdSet) {
            DynamicObject period = periods.get(costAccountId);
            // Accounts with no current period are skipped. If none has one, the periods are
            // cleared below.
            if (period != null) {
                periodIds.add(period.getLong("id"));
            }
        }
        
        if(periodIds.isEmpty()) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
            return;
        }
        
        // The choice is made by comparing period ids, not by year and period number.
        Long maxid = Collections.max(periodIds);
        Long minid = Collections.min(periodIds);
        
        this.getModel().setValue("startperiod", periodIds.size() == 0 ? null : minid);
        this.getModel().setValue("endperiod", periodIds.size() == 0 ? null : maxid);
        
    }

    /**
     * 描述：核算组织变化｛默认存放组织和成本账簿｝
     */
    private void calOrgChanged() {
        // Storage org and owner are always cleared first, since both lookups depend on the
        // accounting orgs. With orgs left, the cost accounts become all accounts of those orgs,
        // and the owner type is reset to "bos_org". With no org, only the cost accounts are
        // cleared, and the early return leaves the owner type untouched.
        IDataModel model = this.getModel();
        model.setValue("mulstorageorg", null); // 存放组织
        model.setValue("mulowner", null); // 货主
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("mulcalorg");
        if (calOrgList == null || calOrgList.size() == 0) {
            model.setValue("mulcostaccount", null);
            return;
        }
        Set<Long> calOrgIds = new HashSet<Long>();
        for (DynamicObject calOrg : calOrgList) {
            calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
        }

        Set<Long> costAccountIds = OrgHelper.getCostAccountIdsByCalOrg(calOrgIds);
        if (costAccountIds != null && costAccountIds.size() > 0) {
            this.getModel().setValue("mulcostaccount", costAccountIds.toArray());
        } else {
            this.getModel().setValue("mulcostaccount", null);
        }
        // 默认货主类型为组织
        model.setValue("ownertypehead", "bos_org");
    }

    /**
     * 描述：过滤方案的网格重置
     */
    private void resetFilterGrid() {
        // Applies any filter condition passed as JSON in the "commonfs" opening parameter to the
        // filter grid. It then rebuilds the grid's column list, dropping "configuredcode.desc" and
        // every column that filterGrid rejects.
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("commonfs");
        // 获取打开传递的参数
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String) fsp.getCustomParam("commonfs");
        // A null or empty parameter skips deserialization, and a null result leaves the grid's
        // current value in place.
        if (openParamStr != null && !StringUtils.isEmpty(openParamStr)) {
            FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(openParamStr,
                    FilterCondition.class);
            if (filterCondition != null) {
                filterGrid.SetValue(filterCondition);
            }
        }

        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList<Map<String, Object>>(filterColumns.size());
        String fieldName = null;
        for (Map<String, Object> info : filterColumns) {
            fieldName = (String) info.get("fieldName");
            if ("configuredcode.desc".equals(fieldName)) {
                continue;
            } else if (this.filterGrid(fieldName)) {
                cols.add(info);
            }
        }
        filterGrid.setFilterColumns(cols);
    }

    /**
     * 描述：满足返回真
     * 
     * @param fieldName
     * @return
     */
    private boolean filterGrid(String fieldName) {
        // Only the first path segment counts, so "customer.name" splits to "customer" and is
        // dropped, while a field whose root is absent from the set is kept. Returns true to keep
        // the column. The set is rebuilt on every call.
        String[] split = fieldName.split("\\.");
        Set<String> removedPros = new HashSet<String>(16);
        removedPros.add("costaccount");
        removedPros.add("calorg");
        removedPros.add("ownertype");
        removedPros.add("owner");
        removedPros.add("ownernum");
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
        removedPros.add("assist");
        removedPros.add("matmodel");
        removedPros.add("group");
        removedPros.add("materialcategory");
        return !removedPros.contains(split[0]);
    }

    /**
     * Only the "printview" item is handled here; other toolbar items go to the base class alone.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("printview".equals(key)) {
            this.printOperation();
        }
    }

    /**
     * Prints the complete report result as a PDF. Without all-org permission, any selected
     * accounting org outside the permitted list stops the print with only a log entry and no tip.
     * Next the query is re-run to get the data. A template is required: the user's saved print
     * setting wins, and the default template is used otherwise. Any exception is logged and ends
     * in a tip suggesting a refresh.
     */
    private void printOperation() {
        try {
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
            // Permission is checked for the current entity under the "cal" app's internal id with
            // the given permission item. The result says either "all orgs" or gives an explicit
            // list.
            HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, this.getView().getEntityId(), "4730fc9e000000ac");
            boolean hasAll = rs.hasAllOrgPerm();
            List<Long> hasPermOrgs = rs.getHasPermOrgs();

            if (this.getModel().getValue("mulcalorg") == null) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("核算组织不能为空", "StockDetailRptFormPlugin_8",
                                "fi-cal-report", new Object[0]));
                return;  
            }
            
            Object calOrg = this.getModel().getValue("mulcalorg");
            DynamicObjectCollection calOrgs = (DynamicObjectCollection) calOrg;
    
            Set<Long> orgs = new HashSet<Long>();
            for (DynamicObject calOrgDynamic : calOrgs) {
                // A null collection element is recorded as id 0, which then goes through the same
                // permission check as the other ids.
                orgs.add(calOrgDynamic == null ? 0 : calOrgDynamic.getDynamicObject("fbasedataid").getLong("id"));
            }
    
            Set<Long> noPermOrgIds = new HashSet<Long>(16);
            for (Long id : orgs) {
                if (!hasAll) {
                    // A null permitted list marks no org as missing.
                    if (hasPermOrgs != null && !hasPermOrgs.contains(id)) {
                        noPermOrgIds.add(id);
                    }
                }
            }
            
            if (noPermOrgIds.size() > 0) {
                logger.info("print user has no permission==>{}", noPermOrgIds);
                return;
            }
            
            IFormView rptFormView = this.getExportAllView();
            if (rptFormView == null) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("没有需要打印的数据。", "StockDetailRptFormPlugin_3",
                                "fi-cal-report", new Object[0]));
                return;
            }
            // The row count is taken from the list model after getExportAllView has submitted the
            // query. Zero rows ends with a tip.
            ReportListModel listModel = (ReportListModel) ((ReportView) rptFormView).getReportList().getReportModel();
            int rowCount = listModel.getRowCount();
            if (rowCount <= 0) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("没有需要打印的数据。", "StockDetailRptFormPlugin_3",
                                "fi-cal-report", new Object[0]));
                return;
            }
            String formId = "cal_saledetail_newrpt";
            Object defaultTemplateId = PrintHelper.getDefaultTemplateId(formId);
            // An empty default template ends the print here, before the user's saved setting is
            // consulted.
            if (ObjectUtils.isEmpty(defaultTemplateId)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请设置打印默认模板。", "StockDetailRptFormPlugin_7",
                                "fi-cal-report", new Object[0]));
                return;
            }
    
            String printName = formId + "_printsetting";
            // The user's print setting is stored as JSON under "<formId>_printsetting" and read as
            // a string map.
            String curPrintPattern = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), printName);
            Map<String, String> printSetting = null;
            if (!StringUtils.isEmpty(curPrintPattern)) {
                printSetting = (Map<String, String>) SerializationUtils.fromJsonString(curPrintPattern, Map.class);
            }
            if (defaultTemplateId == null && (printSetting == null || printSetting.isEmpty())) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请设置打印模板", "StockDetailRptFormPlugin_4",
                                "fi-cal-report", new Object[0]));
                return;
            }
    
            // A non-blank "templateid" in the user setting is used; otherwise the default
            // template's string form. For example, a setting with "templateid" "t1" prints with
            // t1, and a missing setting falls back to the default.
            String templeteId = printSetting == null || StringUtils.isEmpty(printSetting.get("templateid"))
                    ? defaultTemplateId == null ? null : defaultTemplateId.toString() : printSetting.get("templateid");
    
            if (StringUtils.isEmpty(templeteId)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请设置打印模板", "StockDetailRptFormPlugin_4",
                                "fi-cal-report", new Object[0]));
                return;
            }
            PrintWork work = new PrintWork();
            PrintTask task = new PrintTask();
            task.setTplId(templeteId);
            // The report is identified by its list page id and form id, with no bill keys. The
            // page id must match the one the query was cached under in asyncQuery.
            task.setPageId(listModel.getPageId());
            task.setFormId("cal_saledetail_newrpt");
            task.setPrintType("report");
            task.setPkIds(null);
            work.setTaskList(Collections.singletonList(task));
            work.setPrintLang(RequestContext.get().getLang().getLangTag());
            work.setExpType("pdf");
            PrtAttach prtAttach = BosPrintServiceHelper.execPrint(work);
            // The two placeholders take the print task id and the id of the first attachment. Only
            // that first attachment is opened.
            String url = UrlService.getDomainContextUrl() + "/api/print/download.do?taskId=%s&attachId=%s";
            url = String.format(url, prtAttach.getTaskId(), prtAttach.getAttachDetail().get(0).getAttachId());
            this.getView().openUrl(url);
        } catch (Exception e) {
            logger.error("SaleDetailRptFormPlugin printOperation", e);
            this.getView()
                    .showTipNotification(ResManager.loadKDString("界面可能超时了，请试着点下刷新按钮。",
                            "StockDetailRptFormPlugin_6", "fi-cal-report",
                            new Object[0]));
        }
    }

    /**
     * 获取满足查询条件全部数据 直接打印，不存在附件
     * 
     * @return
     */
    public IFormView getExportAllView() {
        // Re-submits the current query parameters to the report list and returns the list's view.
        // printOperation reads the rows from that view's model.
        ReportQueryParam queryParam = getQueryParam();
        ReportList reportList = (ReportList) this.getControl("reportlistap");
        asyncQuery(queryParam, reportList, null);
        return reportList.getView();
    }

    private void asyncQuery(ReportQueryParam queryParam, ReportList reportList, String materialIds) {
        // The query parameters are cached under this view's page id, and the report model is given
        // the same page id, so the submitted task and the print task refer to the same data. The
        // material id argument is passed through as given; getExportAllView passes null.
        IReportCache reportCache = ReportCacheManager.getInstance().getCache();
        reportCache.setReportQueryParam(this.getView().getPageId(), queryParam);
        AbstractReportModel reportModel = (AbstractReportModel) reportList.getReportModel();
        reportModel.setPageId(this.getView().getPageId());
        reportList.setAsynQuery(true);
        reportList.submitTask(queryParam, materialIds);
    }
}
