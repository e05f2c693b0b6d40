/*
 * Drives the inventory ledger report form. On creation it fills the cost account and storage
 * organizations, either from drill-down launch parameters or from the user's cost-calculation
 * organization, and then trims the common filter grid. Each F7 picker for storage org, cost
 * account and warehouse is narrowed by the current selections, and material pickers are handed to
 * a helper. Field changes cascade: a new cost account refills the storage orgs, and new storage
 * orgs clear the warehouses. Before a query the end date is moved to the end of its day, and
 * verifyQuery checks the inputs and stores the built report parameter in the query's custom
 * params; the bill number hyperlink opens the source business bill read-only.
 */
package kd.fi.cal.report.newreport.invaccountrpt.formplugin;

import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.invaccountrpt.InvAccountRptHelper;
import kd.fi.cal.report.newreport.invaccountrpt.InvAccountRptParam;

/**
 * @Description 存货账簿（新）插件
 */
public class InvAccountRptForm extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        final Long userId = Long.valueOf(RequestContext.get().getUserId());
        final Long userOrgId = RequestContext.get().getOrgId();
        // Resolves the cost-calculation org for the current user and login org under this report's
        // form id; null or 0 means none was found.
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_invaccount_newrpt");
        /**
         * 下查业务单据，只有当使用成本核算组织时，打开账簿，成本账簿、成本核算组织一定要有值。
         */
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // Drill-down launches win over the user's default org, but only when both custom params
        // are present.
        if (params.get("cus_costaccount") != null && params.get("cus_orgid") != null) {
            this.getModel().setValue("costaccount", Long.valueOf(params.get("cus_costaccount").toString()));
            // The passed org id is used as a cost-calculation org; setStorageOrg expands it into
            // its storage orgs.
            this.setStorageOrg(Long.valueOf(params.get("cus_orgid").toString()));
            this.resetFilterGrid();
        } else if (calOrgId != null && calOrgId != 0L) {
            final DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
            if (costAccount != null) {
                // The cost account is set only when the org has one, but storage orgs are still
                // filled from the org below.
                this.getModel().setValue("costaccount", Long.valueOf(costAccount.getLong("id")));
            }
            this.setStorageOrg(calOrgId);
            // The filter grid is trimmed only in these two branches; when neither applies, every
            // column stays.
            this.resetFilterGrid();
        }
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the before-select listener on each named picker; names with no
        // matching control are skipped by addF7Listener.
        addF7Listener(this, "mulstorageorg", "costaccount","mulwarehouse","mulmaterial","mulwarehouse","mulmaterial");
        final ReportList report = this.getControl("reportlistap");
        report.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(final HyperLinkClickEvent evt) {
                String key = evt.getFieldName();
                // Only the bill number column reacts to clicks; other hyperlink columns are
                // ignored.
                if ("billno".equals(key)) {
                    DynamicObject row = evt.getRowData();
                    Long bizbillid = row.getLong("bizbillid");
                    // A null or zero bill id means the row has no linked bill to open.
                    if (bizbillid == null || bizbillid == 0) {
                        return;
                    }
                    String bizEntityObject = row.getString("bizentityobject");
                    // The row's bizentityobject names the entity to query; fetching only the id
                    // checks that the bill still exists before a form is opened for it.
                    DynamicObject bizBill = QueryServiceHelper.queryOne(bizEntityObject, "id",
                            new QFilter("id", "=", bizbillid).toArray());
                    if (bizBill == null) {
                        getView().showTipNotification(ResManager.loadKDString("业务单据已删除。",
                                "InvAccountRptForm_0", "fi-cal-report", new Object[0]));
                        return;
                    }
                    // 以查看状态在新页签打开业务单据
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setPkId(bizbillid);
                    showParameter.setFormId(bizEntityObject);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // VIEW status opens the bill read-only in a new main tab, so the report cannot
                    // edit it.
                    showParameter.setStatus(OperationStatus.VIEW);
                    getView().showForm(showParameter);
                }
            }
        });
    }

    /**
     * 为F7控件添加选择前监听
     */
    public void addF7Listener(final BeforeF7SelectListener listener, final String... f7Name) {
        BasedataEdit f7 = null;
        for (int len = f7Name.length, i = 0; i < len; ++i) {
            f7 = this.getControl(f7Name[i]);
            // Controls missing from the form come back null and are skipped rather than failing.
            if (f7 != null) {
                f7.addBeforeF7SelectListener((BeforeF7SelectListener) listener);
            }
        }
    }

    public void beforeF7Select(final BeforeF7SelectEvent e) {
        // Dispatches by property name; pickers not matched here open without any extra filter.
        String key = e.getProperty().getName();
        if ("mulstorageorg".equals(key)) {
            this.beforeF7Select4StorageOrg(e);
        } else if ("costaccount".equals(key)) {
            this.beforeF7Select4CostAccount(e);
        }else if ("mulwarehouse".equals(key)) {
            this.beforeF7Select4Warehouse(e);
        }else if ("mulmaterial".equals(key)) {
            ReportF7Helper.beforeF7Select4Material(e);
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        final String key = e.getProperty().getName();
        if ("costaccount".equals(key)) {
            // A chosen account refills storage orgs from its calorg; clearing the account clears
            // the storage orgs too.
            DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
            if (costAccount != null) {
                this.setStorageOrg(costAccount.getLong("calorg.id"));
            } else {
                this.getModel().setValue("mulstorageorg", null);
            }
        } else if ("mulstorageorg".equals(key)) {
            // The warehouse picker depends on the selected storage orgs, so older warehouse picks
            // are cleared.
            this.getModel().setValue("mulwarehouse", null);
        } else if ("isonlydiff".equals(key)) {
            Boolean value = (Boolean)this.getModel().getValue("isonlydiff");
            // showdetail is usable only while isonlydiff is checked; when unchecked it is reset to
            // false before being disabled, so a stale true value cannot reach the query.
            if (value){
                this.getView().setEnable(Boolean.TRUE,"showdetail");
            }else{
                this.getModel().setValue("showdetail",Boolean.FALSE);
                this.getView().setEnable(Boolean.FALSE,"showdetail");
            }
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        /**
         * 将截止日期设置为当天的结束时间
         */
        Date endDate = (Date)this.getModel().getValue("enddate");
        // Moves a date picked at midnight to the end of that same day, so records timed later that
        // day still fall inside the range.
        this.getModel().setValue("enddate",endDate == null ? null : DateUtils.getDayEndTime(endDate));
    }

    /**
     * 参数校验
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObjectCollection storageOrg = (DynamicObjectCollection) getModel().getValue("mulstorageorg");
        DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
        Date endDate = (Date) getModel().getValue("enddate");
        Boolean isInit = (Boolean) getModel().getValue("isinit");
        // Checks run in order; the first failure shows a tip and returns false so the query does
        // not run.
        if (storageOrg == null || storageOrg.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("库存组织不能为空。",
                    "InvCKAccountRptFormPlugin_0", "fi-cal-report", new Object[0]));
            return false;
        }
        if (costAccount == null) {
            getView().showTipNotification(ResManager.loadKDString("成本账簿不能为空。",
                    "InvCKAccountRptFormPlugin_1", "fi-cal-report", new Object[0]));
            return false;
        } else if (!isInit && endDate == null) {
            getView().showTipNotification(ResManager.loadKDString("截止日期不能为空。",
                    "InvCKAccountRptFormPlugin_3", "fi-cal-report", new Object[0]));
            return false;
        }
        // Looks up the fiscal period of the cost account that contains the end date.
        DynamicObject periodDyc = ReportUtil.getYearPeriodByDate(costAccount.getPkValue(), endDate);
        if (periodDyc == null) {
            getView().showTipNotification(ResManager.loadKDString("截止日期对应的期间不存在。",
                    "InvCKAccountRptFormPlugin_4", "fi-cal-report", new Object[0]));
            return false;
        }
        // Packs year and period into one sortable integer, year times 100 plus period number, so
        // period 3 of year Y becomes Y03; the comparison below relies on getBeginPeriod using the
        // same form.
        final int periodDycNum = periodDyc.getInt("periodyear") * 100 + periodDyc.getInt("periodnumber");
        final int periodNum = ReportUtil.getBeginPeriod(costAccount);
        // An end-date period equal to the account's begin period passes; only an earlier one is
        // rejected.
        if (periodNum > periodDycNum) {
            getView().showTipNotification(ResManager.loadKDString("截止日期对应的期间必须在账簿的启用期间之后。",
                    "InvCKAccountRptFormPlugin_5", "fi-cal-report", new Object[0]));
            return false;
        }
        InvAccountRptParam rptParam = InvAccountRptHelper.buildRptParam(this.getModel());
        // The parameter is built only after every check passes and is stored under the full class
        // name of InvAccountRptParam as the key.
        this.getQueryParam().getCustomParam().put(InvAccountRptParam.class.getName(), rptParam);
        return super.verifyQuery(queryParam);
    }

    /**
     * 库存组织过滤 -> 选择账簿上的组织
     */
    private void beforeF7Select4StorageOrg(BeforeF7SelectEvent e) {
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount != null) {
            // Offers only the storage orgs that belong to the account's cost-calculation org; an
            // empty or null list leaves the picker unfiltered.
            List<Long> storageOrgUnitByCalOrg = OrgHelper.getStorageOrgUnitByCalOrg(costAccount.getLong("calorg.id"));
            if(storageOrgUnitByCalOrg != null && !storageOrgUnitByCalOrg.isEmpty()){
                QFilter filter = new QFilter("id", QCP.in, storageOrgUnitByCalOrg.toArray());
                ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(filter);
            }
        } else {
            // Throwing aborts the picker with this message until a cost account is chosen.
            throw new KDBizException(ResManager.loadKDString("请先选择成本账簿。",
                    "InvCKAccountRptFormPlugin_2", "fi-cal-report", new Object[0]));
        }
    }

    /**
     * 成本账簿过滤-过滤当前权限的账簿
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Gets the orgs the user holds the given permission item on for this report.
        List<Long> pemOrgs = PermissionHelper.getUserPermOrgs(userId, "cal_invaccount_newrpt", "47150e89000000ac");
        // A null result adds no filter, so every cost account is listed.
        if (pemOrgs == null) {
            return;
        }
        QFilter filter = new QFilter("calorg", QCP.in, pemOrgs.toArray());
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(filter);
    }

    /**
     * 仓库F7 -> 只显示所选库存组织下已启用的仓库
     */
    protected void beforeF7Select4Warehouse(BeforeF7SelectEvent e) {
        QFilter filter = null;
        DynamicObjectCollection storageOrgDyc = (DynamicObjectCollection) this.getModel().getValue("mulstorageorg");
        if (storageOrgDyc != null && !storageOrgDyc.isEmpty()) {
            List<Object> orgIds = new ArrayList<>(storageOrgDyc.size());
            // fbasedataid_id holds the id of each org picked in the multi-select field.
            storageOrgDyc.forEach(item -> orgIds.add(item.get("fbasedataid_id")));
            @SuppressWarnings("unchecked")
            List<Long> startWarehouseIds = (List<Long>) DispatchServiceHelper.invokeBizService("scmc", "im", "InvService", "getAllSetupWarehouseIDs", new Object[]{orgIds});
            filter = new QFilter("id", QCP.in, startWarehouseIds);
        } else {
            // A filter that can never be true leaves the warehouse picker empty until a storage
            // org is chosen.
            filter = QFilter.of("1!=1");
        }
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(filter);
    }


    private void setStorageOrg(Long calOrgId) {
        // Null or zero ids are ignored, leaving the current storage orgs unchanged.
        if (calOrgId == null || calOrgId == 0L) {
            return;
        }
        List<Long> storageOrgUnitByCalOrg = OrgHelper.getStorageOrgUnitByCalOrg(calOrgId);
        // If the org has no storage units, the existing selection is kept rather than cleared.
        if(storageOrgUnitByCalOrg != null && !storageOrgUnitByCalOrg.isEmpty()){
            this.getModel().setValue("mulstorageorg", storageOrgUnitByCalOrg.toArray());
        }
    }

    /**
     * 移除不需要显示的过滤字段
     */
    private void resetFilterGrid() {
        FilterGrid filterGrid = (FilterGrid) getView().getControl("commonfs");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        // Builds a new list of the columns to keep, then replaces the grid's columns in one call.
        List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
        String fieldName = null;
        for (Map<String,Object> info : filterColumns) {
            fieldName = (String) info.get("fieldName");
            // Keeps a column only when filterGrid approves its field name.
            if(filterGrid(fieldName)){
                cols.add(info);
            }
        }
        filterGrid.setFilterColumns(cols);
    }

    private boolean filterGrid(String fieldName) {
        // Splits on a literal dot, so a field name such as material.number is checked by its first
        // segment, material, and removed; a name without a dot is checked whole.
        String[] split = fieldName.split("\\.");
        Set<String> removedPros = new HashSet<>(16);
        removedPros.add("assist");
        removedPros.add("storageorgunit");
        removedPros.add("warehouse");
        removedPros.add("material");
        removedPros.add("material");
        removedPros.add("ownertype");
        removedPros.add("periodid");
        removedPros.add("blockflag");
        // True means keep: a column is dropped only when its first segment is in the removed set.
        return !removedPros.contains(split[0]);
    }
}
