/*
 * Drives the filter panel and result grid of the tree-shaped report with form id
 * cal_diffanalysis_rpt. On new data it defaults the accounting org and then that org's cost
 * account and current period. Later property changes cascade down two chains, org → cost account →
 * period and storage org → warehouse → location, clearing or refilling the dependent fields. Each
 * F7 picker is narrowed by beforeF7Select according to the values already chosen higher in its
 * chain. verifyQuery checks the required fields and org permission and passes auxiliary-property
 * ids along; grid hyperlinks open the source bill, a voucher, or a drill-down copy of this same
 * report.
 */
package kd.fi.cal.report.treereport.diffanalysisrpt.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.base.CalAuxptyFilterHelper;

/**
 * 差异分析表
 *
 * cal_diffanalysis_rpt
 *
 */
public class DiffAnalysisRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        // Calls the superclass first and then sets the tree flag, so the flag set here is the last
        // value written to the event.
        super.setTreeReportList(event);
        event.setTreeReportList(true);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Derives a default accounting org from the current user and their current org. A null or
        // zero result leaves mulcalorg empty and skips cost-account defaulting. Auxiliary-entry
        // enablement is refreshed in both cases.
        super.afterCreateNewData(e);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Long userOrgId = RequestContext.get().getOrgId();
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId,"cal_diffanalysis_rpt");
        // calOrgId is unboxed for the comparison with 0; both null and 0 mean no default org was
        // found.
        if (calOrgId != null && calOrgId != 0) {
            getModel().setValue("mulcalorg", calOrgId);
            // 设置成本账簿
            setCostAccountByCalOrg(calOrgId);
        }
        CalAuxptyFilterHelper.setAuxEntryEnable(this.getModel(),this.getView());
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e){
        // Re-evaluates auxiliary-entry enablement after a row is added, so the new auxiliary
        // filter row follows the current state.
        super.afterAddRow(e);
        CalAuxptyFilterHelper.setAuxEntryEnable(this.getModel(),this.getView());
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Returns false with a tip unless org, cost account, period and material are all filled
        // and the user holds permission on the chosen org. Only after both checks are the
        // auxiliary-property ids attached and the superclass check applied.
        IDataModel model = this.getModel();
        DynamicObject calOrg = (DynamicObject)model.getValue("mulcalorg");
        DynamicObject costAccount = (DynamicObject)model.getValue("costaccount");
        DynamicObject period = (DynamicObject)model.getValue("period");
        DynamicObject material = (DynamicObject)model.getValue("mulmaterial");
        if(calOrg == null || costAccount == null || period == null || material == null){
            this.getView().showTipNotification(ResManager.loadKDString("请检查必录项", "TransactionDetailRptFormPlugin_0", "fi-cal-report", new Object[0]));
            return false;
        } else {
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            if (!PermissionHelper.orgPermVerify(userId, "cal_diffanalysis_rpt", "47150e89000000ac",calOrg.getLong("id"))) {
                this.getView().showTipNotification(ResManager.loadKDString("当前用户无该核算组织权限。", "StockGatherDetailRptQueryPlugin_9", "fi-cal-report", new Object[0]));
                return false;
            }
            // The ids are sent to the query side under the key "auxptyid" inside a newly built
            // custom-param map.
            List<Object> auxptyIds = CalAuxptyFilterHelper.getAuxptyIds(this.getModel());
            Map<String,Object> paramMap = new HashMap<>(16);
            paramMap.put("auxptyid",auxptyIds);
            queryParam.setCustomParam(paramMap);
            return super.verifyQuery(queryParam);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        // Registers toolbar clicks, the auxiliary-detail registration, F7 listeners for eleven
        // fields, and one hyperlink listener on the grid. The hyperlink listener dispatches by
        // column name, and clicks on any other column do nothing.
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
        CalAuxptyFilterHelper.addAuxdetailbasebdRegister(this);
        this.addF7Listener(this, "mulcalorg", "costaccount", "period","storageorg","mulmaterial","multracknumber","mulproject","auxproperty","auxdetailbd","warehouse","location");
        ReportList report = (ReportList)this.getControl("reportlistap");
        report.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                String key = evt.getFieldName();
                if("billno".equals(key)){
                    hyperLinkBillNoClick(evt);
                } else if("rowtype".equals(key)){
                    hyperLinkRowTypeClick(evt);
                } else if("vouchernum".equals(key)){
                    hyperLinkVoucherNumClick(evt);
                }
            }
        });
    }

    protected void hyperLinkBillNoClick(HyperLinkClickEvent evt){
        // Opens the row's source bill read-only in a new main tab. The row's bizobject names the
        // entity to query, and the bill is re-read by billid. A row whose bill is not found, or
        // whose id reads as "0", opens nothing.
        DynamicObject row = evt.getRowData();
        Long billId = row.getLong("billid");
        String bizObject = row.getString("bizobject");
        QFilter qFilter = new QFilter("id","=",billId);
        DynamicObject bill = QueryServiceHelper.queryOne(bizObject,"id",qFilter.toArray());
        if(bill != null){
            String billid = String.valueOf(bill.get("id"));
            if(!"0".equals(billid)){
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setPkId(billid);
                showParameter.setFormId(bizObject);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
            }
        }
    }

    protected void hyperLinkRowTypeClick(HyperLinkClickEvent evt){
        // Drills into a new tab of this same report with a copy of the current filter, narrowed to
        // the row's material and, when present, its track number. Rows with a null or zero
        // ordermatid do nothing. Example: a row with ordermatid 100 and ordertracknumid 0 reopens
        // the report on material 100 and keeps the current track-number filter.
        ReportQueryParam queryParam = new ReportQueryParam();
        // Cloned so that replacing the material and track-number values below leaves the current
        // report's filter unchanged.
        FilterInfo filter = this.getView().getQueryParam().getFilter().clone();
        DynamicObject row = evt.getRowData();
        Long ordermatId = row.getLong("ordermatid");
        if(ordermatId == null || Long.compare(ordermatId, 0L) == 0){
            return;
        }
        // Builds a bd_material object carrying only the id to serve as the filter item's value.
        DynamicObject matInfo = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_material"));
        matInfo.set("id",ordermatId);
        filter.getFilterItem("mulmaterial").setValue(matInfo);
        Long orderTrackNumId= row.getLong("ordertracknumid");
        if(orderTrackNumId != null && Long.compare(orderTrackNumId, 0L) != 0){
            DynamicObject trackNumInfo = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_tracknumber"));
            trackNumInfo.set("id",orderTrackNumId);
            filter.getFilterItem("multracknumber").setValue(trackNumInfo);
        }
        queryParam.setFilter(filter);
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("cal_diffanalysis_rpt");
        showParameter.setQueryParam(queryParam);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    protected void hyperLinkVoucherNumClick(HyperLinkClickEvent evt){
        // Follows the bill-link pattern but always queries gl_voucher by the row's voucherid. A
        // voucher that is not found, or whose id reads as "0", opens nothing.
        DynamicObject row = evt.getRowData();
        Long voucherId = row.getLong("voucherid");
        QFilter qFilter = new QFilter("id","=",voucherId);
        DynamicObject voucher = QueryServiceHelper.queryOne("gl_voucher","id",qFilter.toArray());
        if(voucher != null){
            String billid = String.valueOf(voucher.get("id"));
            if("0".equals(billid)){
                return;
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(billid);
            showParameter.setFormId("gl_voucher");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    /** 为基础资料F7字段注册选择前监听 **/
    private void addF7Listener(BeforeF7SelectListener form, String... f7Names){
        // Names whose control lookup returns null are skipped without error.
        BasedataEdit f7 = null;
        for(String f7Name : f7Names){
            f7 = (BasedataEdit)this.getControl(f7Name);
            if(f7 != null){
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Single entry point for every registered picker; it dispatches on the field name to a
        // filter builder. Fields without a branch keep the picker's default list.
        String key = e.getProperty().getName();
        if("mulcalorg".equals(key)) {
            this.beforeF7Select4CalOrg(e);
        } else if("costaccount".equals(key)) {
            this.beforeF7Select4CostAccount(e);
        } else if("period".equals(key)) {
            this.beforeF7Select4Period(e);
        } else if("storageorg".equals(key)){
            this.beforeF7Select4StorageOrg(e);
        } else if("warehouse".equals(key)){
            this.beforeF7Select4Warehouse(e);
        } else if("location".equals(key)){
            this.beforeF7Select4Location(e);
        } else if("mulmaterial".equals(key)){
            ReportF7Helper.beforeF7Select4Material(e);
        } else if("multracknumber".equals(key)){
            ReportUtil.beforeF7Select4MulTrackNum(e, getModel());
        }else if ("auxproperty".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            CalAuxptyFilterHelper.beforeAuxProperty(showParameter);
        } else if("auxdetailbd".equals(key)){
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            CalAuxptyFilterHelper.beforeAuxpropertydetail(showParameter, this.getView());
        }
    }

    private void beforeF7Select4StorageOrg(BeforeF7SelectEvent e) {
        // Restricts storage orgs to the ids getAllToOrg returns for the chosen accounting org.
        // With no accounting org it throws a business exception carrying the "select an accounting
        // org" prompt instead of setting a filter.
        DynamicObject calOrg = (DynamicObject)this.getModel().getValue("mulcalorg");
        QFilter q = new QFilter("id", "=", -1L);
        if(calOrg != null) {
            List<Long> storageOrgIds = OrgServiceHelper.getAllToOrg("10", "05", calOrg.getLong("id"),0L);
            q = new QFilter("id", "in", storageOrgIds);
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(q);
        } else {
            throw new KDBizException(ResManager.loadKDString("请选择核算组织。", "SalesEstimateDetailRptFormPlugin_6", "fi-cal-report", new Object[0]));
        }
    }

    private void beforeF7Select4Warehouse(BeforeF7SelectEvent e) {
        // Offers the union of warehouses under the chosen storage org, looked up by its number,
        // and under every storage org of the chosen accounting org. Example: {1,2} from the
        // storage org and {2,3} from the accounting org yield {1,2,3}. If both sources give
        // nothing, the list stays limited to id -1 rather than left unfiltered.
        QFilter q = new QFilter("id", "=", -1L);
        IDataModel model = this.getModel();
        Object storageOrgObj = model.getValue("storageorg");
        Object calOrgObj = model.getValue("mulcalorg");
        // A set, so a warehouse reachable through both orgs appears only once.
        Set<Object> wareHouseIdSet = new HashSet<>(16);

        if(storageOrgObj != null){
            Long[] invOrgWarehouseIds = SCMHelper.getAllWarehouseIDs(((DynamicObject)storageOrgObj).getString("number"));
            if(invOrgWarehouseIds != null){
                for(long id : invOrgWarehouseIds){
                    wareHouseIdSet.add(id);
                }
            }
        }

        if(calOrgObj != null){
            List<Long> wareHouseList = OrgHelper.getStorageOrgUnitByCalOrg(((DynamicObject)calOrgObj).getLong("id"));
            Long[] calOrgWarehouseIds = SCMHelper.getAllWarehouseIDs(wareHouseList.toArray());
            if(calOrgWarehouseIds != null){
                for(long id : calOrgWarehouseIds){
                    wareHouseIdSet.add(id);
                }
            }
        }

        if(wareHouseIdSet.size() > 0){
            q = new QFilter("id", "in", wareHouseIdSet);
        }
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(q);
    }

    private void beforeF7Select4Location(BeforeF7SelectEvent e) {
        // Locations are limited to those of the chosen warehouse. With no warehouse the id = -1
        // filter is kept, so the picker is never left unrestricted.
        DynamicObject warehouse = (DynamicObject)this.getModel().getValue("warehouse");
        QFilter q = new QFilter("id", "=", -1L);
        if(warehouse != null) {
            Object[] wareHouseIdArr = {warehouse.getLong("id")};
            q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(wareHouseIdArr));
        }
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(q);
    }

    private void beforeF7Select4Period(BeforeF7SelectEvent e) {
        // Period choices come from PeriodHelper for the current cost account. costAccount may be
        // null here and is passed through as is.
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
        QFilter q = PeriodHelper.getCostAccountNextPeriodQf(costAccount);
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(q);
    }

    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        // Offers only cost accounts of the chosen accounting org, matched on calorg by primary
        // key. Without an org it throws the same prompt as the storage-org picker.
        DynamicObject calOrg = (DynamicObject)this.getModel().getValue("mulcalorg");
        QFilter q = new QFilter("id", "=", -1L);
        q.and("enable", "=", '1');
        if(calOrg != null) {
            q = new QFilter("calorg", "=", calOrg.getPkValue());
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(q);
        } else {
            throw new KDBizException(ResManager.loadKDString("请选择核算组织。", "SalesEstimateDetailRptFormPlugin_6", "fi-cal-report", new Object[0]));
        }
    }

    private void beforeF7Select4CalOrg(BeforeF7SelectEvent e) {
        // Limits accounting orgs to those the user is permitted for this report under the same key
        // that verifyQuery checks. A null list leaves the picker unfiltered.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_diffanalysis_rpt","47150e89000000ac");
        if (list != null) {
            QFilter q = new QFilter("id", "in", list);
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(q);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Takes the new value and row index from the first change entry; only the two auxiliary
        // handlers use them. It then routes by field so that each parent field clears or refills
        // its dependents.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Reads index 0 only, so a change set covering several rows passes just the first row to
        // the auxiliary handlers.
        Object newValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();
        if("mulcalorg".equals(key)) {
            this.calOrgChanged();
        } else if("costaccount".equals(key)) {
            this.costAccountChanged();
        }else if("auxproperty".equals(key)){
            CalAuxptyFilterHelper.handleAuxpropertyChangeEvent(newValue,rowIndex,this.getView());
        }else if("auxdetailbasebd".equals(key)){
            CalAuxptyFilterHelper.handleAuxdetailBdChagneEvent(newValue,rowIndex,this.getView().getModel());
        } else if("storageorg".equals(key)){
            this.storageOrgChanged();
        } else if("warehouse".equals(key)){
            this.warehouseChanged();
        }
    }

    private void costAccountChanged() {
        // If the cost account is cleared, the period is cleared too. Otherwise the new account's
        // current period is set, but when the account has no current period the old period is left
        // in place.
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
        if (costAccount == null) {
            this.getModel().setValue("period", (Object)null);
        } else {
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
            if (period == null) {
                return;
            }
            this.getModel().setValue("period", period.getLong("id"));
        }
    }

    private void calOrgChanged() {
        // storageorg is cleared on every org change. costaccount then becomes the org's default
        // account, or null when the org is cleared or has no account.
        IDataModel model = this.getModel();
        model.setValue("storageorg", null);
        DynamicObject calOrg = (DynamicObject)model.getValue("mulcalorg");
        if(calOrg == null){
            model.setValue("costaccount", null);
        }else{
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg.getLong("id"));
            if (costAccount != null) {
                model.setValue("costaccount", costAccount.getLong("id"));
            } else {
                model.setValue("costaccount", null);
            }
        }
    }

    private void storageOrgChanged(){
        // Chain step: a new storage org invalidates the chosen warehouse.
        this.getModel().setValue("warehouse", null);
    }

    private void warehouseChanged(){
        // Chain step: a new warehouse invalidates the chosen location.
        this.getModel().setValue("location", null);
    }

    private void setCostAccountByCalOrg(Long calOrg) {
        // Called only from afterCreateNewData. The period is set before the cost account, and only
        // if that account has a current period. With no account, the cost account is set to null
        // and the period is left untouched.
        DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg);
        if (costAccount != null) {
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
            if (period != null) {
                this.getModel().setValue("period", period.getLong("id"));
            }
            this.getModel().setValue("costaccount", costAccount.getLong("id"));
        } else {
            this.getModel().setValue("costaccount", null);
        }
    }

    /** 辅助属性通用处理（Start） **/
    @Override
    public void click(EventObject evt) {
        // Toolbar item clicks are handed wholly to the auxiliary helper, which receives both this
        // plugin and the view.
        CalAuxptyFilterHelper.click(evt,this,this.getView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Results of dialogs closing back to this form are handled only by the auxiliary helper.
        CalAuxptyFilterHelper.closedCallBack(evt,this.getView());
    }

    @Override
    public void loadOtherEntryFilter(DynamicObject scheme) {
        // After the superclass handling, restores the auxiliary-property entry from the saved
        // filter scheme.
        super.loadOtherEntryFilter(scheme);
        CalAuxptyFilterHelper.loadOtherEntryFilter(scheme,this.getView().getModel(),
                this.getView());
    }

    @Override
    public void setOtherEntryFilter(FilterInfo filterInfo) {
        // The superclass is not called here; the auxentry rows are saved by the helper instead.
        CalAuxptyFilterHelper.saveEntryFilter(this.getView(),"auxentry");
    }
    /** 辅助属性通用处理（End） **/
}
