/*
 * Drives the filter panel of an inventory account report and keeps its cost account, storage org
 * and warehouse fields consistent. On new data it finds a calc org from the current user and org,
 * then fills in that org's cost account and storage orgs. Changing the cost account refills the
 * storage orgs from its calc org, and changing the storage orgs clears the warehouse. Before each
 * F7 lookup the list is narrowed to match the fields already chosen. verifyQuery blocks a query
 * that lacks required fields or whose end-date period is invalid, and beforeQuery moves the end
 * date to the end of its day.
 */
package kd.fi.cal.report.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.common.util.ReportUtil;

public class InvCKAccountRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    public static final String STORAGEORG = "storageorg";
    public static final String COSTACCOUNT = "costaccount";
    public static final String WAREHOUSE = "warehouse";
    public static final String MATERIAL = "material";
    public static final String CALORGID = "calorg.id";
    public static final String ENDDATE = "enddate";

    /**
     * Resource project key passed to ResManager for every localized tip and error message below.
     */
    public static final String CAL_REPORT = "fi-cal-report";
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //设置默认库存组织和成本账簿
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Long userOrgId = RequestContext.get().getOrgId();
        //根据用户和当前组织取得核算组织id
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId,"cal_invckaccount");
        // A null or zero id means no calc org was found, so both defaults stay empty.
        if (calOrgId == null || calOrgId == 0) {
            return;
        }
        
        // A missing cost account does not stop the storage org default, which depends only on the
        // calc org.
        DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
        if(costAccount != null) {
            //设置成本账簿
            this.getModel().setValue(COSTACCOUNT,costAccount.getLong("id"));
        }
        //设置库存组织
        this.setStorageOrg(calOrgId);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Each of the four basedata fields routes its F7 lookup through beforeF7Select on this
        // plugin.
        BasedataEdit storageorg = this.getControl(STORAGEORG);
        storageorg.addBeforeF7SelectListener(this);

        BasedataEdit costaccount = this.getControl(COSTACCOUNT);
        costaccount.addBeforeF7SelectListener(this);

        BasedataEdit warehouse = this.getControl(WAREHOUSE);
        warehouse.addBeforeF7SelectListener(this);

        BasedataEdit material = this.getControl(MATERIAL);
        material.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Dispatches on the field name; any other field opens its lookup unfiltered.
        String key = e.getProperty().getName();
        if (STORAGEORG.equals(key)) {
            this.beforeF7Select4StorageOrg(e);
        } else if (COSTACCOUNT.equals(key)) {
            this.beforeF7Select4CostAccount(e);
        } else if (WAREHOUSE.equals(key)) {
            this.beforeF7Select4Warehouse(e);
        } else if (MATERIAL.equals(key)) {
            // Material filtering is delegated to the shared report helper instead of a local
            // method.
            ReportF7Helper.beforeF7Select4Material(e);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (COSTACCOUNT.equals(key)) {
            //切换成本账簿
            DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
            if (costAccount != null) {
                // The new cost account's calc org decides which storage orgs are filled in.
                setStorageOrg(costAccount.getLong(CALORGID));
            } else {
                // Clearing the cost account also clears the storage orgs, since they are derived
                // from it.
                this.getModel().setValue(STORAGEORG, null);
            }
        } else if (STORAGEORG.equals(key)) {
            // The warehouse lookup depends on the storage orgs, so an earlier warehouse choice may
            // no longer belong to them.
            this.getModel().setValue(WAREHOUSE, null);
        }
    }
    
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        Date endDate = (Date) this.getModel().getValue(ENDDATE);
        // The value is written back to the model, so the query reads the adjusted end date; an
        // empty date stays null.
        this.getModel().setValue(ENDDATE, (endDate == null ? null : DateUtils.getDayEndTime(endDate)));
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObjectCollection storageOrg = (DynamicObjectCollection) this.getModel().getValue(STORAGEORG);
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        Date endDate = (Date) this.getModel().getValue(ENDDATE);
        Boolean isInit = (Boolean) this.getModel().getValue("isinit");
        if (storageOrg == null || storageOrg.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("库存组织不能为空。", 
                    "InvCKAccountRptFormPlugin_0", CAL_REPORT, new Object[0]));
            return false;
        } else if (costAccount == null) {
            this.getView().showTipNotification(ResManager.loadKDString("成本账簿不能为空。", 
                    "InvCKAccountRptFormPlugin_1", CAL_REPORT, new Object[0]));
            return false;
        } else {
            // When isinit is true, an empty end date is allowed and is still passed on to the
            // period lookup.
            if (!isInit && endDate == null) {
                this.getView().showTipNotification(ResManager.loadKDString("截止日期不能为空。",
                        "InvCKAccountRptFormPlugin_3", CAL_REPORT, new Object[0]));
                return false;
            }
            DynamicObject periodDyc = ReportUtil.getYearPeriodByDate(costAccount.getPkValue(), endDate);
            if (periodDyc == null) {
                this.getView().showTipNotification(ResManager.loadKDString("截止日期对应的期间不存在。",
                        "InvCKAccountRptFormPlugin_4", CAL_REPORT, new Object[0]));
                return false;
            }
            // Encodes the period as year times 100 plus period number, so year 10 period 3 becomes
            // 1003 and integer order follows year first, then period.
            int periodDycNum = (periodDyc.getInt("periodyear") * 100) + periodDyc.getInt("periodnumber");
            // If the cost account's start period from ReportUtil is later than the end-date
            // period, the query is rejected.
            int periodNum = ReportUtil.getBeginPeriod(costAccount);
            if (periodNum > periodDycNum) {
                this.getView().showTipNotification(ResManager.loadKDString("截止日期对应的期间必须在账簿的启用期间之后。",
                        "InvCKAccountRptFormPlugin_5", CAL_REPORT, new Object[0]));
                return false;
            }
            // All local checks passed, so the base class has the final say.
            return super.verifyQuery(queryParam);
        }
    }

    /**
     * 库存组织F7显示
     * 
     * @param e
     */
    private void beforeF7Select4StorageOrg(BeforeF7SelectEvent e) {
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        // Storage orgs can only be picked after a cost account; otherwise the exception below
        // aborts the lookup and shows its message.
        if (costAccount != null) {
            List<Long> storageOrgUnitByCalOrg = OrgHelper.getStorageOrgUnitByCalOrg(costAccount.getLong(CALORGID));
            // A null or empty list adds no filter, so the full storage org list is shown.
            if (storageOrgUnitByCalOrg != null && !storageOrgUnitByCalOrg.isEmpty()) {
                QFilter filter = new QFilter("id", "in", storageOrgUnitByCalOrg.toArray());
                ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(filter);
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("请先选择成本账簿。", 
                    "InvCKAccountRptFormPlugin_2", CAL_REPORT, new Object[0]));
        }
    }

    /**
     * 成本账簿F7显示
     * 
     * @param e
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {

        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // A null result means no filter is set, so every cost account is listed.
        List<Long>  pemOrgs = PermissionHelper.getUserPermOrgs(userId, "cal_invckaccount", "47150e89000000ac");
        if (null == pemOrgs) {
            return;
        }
        // Cost accounts are limited to those whose calc org is in the user's permitted orgs.
        QFilter filter = new QFilter("calorg", "in", pemOrgs.toArray());
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(filter);

    }

    /**
     * 仓库F7显示
     * 
     * @param e
     */
    protected void beforeF7Select4Warehouse(BeforeF7SelectEvent e) {
        QFilter filter = null;
        DynamicObjectCollection storageOrgDyc = (DynamicObjectCollection) this.getModel().getValue(STORAGEORG);
        if (storageOrgDyc == null || storageOrgDyc.isEmpty()) {
            // With no storage org chosen, this always-false filter makes the warehouse list empty.
            filter = QFilter.of("1!=1");
        } else {
            List<Object> orgIds = new ArrayList<Object>(storageOrgDyc.size());
            storageOrgDyc.forEach(item -> {
                // Each row of the multi-basedata collection holds the picked org id under
                // fbasedataid_id.
                orgIds.add(item.get("fbasedataid_id"));
            });
            // Remote call to the im InvService, which returns the ids of warehouses set up for the
            // given orgs; only these are offered.
            List<Long> startWarehouseIds = (List<Long>) DispatchServiceHelper.invokeBizService("scmc", "im", "InvService",
                    "getAllSetupWarehouseIDs", new Object[] {orgIds});
            filter = new QFilter("id", "in", startWarehouseIds);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(filter);
    }

    /**
     * 设置默认库存组织
     * 
     * @param calOrgId
     */
    private void setStorageOrg(Long calOrgId) {
        // Guard shared by both callers, because a calc org id can be null or zero.
        if (calOrgId == null || calOrgId == 0) {
            return;
        }
        List<Long> storageOrgUnitByCalOrg = OrgHelper.getStorageOrgUnitByCalOrg(calOrgId);
        if (storageOrgUnitByCalOrg != null && !storageOrgUnitByCalOrg.isEmpty()) {
            //设置库存组织，可能有多个
            this.getModel().setValue(STORAGEORG, storageOrgUnitByCalOrg.toArray());
        }
    }
    
}
