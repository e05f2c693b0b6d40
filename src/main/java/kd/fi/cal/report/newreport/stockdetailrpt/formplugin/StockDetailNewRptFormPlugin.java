/*
 * Drives the filter panel and query setup of a stock detail report form. Each lookup field's
 * selectable rows are narrowed by the values already chosen: accounting org, then cost account,
 * then period, range and owner; storage org, then warehouse, then location. Dependent fields are
 * cleared or reset when one changes, and verifyQuery rejects inconsistent filters before a query
 * runs. In beforeQuery the material filter is resolved into an id list kept in the page cache, and
 * createParam gathers every filter value into a StockDetailRptParam stored in the custom params of
 * the query under this class's name. Toolbar clicks set queryType and isQueryByFilter before
 * invoking refresh, so beforeQuery can tell a paging refresh from a fresh filter query. Printing
 * submits the current query to the report list and exports it as a PDF download;
 * auxiliary-property filter events are handed to CalAuxptyFilterHelper.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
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
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.report.AbstractReportModel;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.AccountingSysHelper;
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
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;

public class StockDetailNewRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Paging direction chosen on the toolbar: "first", "previous", "next" or "last". It stays null
     * until one of those buttons is clicked and is read in beforeQuery. A plain refresh does not
     * reset it, so the last chosen direction is kept.
     */
    private String queryType = null;
    /**
     * True when the next query comes from the filter panel and must re-resolve the material list.
     * beforeItemClick sets it back to true on every toolbar click and then sets it false for the
     * paging buttons and refresh, so those reuse the page-cached material ids instead.
     */
    private boolean isQueryByFilter = true;

    private static final Log logger = LogFactory.getLog(StockDetailNewRptFormPlugin.class);
    //是否新余额表标识
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
    //从过滤面板中移除的字段
    private static String[] engage_fields = new String[]{"calorg", "owner", "storageorgunit", "warehouse",
            "materialgroupname", "accounttype", "assist",
            "auditdate", "audittime", "baseunit.name",
            "baseunit.number", "baseunitname", "billid",
            "billstatus", "billtypename", "bizdate",
            "bizentityobject", "calorg.name", "calorg.number",
            "calorgname", "configuredcode.desc", "configuredcode.number",
            "costaccount.name", "costaccount.number", "costaccountname",
            "costelement.name", "costelement.number", "costsubelement.name",
            "costsubelement.number", "createtype", "cur_index_adjust",
            "currency.amtprecision", "currency.isshowsign", "currency.name",
            "currency.number", "currency.priceprecision", "currency.sign",
            "difftype", "endperiod", "entryid",
            "isinitbill", "issplitcreate", "location.name",
            "location.number", "locationcode", "locationname",
            "material.name", "material.number", "materialgroup.longnumber",
            "materialgroup.name", "materialgroup.number", "materialgroupname",
            "materialgroupstandard.ispreset", "materialgroupstandard.name", "materialgroupstandard.number",
            "materialmodelnum", "materialname", "materialnumber",
            "month", "mversion.name", "mversion.number",
            "owner.name", "owner.number", "ownercode",
            "ownername", "ownertype", "period",
            "periodinamountbak", "periodinqtybak", "priorityorder",
            "priorityorder_first", "srcobject", "startperiod",
            "storageorgunit.name", "storageorgunit.number", "storageorgunitcode",
            "storageorgunitname", "warehouse.group.name", "warehouse.group.number",
            "warehouse.isopenlocation", "warehouse.name", "warehouse.number",
            "warehousecode", "warehousename", "warehsgroup.longnumber",
            "warehsgroup.name", "warehsgroup.number", "warehsgroupcode",
            "warehsgroupname", "year", "yearshow",
            "isvoucher", "comment", "billno",
            "bookdate", "projectname", "materialcategory.name",
            "materialcategory.number", "materialcategory.longnumber", "materialgroup.fullname",
            "materialmodelnum", "warehouse.group.fullname", "warehouse.group.longnumber",
            "warehsgroup.fullname", "tracknumber.name", "tracknumber.description",
            "diff_g", "diff_h", "diff_k",
            "diff_p", "diff_q", "diff_r",
            "diff_m", "diff_s", "diff_t",
            "diff_c", "diff_x", "diff_w",
            "diff_y"};
    /**
     * Columns that setSortAndFilter marks as filterable in the report grid header, on top of what
     * the base class allows.
     */
    private static final List<String> headFieldList = Arrays.asList("material_ref_number", "material", "materialmodelnum");//表头过滤框取表头值字段

    /**
     * Wires the listeners the other handlers depend on. Without the toolbar registration,
     * beforeItemClick and itemClick would never see the paging and print buttons. Without the F7
     * registration, beforeF7Select would not narrow any lookup list.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addItemClickListeners(new String[]{"toolbarap"});

        // The report list control; its hyperlink clicks are routed to hyperLinkBillNoClick below,
        // and getExportAllView submits queries through the same control.
        ReportList report = (ReportList) this.getControl("reportlistap");
        //F7选择前过滤监听
        addF7Listener(this, "mulcalorg", "mulcostaccount", "mulcalrange",
                "mulowner", "mulstorageorg", "mulwarehouse", "mullocation",
                "startperiod", "endperiod", "mulmaterial", "mulowner",
                "materialgroupstandard", "mulmaterialgroup", "materialto", "multracknum", "mulnosumbiztype","auxproperty", "auxdetailbd");

        // Lets CalAuxptyFilterHelper attach its own listener for the auxiliary detail lookup,
        // which is not in the addF7Listener list above.
        CalAuxptyFilterHelper.addAuxdetailbasebdRegister(this);
        // Only the billno column opens anything; clicks on any other hyperlink column are ignored.
        report.addHyperClickListener(new HyperLinkClickListener() {
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                String key = evt.getFieldName();
                if ("billno".equals(key))
                    hyperLinkBillNoClick(evt);
            }
        });
    }

    /**
     * Dispatches on the name of the changed field. Most branches clear or recompute dependent
     * fields so that stale selections never reach verifyQuery or createParam. A field with no
     * branch causes no reaction here.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read; its new value and row index are used by
        // the two auxiliary-property entry branches alone.
        Object newValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();
        if ("mulcostaccount".equals(key))
            costAccountChanged();
        else if ("mulmaterial".equals(key)) {
            ReportUtil.mulMaterialChanged(this.getModel(), this.getView());
        } else if ("mulcalorg".equals(key)) {
            StockDetailUtils.calOrgChanged(getModel());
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
        } else if ("mulnojoinsumrange".equals(key)) {
            // The business-type lookup is built from the special-range value (see
            // beforeF7SelectMulnosumbiztype), so any earlier selection is cleared first. The field
            // is then editable only while a range is entered: an empty range disables it, while a
            // non-empty one enables it.
            this.getModel().setValue("mulnosumbiztype",null);
            String mulnojoinsumrangeStr = (String)this.getModel().getValue("mulnojoinsumrange");
            if(StringUtils.isEmpty(mulnojoinsumrangeStr)){
                this.getView().setEnable(Boolean.FALSE, "mulnosumbiztype");
            } else {
                this.getView().setEnable(Boolean.TRUE, "mulnosumbiztype");
            }
        } else if ("auxproperty".equals(key)) {
            CalAuxptyFilterHelper.handleAuxpropertyChangeEvent(newValue, rowIndex, this.getView());
        } else if ("auxdetailbasebd".equals(key)) {
            CalAuxptyFilterHelper.handleAuxdetailBdChagneEvent(newValue, rowIndex, this.getView().getModel());
        } else if ("mulsubelementfilter".equals(key)) {
            // Choosing at least one cost sub-element forces "show detail" on, because sub-element
            // filtering only has meaning in the detail view; an empty or null selection leaves the
            // flag untouched.
            DynamicObjectCollection mulsubelementfilter = (DynamicObjectCollection) this.getModel().getValue("mulsubelementfilter");
            if (mulsubelementfilter != null && mulsubelementfilter.size() > 0) {
                this.getModel().setValue("showdetail", Boolean.TRUE);
            }
        } else if ("showdetail".equals(key)) {
            // Turning detail off disables and empties the sub-element filter. Turning it on
            // re-applies the rule in setMulSubelementFilter, so the filter becomes editable only
            // when no quantity or amount show condition is set.
            boolean showdetail = (boolean) this.getModel().getValue("showdetail");
            if (!showdetail) {
                this.getView().setEnable(Boolean.FALSE, "mulsubelementfilter");//设置为非可编辑状态
                this.getModel().setValue("mulsubelementfilter", null);//设置为空
            } else {
                String amountshowcondition = (String) this.getModel().getValue("amountshowcondition");
                String qtyshowcondition = (String) this.getModel().getValue("qtyshowcondition");
                // True as soon as either show condition is non-empty. For example, quantity
                // condition "A" with an empty amount condition gives true, so the sub-element
                // filter is locked and cleared.
                boolean qtyOrAmt = (!StringUtils.isEmpty(amountshowcondition) || !StringUtils.isEmpty(qtyshowcondition)) ? true : false;
                setMulSubelementFilter(qtyOrAmt);
            }
        } else if ("qtyshowcondition".equals(key)) {
            // Changing either show condition re-evaluates the same exclusivity rule as the
            // showdetail branch, reading both fields fresh from the model.
            String qtyshowcondition = (String) this.getModel().getValue("qtyshowcondition");
            String amountshowcondition = (String) this.getModel().getValue("amountshowcondition");
            boolean qtyOrAmt = (!StringUtils.isEmpty(qtyshowcondition) || !StringUtils.isEmpty(amountshowcondition)) ? true : false;
            setMulSubelementFilter(qtyOrAmt);
        } else if ("amountshowcondition".equals(key)) {
            String qtyshowcondition = (String) this.getModel().getValue("qtyshowcondition");
            String amountshowcondition = (String) this.getModel().getValue("amountshowcondition");
            boolean qtyOrAmt = (!StringUtils.isEmpty(qtyshowcondition) || !StringUtils.isEmpty(amountshowcondition)) ? true : false;
            setMulSubelementFilter(qtyOrAmt);
        }
    }

    /**
     * Keeps the sub-element filter and the quantity/amount show conditions mutually exclusive in
     * the panel. When it locks the field it also sets the value to null, so a hidden selection
     * cannot be carried into createParam.
     */
    private void setMulSubelementFilter(boolean qtyOrAmt) {
        if (qtyOrAmt) {
            this.getView().setEnable(Boolean.FALSE, "mulsubelementfilter");//设置为非可编辑状态
            this.getModel().setValue("mulsubelementfilter", null);//设置为空
        } else {
            this.getView().setEnable(Boolean.TRUE, "mulsubelementfilter");//设置为可编辑状态
        }
    }

    /**
     * Routes each lookup opening to a builder that narrows the list by earlier selections. The
     * start and end periods share one builder, as do the material from and to fields. A field with
     * no branch opens with whatever filter the platform applies by default.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("mulcalorg".equals(key))
            beforeF7Select4Calorg(e);
        else if ("mulcostaccount".equals(key))
            beforeF7Select4CostAccount(e);
        else if ("mulcalrange".equals(key))
            beforeF7Select4MulCalrange(e);
        else if ("mulstorageorg".equals(key))
            beforeF7Select4Storageorg(e);
        else if ("mulwarehouse".equals(key))
            beforeF7Select4Warehouse(e, this.getModel());
        else if ("mullocation".equals(key))
            beforeF7Select4Location(e);
        else if (("startperiod".equals(key)) || ("endperiod".equals(key)))
            beforeF7Select4Period(e);
        else if (("mulmaterial".equals(key)) || ("materialto".equals(key))) {
            ReportUtil.beforeF7Select4NewMulmaterial(this.getModel(), e, "mulcalorg");
        } else if ("mulowner".equals(key))
            beforeF7Select4Mulcalorgowner(e);
        else if ("ownerto".equals(key))
            ReportUtil.beforeF7Select4ownerto(e, this.getModel());
        else if ("materialgroupstandard".equals(key))
            beforeMaterialgroupstandard(e);
        else if ("mulmaterialgroup".equals(key)) {
            beforeF7SelectMaterialGroup(e);
        } else if ("multracknum".equals(key)) {
            ReportUtil.beforeF7Select4MulTrackNum(e, this.getModel());
        } else if ("mulnosumbiztype".equals(key)) {
            beforeF7SelectMulnosumbiztype(e);
        } else if ("auxproperty".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            CalAuxptyFilterHelper.beforeAuxProperty(showParameter);
        } else if ("auxdetailbd".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            CalAuxptyFilterHelper.beforeAuxpropertydetail(showParameter, this.getView());
        }
    }


    /**
     * Decides how the next refresh should query. isQueryByFilter is reset to true first, so any
     * item not listed here counts as a fresh filter query. Each paging button records its
     * direction, marks the query as non-filter and triggers refresh itself, and beforeQuery then
     * works from the cached material ids.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        isQueryByFilter = true;
        if ("bar_first".equals(key)) {
            // For example, clicking bar_first leaves queryType "first" and isQueryByFilter false
            // when the refresh operation reaches beforeQuery.
            queryType = "first";
            isQueryByFilter = false;
            this.getView().invokeOperation("refresh");
        } else if ("bar_previous".equals(key)) {
            queryType = "previous";
            isQueryByFilter = false;
            this.getView().invokeOperation("refresh");
        } else if ("bar_next".equals(key)) {
            queryType = "next";
            isQueryByFilter = false;
            this.getView().invokeOperation("refresh");
        } else if ("bar_last".equals(key)) {
            queryType = "last";
            isQueryByFilter = false;
            this.getView().invokeOperation("refresh");
        } else if ("bar_viewbill".equals(key))
            viewBill();
        else if ("refresh".equals(key)) {
            // A manual refresh also skips re-resolving materials, and queryType keeps whatever
            // direction was last chosen.
            isQueryByFilter = false;
        }
    }

    /**
     * Handles the print preview item after the base class; every other item is left to the base
     * class and to beforeItemClick.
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
     * Prints the current report as a PDF and opens its download link. It first loads the user's
     * permitted orgs and requires a selected accounting org. It then walks the selected org ids,
     * continuing while the user has all-org permission, the permitted list is null, or the id is
     * in that list. If one id fails, the loop ends, that id is recorded and the method returns
     * without printing. When all pass, it queries, resolves a template and runs the print.
     */
    private void printOperation() {
        try {
            Long userId = Long.valueOf(RequestContext.get().getUserId());  //当前用户
            String appInnerId = AppMetadataCache.getAppInfo("cal").getId();  //应用编号
            // Asks the permission service which business units this user may use for this app and
            // this form's entity, under a fixed permission item id.
            HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, this.getView().getEntityId(), "4730fc9e000000ac"); // 获取用户、应用、视图下、具有权限的业务单元范围
            boolean hasAll = rs.hasAllOrgPerm(); //是否所有业务单元都有权限

            List<Long> hasPermOrgs = rs.getHasPermOrgs();
            if (this.getModel().getValue("mulcalorg") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空", "StockDetailRptFormPlugin_8", "fi-cal-report"));
                return;
            }

            Object calOrg = this.getModel().getValue("mulcalorg");
            DynamicObjectCollection calOrgs = (DynamicObjectCollection) calOrg;
            Set<Long> orgs = new HashSet<>();
            for (DynamicObject calOrgDynamic : calOrgs) {
                // Collects distinct org ids from the multi-select rows through their fbasedataid
                // reference; a null row contributes id 0.
                orgs.add(calOrgDynamic == null ? 0L : calOrgDynamic.getDynamicObject("fbasedataid").getLong("id"));
            }
            Set<Long> noPermOrgIds = new HashSet<>(16);
            Iterator iterator = orgs.iterator();

            Long id;
            do {
                if (!iterator.hasNext()) {
                    if (noPermOrgIds.size() > 0) {
                        logger.info("print user has no permission==>{}", noPermOrgIds);
                        return;
                    }

                    // getExportAllView submits the current query to the report list and returns
                    // its view. A missing view or a model with no rows both end with the same "no
                    // data to print" tip.
                    ReportView rptFormView = (ReportView) this.getExportAllView();
                    if (rptFormView == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("没有需要打印的数据。", "StockDetailRptFormPlugin_3", "fi-cal-report"));
                        return;
                    }

                    ReportListModel listModel = (ReportListModel) rptFormView.getReportList().getReportModel();
                    int rowCount = listModel.getRowCount();
                    if (rowCount <= 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("没有需要打印的数据。", "StockDetailRptFormPlugin_3", "fi-cal-report"));
                        return;
                    }

                    // The default print template of this form is mandatory; without one the user
                    // is told to set it and nothing is printed.
                    String formId = "cal_stockdetailrpt_newrpt";
                    Object defaultTemplateId = PrintHelper.getDefaultTemplateId(formId);
                    if (ObjectUtils.isEmpty(defaultTemplateId)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请设置打印默认模板。", "StockDetailRptFormPlugin_7", "fi-cal-report"));
                        return;
                    }

                    // The user's own print setting is stored as JSON under the form id plus
                    // "_printsetting"; when present it is parsed into a map.
                    String printName = formId + "_printsetting";
                    String curPrintPattern = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), printName);
                    Map<String, String> printSetting = null;
                    if (!StringUtils.isEmpty(curPrintPattern)) {
                        printSetting = (Map) SerializationUtils.fromJsonString(curPrintPattern, Map.class);
                    }

                    if (defaultTemplateId == null && (printSetting == null || printSetting.isEmpty())) {
                        this.getView().showTipNotification(ResManager.loadKDString("请设置打印模板", "StockDetailRptFormPlugin_4", "fi-cal-report"));
                        return;
                    }

                    // A non-empty "templateid" in the user's setting wins; otherwise the default
                    // template id is used. For example, a saved setting {"templateid":"77"} prints
                    // with template 77, while no saved setting prints with the default one.
                    String templeteId = printSetting == null || StringUtils.isEmpty((String) printSetting.get("templateid")) ? defaultTemplateId != null ? defaultTemplateId.toString() : null : (String) printSetting.get("templateid");
                    if (StringUtils.isEmpty(templeteId)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请设置打印模板", "StockDetailRptFormPlugin_4", "fi-cal-report"));
                        return;
                    }

                    // Builds one report-type print task bound to the list model's page id,
                    // exported as PDF in the current user's language; no primary keys are passed
                    // because the data comes from the report page.
                    PrintWork work = new PrintWork();
                    PrintTask task = new PrintTask();
                    task.setTplId(templeteId);
                    task.setPageId(listModel.getPageId());
                    task.setFormId("cal_stockdetailrpt_newrpt");
                    task.setPrintType("report");
                    task.setPkIds((List) null);
                    work.setTaskList(Collections.singletonList(task));
                    work.setPrintLang(RequestContext.get().getLang().getLangTag());
                    work.setExpType("pdf");
                    PrtAttach prtAttach = BosPrintServiceHelper.execPrint(work);
                    // The download URL is formed from the domain context URL, the print task id
                    // and the id of the first attachment the print service returned, then opened
                    // in the browser.
                    String url = UrlService.getDomainContextUrl() + "/api/print/download.do?taskId=%s&attachId=%s";
                    url = String.format(url, prtAttach.getTaskId(), ((PrtAttach.AttachDetail) prtAttach.getAttachDetail().get(0)).getAttachId());
                    this.getView().openUrl(url);
                    return;
                }

                id = (Long) iterator.next();
            } while (hasAll || hasPermOrgs == null || hasPermOrgs.contains(id));

            noPermOrgIds.add(id);
        } catch (Exception e) {
            logger.error("StockDetailRptFormPlugin printOperation", e);
            this.getView().showTipNotification(ResManager.loadKDString("界面可能超时了，请试着点下刷新按钮。", "StockDetailRptFormPlugin_6", "fi-cal-report"));
        }

    }

    /**
     * Re-runs the current query on the report list control and returns that control's view, so
     * printing works on freshly queried rows of this page. No material id list is passed to the
     * query.
     */
    public IFormView getExportAllView() {
        ReportQueryParam queryParam = this.getQueryParam();
        ReportList reportList = (ReportList) this.getControl("reportlistap");
        this.asyncQuery(queryParam, reportList, (String) null);
        return reportList.getView();
    }

    /**
     * Stores the query parameter in the report cache under this view's page id, and gives the
     * report model the same page id, before submitting. The cached parameter and the model then
     * refer to one page entry. The list is switched to asynchronous mode before submitTask runs.
     */
    private void asyncQuery(ReportQueryParam queryParam, ReportList reportList, String materialIds) {
        IReportCache reportCache = ReportCacheManager.getInstance().getCache();
        reportCache.setReportQueryParam(this.getView().getPageId(), queryParam);
        AbstractReportModel reportModel = (AbstractReportModel) reportList.getReportModel();
        reportModel.setPageId(this.getView().getPageId());
        reportList.setAsynQuery(true);
        reportList.submitTask(queryParam, materialIds);
    }

    /**
     * Validates the filter before any query. The accounting orgs, cost accounts, start period and
     * end period must all be set, or the user sees "check required fields". It then checks, in
     * order: permission on every selected org, one shared period type across the cost accounts,
     * end period not before start period, a special range whenever excluded business types are
     * chosen, and detail view only when every cost account calculates by cost element. Only then
     * does the base class get its say.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObjectCollection calorgs = (DynamicObjectCollection) this.getModel().getValue("mulcalorg");
        DynamicObjectCollection costAccount = (DynamicObjectCollection) this.getModel().getValue("mulcostaccount");
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        if ((calorgs != null) && (costAccount != null) && (startPeriod != null) && (endPeriod != null)) {
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            //判断当前登录用户对核算组织是否有权限
            if (!hasPermission(userId, calorgs)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前用户无该核算组织权限。", "StockGatherDetailRptQueryPlugin_9", "fi-cal-report"));
                return false;
            }

            // Cost account ids come from each multi-select row's fbasedataid reference; a set
            // drops duplicates before the lookup query.
            Set<Long> costaccountIdSet = new HashSet<Long>();
            for (DynamicObject costaccount : costAccount)
                costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
            Set<Object> calpolicyPeriodtype = new HashSet<Object>();
            // One query loads both the period type and the calculate-by-cost-element flag of each
            // account's policy; both later checks reuse these rows.
            DynamicObjectCollection costAccountInfoS = QueryServiceHelper
                    .query("cal_bd_costaccount", "calpolicy.periodtype,calpolicy.calbycostelement",
                            new QFilter[]{new QFilter("id", "in", costaccountIdSet)});
            for (DynamicObject calpolicy : costAccountInfoS) {
                calpolicyPeriodtype.add(calpolicy.get("calpolicy.periodtype"));
            }
            // Two distinct period types (a null type counts as one value) make a combined period
            // range meaningless, so the query is refused.
            if (calpolicyPeriodtype.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("所选的期间类型不一致，不能同时选择。",
                        "StockGatherRptFormPlugin_9", "fi-cal-report"));
                return false;
            }

            // Periods are compared as year*100+number. For example, year 3 number 12 gives 312,
            // which sorts before year 4 number 1 at 401, so that pair passes while the reverse
            // order is rejected.
            int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
            int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
            if (endPeriodNumber < startPeriodNumber) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("结束期间必须大于等于开始期间。", "StockDetailRptFormPlugin_1", "fi-cal-report"));
                return false;
            }
            DynamicObjectCollection mulnosumbiztype = (DynamicObjectCollection)
                    this.getModel().getValue("mulnosumbiztype");
            // Excluded business types are only valid inside a special range; a null or empty range
            // string with any selected type fails.
            if (mulnosumbiztype != null && mulnosumbiztype.size() > 0) {
                String mulnojoinsumrangeStr = (String)this.getModel().getValue("mulnojoinsumrange");
                if(null == mulnojoinsumrangeStr || "".equals(mulnojoinsumrangeStr)){
                    this.getView().showTipNotification(ResManager.loadKDString("选择“不参与统计的业务类型”时，“不参与统计的特殊业务范围”需要输入。",
                            "StockGatherRptFormPlugin_6", "fi-cal-report"));
                    return false;
                }
            }
            // The set only ever receives false, so a non-empty set means at least one cost account
            // is not calculated by cost element.
            Set<Boolean> uncalbycostelementSet = new HashSet<>(16);
            for (DynamicObject calpolicy : costAccountInfoS) {
                boolean calbycostelement = calpolicy.getBoolean("calpolicy.calbycostelement");
                if(!calbycostelement){
                    uncalbycostelementSet.add(calbycostelement);
                }
            }
            // The detail flag is read from the form's data entity; combined with a non-element
            // account it is refused, because the detail view splits rows by cost element.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            boolean showdetail = dataEntity.getBoolean("showdetail");
            if(showdetail && !uncalbycostelementSet.isEmpty()){
                this.getView().showTipNotification(ResManager.loadKDString("存在非分项的账簿，不允许开启按分项结转明细查看",
                        "StockGatherRptFormPlugin_12", "fi-cal-report"));
                return false;
            }
            return super.verifyQuery(queryParam);
        }
        this.getView().showTipNotification(ResManager.loadKDString("请检查必录项", "StockDetailRptFormPlugin_0", "fi-cal-report"));
        return false;
    }

    //判断当前登录用户对核算组织是否有权限
    private boolean hasPermission(Long userId, DynamicObjectCollection calorgs) {
        boolean flag = true;
        for (DynamicObject baseData : calorgs) {
            DynamicObject calOrg = baseData.getDynamicObject("fbasedataid");
            if (!PermissionHelper.orgPermVerify(userId, "cal_stockdetailrpt_newrpt", "47150e89000000ac", calOrg.getLong("id"))) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    /**
     * Prepares the material list and the report parameter before each query. On a paging or
     * refresh query after a first query has cached ids, it reads the cached index and ids and
     * leaves the cache as it is. Otherwise it resolves materials from the filter. If none match,
     * or no material filter is set, it stores a null id list and returns early with the parameter
     * set, leaving firstQuery unset. Every path ends with a fresh StockDetailRptParam stored in
     * the custom params of the form's query parameter under this class's name.
     */
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // The quantity column toggle is hidden on every query.
        this.getView().setVisible(false, new String[]{"showqtycols"});

        String firstQuery = (String) this.getPageCache().get("firstQuery");
        if ((!StringUtils.isEmpty(firstQuery)) && (!this.isQueryByFilter)) {
            if (this.queryType != null) {
                String index = this.getPageCache().get("index");
                String materialIds = this.getPageCache().get("materialIds");
                String[] materialIdArray = materialIds.split(",");
                int indexInt = 0;

                if ("first".equals(this.queryType)) {
                    indexInt = 0;
                } else if ("previous".equals(this.queryType)) {
                    indexInt = Integer.parseInt(index) - 1;
                } else if ("next".equals(this.queryType)) {
                    indexInt = Integer.parseInt(index) + 1;
                } else if ("last".equals(this.queryType)) {
                    indexInt = materialIdArray.length - 1;
                }
            }
        } else {
            StringBuilder materialIdStr = new StringBuilder();
            DynamicObjectCollection balCol = this.getBDMaterials(queryParam);
            if ((balCol == null) || (balCol.size() == 0)) {
                this.getPageCache().put("materialIds", null);
                StockDetailRptParam param = createParam(queryParam);
                this.getQueryParam().getCustomParam().put(StockDetailNewRptFormPlugin.class.getName(), param);
                return;
            }
            // Ids are appended in query order, each only once, with a trailing comma. For example,
            // rows 5, 7, 5 give "5,7,".
            Set<String> idSet = new HashSet<String>(balCol.size());
            for (DynamicObject balInfo : balCol) {
                String id = String.valueOf(balInfo.getLong("material.id"));
                if(idSet.add(id)) {
                    materialIdStr.append(id).append(',');
                }
            }
            // Records that a filter query has filled the cache and restarts paging at index 0, so
            // later paging clicks work from this list.
            this.getPageCache().put("firstQuery", "true");
            this.getPageCache().put("materialIds", materialIdStr.toString());
            this.getPageCache().put("index", "0");
        }
        StockDetailRptParam param = createParam(queryParam);
        this.getQueryParam().getCustomParam().put(StockDetailNewRptFormPlugin.class.getName(), param);
    }

    /**
     * Finds bd_material ids matched by the material filter. With several selected materials it
     * matches their ids exactly. With one, that material's number becomes the inclusive lower
     * bound, and "materialto" adds an inclusive upper bound on number. For example, from M100 and
     * to M200 matches numbers M100 through M200. With neither field set no query runs and null is
     * returned.
     */
    private DynamicObjectCollection getBDMaterials(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObjectCollection filter_materialFrom = filterInfo.getDynamicObjectCollection("mulmaterial");
        DynamicObject filter_materialTo = filterInfo.getDynamicObject("materialto");
        // An always-true seed lets the optional conditions below be appended with and().
        QFilter q = QFilter.of("1=1", new Object[0]);
        if (filter_materialFrom != null) {
            if (filter_materialFrom.size() > 1) {
                Set<Object> set = new HashSet<Object>(16);
                for (DynamicObject dynamicObject : filter_materialFrom) {
                    set.add(dynamicObject.getPkValue());
                }
                q.and("id", "in", set);
            } else {
                q.and("number", ">=", ((DynamicObject) filter_materialFrom.get(0)).getString("number"));
            }
        }
        if (filter_materialTo != null)
            q.and("number", "<=", filter_materialTo.getString("number"));
        DynamicObjectCollection dynamicObjects = null;
        if ((filter_materialFrom != null) || (filter_materialTo != null)) {
            dynamicObjects = QueryServiceHelper.query(this.getClass().getName(), "bd_material",
                    "id as material.id", new QFilter[]{q}, null);
        }
        return dynamicObjects;
    }

    /**
     * Maps each cost account id to the currency id of its calculation policy; a null query result
     * gives an empty map.
     */
    private Map<Long, Long> getCostAccountAndCurrency(Set<Long> costaccountIdSet) {
        Map<Long, Long> currencyIdMap = new HashMap<Long, Long>(16);
        DynamicObjectCollection costAccountInfoS = QueryServiceHelper.query("cal_bd_costaccount",
                "id, calpolicy.currency", new QFilter[]{new QFilter("id", "in",
                        costaccountIdSet)});
        if (costAccountInfoS != null) {
            for (DynamicObject calpolicy : costAccountInfoS) {
                currencyIdMap.put(calpolicy.getLong("id"), calpolicy.getLong("calpolicy.currency"));
            }
        }
        return currencyIdMap;
    }

    /**
     * Lists the period keys (year*100+number) of non-adjusting periods between the two bounds,
     * inclusive, for the period types of the given cost accounts. The query orders by year and
     * number, and a contains check keeps each key once even when two period types share numbers.
     * For example, bounds 311 and 402 on a monthly type give 311, 312, 401, 402.
     */
    private List<Integer> getPeriodNumber(int startPeriodValue, int endPeriodValue, DynamicObjectCollection costAccountObjects) {
        List<Integer> periods = new ArrayList<Integer>(16);

        Set<Long> costAccountIds = new HashSet<Long>(16);
        for (DynamicObject costAccountInfo : costAccountObjects) {
            // An account object without an id contributes 0, and a policy without a period type
            // below likewise contributes 0.
            Long id = costAccountInfo.get("id") == null ? 0L :
                    costAccountInfo.getLong("id");
            costAccountIds.add(id);
        }

        DynamicObjectCollection costAccountInfos = QueryServiceHelper.query("cal_bd_costaccount",
                "calpolicy.periodtype", new QFilter[] { new QFilter("id", "in", costAccountIds) });
        Set<Long> periodTypeIds = new HashSet<Long>(16);

        for (DynamicObject costAccountInfo : costAccountInfos) {
            Long id = costAccountInfo.get("calpolicy.periodtype") == null ? 0L :
                    Long.parseLong(costAccountInfo.get("calpolicy.periodtype").toString());
            periodTypeIds.add(id);
        }

        QFilter qBegin = new QFilter("periodyear*100+periodnumber", ">=", startPeriodValue);
        qBegin.and("periodyear*100+periodnumber", "<=", endPeriodValue);
        qBegin.and("periodtype", "in", periodTypeIds);
        qBegin.and("isadjustperiod", "=", false);
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_period",
                "id,periodyear,periodnumber", new QFilter[] { qBegin },
                "periodyear asc,periodnumber asc");

        for (DynamicObject info : coll) {
            if (!periods.contains(info.getInt("periodyear") * 100 + info.getInt("periodnumber"))) {
                periods.add(info.getInt("periodyear") * 100 + info.getInt("periodnumber"));
            }
        }
        return periods;
    }

    /**
     * Adds the filter item when it is absent; an existing item gets the new value, except one
     * named "materialIds", which is left unchanged.
     */
    private void setMaterialFilter(ReportQueryParam queryParam, String filterValue, String filterName) {
        if (queryParam.getFilter().getFilterItem(filterName) != null) {
            if (!"materialIds".equals(filterName))
                queryParam.getFilter().getFilterItem(filterName).setValue(filterValue);
        } else {
            queryParam.getFilter().addFilterItem(filterName, filterValue);
        }
    }

    /**
     * Copies every filter value the report needs into a new StockDetailRptParam and derives what
     * cannot be read directly: period keys, the list of periods, account currencies, account start
     * periods, and excluded bill forms. The start and end period, the owner type and the local
     * currency must be present in the filter. The special range and the auxiliary-property ids are
     * read from the form model, not from the filter.
     */
    private StockDetailRptParam createParam(ReportQueryParam queryParam) {
        StockDetailRptParam param = new StockDetailRptParam();
        FilterInfo filter = queryParam.getFilter();

        DynamicObjectCollection costAccountObject = filter.getDynamicObjectCollection("mulcostaccount");
        DynamicObject startPeriodObject = filter.getDynamicObject("startperiod");
        DynamicObject endPeriodObject = filter.getDynamicObject("endperiod");
        // Period keys use the same year*100+number encoding as verifyQuery, so year 3 number 5
        // becomes 305.
        int startPeriodValue = startPeriodObject.getInt("periodyear") * 100 +
                startPeriodObject.getInt("periodnumber");
        int endPeriodValue = endPeriodObject.getInt("periodyear") * 100 + endPeriodObject.getInt("periodnumber");

        Date beginDate = startPeriodObject.getDate("begindate");
        Date endDate = endPeriodObject.getDate("enddate");
        //结束期间的开始日期
        Date filter_endStartDate = endPeriodObject.getDate("begindate");
        param.setFilter_endStartDate(filter_endStartDate);


        String ownerType = (String) filter.getValue("ownertypehead");
        DynamicObjectCollection ownerFrom = null;
        // The owner type selects which owner field applies: organisation, supplier or customer
        // owners. Any other type leaves ownerFrom null.
        switch (ownerType) {
            case "bos_org":
                ownerFrom = filter.getDynamicObjectCollection("mulowner");
                break;
            case "bd_supplier":
                ownerFrom = filter.getDynamicObjectCollection("mulsupplierownerfrom");
                break;
            case "bd_customer":
                ownerFrom = filter.getDynamicObjectCollection("mulcustomerownerfrom");
                break;
        }
        DynamicObjectCollection calRange = filter.getDynamicObjectCollection("mulcalrange");
        DynamicObjectCollection storageOrgs = filter.getDynamicObjectCollection("mulstorageorg");
        Set<Long> warehouseGroupIds = ReportUtil.getWarehsGroupSet(filter);
        DynamicObjectCollection warehouses = filter.getDynamicObjectCollection("mulwarehouse");
        DynamicObjectCollection locations = filter.getDynamicObjectCollection("mullocation");
        // Lot numbers are typed as one semicolon-separated string; for example, "L1;L2" becomes
        // two entries, and an empty string leaves the array null.
        String[] lotIds = null;
        if (StringUtils.isNotEmpty(filter.getString("lotnumber"))) {
            lotIds = filter.getString("lotnumber").split(";");
        }
        DynamicObjectCollection projects = filter.getDynamicObjectCollection("mulproject");
        DynamicObjectCollection tracknumbers = filter.getDynamicObjectCollection("multracknum");
        DynamicObjectCollection invTypes = filter.getDynamicObjectCollection("mulinvtype");
        DynamicObjectCollection invStatuss = filter.getDynamicObjectCollection("mulinvstatus");
        String qtyShowCondition = filter.getString("qtyshowcondition");
        String amountShowCondition = filter.getString("amountshowcondition");
        String orderType = filter.getString("ordertype");
        String accountTypes = filter.getString("mulaccounttype");
        Set<String> accountTypeContainer = new HashSet<String>(16);
        // Account types arrive as a comma-separated string; for example, "1,3" becomes the set
        // {1,3}. The raw string is also passed on unchanged.
        if (!(accountTypes == null || accountTypes.length() == 0)) {
            String[] accountTypeValues = accountTypes.split(",");
            for (String accountType : accountTypeValues) {
                accountTypeContainer.add(accountType);
            }
        }
        Boolean onlyqueryemptygroup = filter.getBoolean("onlyqueryemptygroup");
        //是否只显示合计行
        boolean onlyShowSumRow = filter.getBoolean("onlyshowsumrow");
        boolean topSumRow = filter.getBoolean("topsumrow");
        boolean noshowzeroinout = filter.getBoolean("noshowzeroinout");
        boolean showyeartotal = filter.getBoolean("showyeartotal");
        boolean showtotal = filter.getBoolean("showtotal");
        // The local currency is required here; costAccountChanged fills it from the first cost
        // account's policy.
        Long currencyId = filter.getDynamicObject("localcurrency").getLong("id");
        List<Integer> periodNumber = getPeriodNumber(startPeriodValue, endPeriodValue, costAccountObject);
        Set<Long> costAccountIds = new HashSet<Long>(16);
        // Filter collections of cost accounts and orgs expose the id directly, unlike the model
        // rows, which go through fbasedataid.
        if (costAccountObject != null) {
            for (DynamicObject costAccount : costAccountObject) {
                long id = costAccount.getLong("id");
                costAccountIds.add(id);
            }
        }
        param.setCostaccountIdSet(costAccountIds);

        //核算组织
        DynamicObjectCollection calOrgList = filter.getDynamicObjectCollection("mulcalorg");
        Set<Long> calOrgIds = new HashSet<Long>(16);
        if (calOrgList != null) {
            for (DynamicObject calOrg : calOrgList) {
                long id = calOrg.getLong("id");
                calOrgIds.add(id);
            }
        }
        param.setCalorgIdSet(calOrgIds);

        //成本账簿与币别Map
        Map<Long, Long> costAccountAndCurrency = getCostAccountAndCurrency(costAccountIds);
        //物料
        DynamicObjectCollection filter_materialFrom = filter.getDynamicObjectCollection("mulmaterial");
        DynamicObject filter_materialTo = filter.getDynamicObject("materialto");
        //物料分类标准
        DynamicObject materialgroupstandard = filter.getDynamicObject("materialgroupstandard");
        //物料分类
        DynamicObjectCollection materialgroup = filter.getDynamicObjectCollection("mulmaterialgroup");
        //启用期间大于开始期间时，按启用期间开账

        List<String> accountAndStartPeriod = getCostAccountAndStartPeriod(startPeriodObject);
        //物料类别
        DynamicObjectCollection mulMatCategory = filter.getDynamicObjectCollection("mulmatcategory");

        // 是否按分项结转明细查看
        boolean showdetail = filter.getBoolean("showdetail");
        // 成本子要素过滤
        DynamicObjectCollection subElements = filter.getDynamicObjectCollection("mulsubelementfilter");
        // The parameter object only carries values; everything set below was gathered or derived
        // above, so its fields mirror the filter at query time.
        param.setCostAccountObject(costAccountObject);
        param.setStartPeriodValue(startPeriodValue);
        param.setStartPeriodObject(startPeriodObject);
        param.setEndPeriodObject(endPeriodObject);
        param.setEndPeriodValue(endPeriodValue);
        param.setBeginDate(beginDate);
        param.setEndDate(endDate);
        param.setOwnerFrom(ownerFrom);
        param.setOwnerType(ownerType);
        param.setCalRange(calRange);
        param.setStorageOrgs(storageOrgs);
        param.setWarehouseGroupIds(warehouseGroupIds);
        param.setWarehouses(warehouses);
        param.setLocations(locations);
        param.setLotIds(lotIds);
        param.setProjects(projects);
        param.setTracknumbers(tracknumbers);
        param.setInvTypes(invTypes);
        param.setInvStatuss(invStatuss);
        param.setCurrencyId(currencyId);
        param.setOrderType(orderType);
        param.setOnlyqueryemptygroup(onlyqueryemptygroup);
        param.setAccountTypeContainer(accountTypeContainer);
        param.setAccountTypes(accountTypes);
        param.setPeriodNumber(periodNumber);
        param.setIsNewBalance(isNewBalance);
        param.setOnlyshowsumrow(onlyShowSumRow);
        param.setTopsumrow(topSumRow);
        param.setQtyShowCondition(qtyShowCondition);
        param.setAmountShowCondition(amountShowCondition);
        param.setCostAccountAndCurrency(costAccountAndCurrency);
        param.setNoshowzeroinout(noshowzeroinout);
        param.setMaterialFrom(filter_materialFrom);//物料从
        param.setMaterialTo(filter_materialTo);//物料到
        param.setMaterialgroupstandard(materialgroupstandard);
        param.setMulmaterialgroup(materialgroup);
        param.setAccountAndStartPeriod(accountAndStartPeriod);
        //物料类别
        param.setMatcategory(mulMatCategory);
        param.setShowyeartotal(showyeartotal);
        param.setShowtotal(showtotal);
        //设置是否显示分项结转明细
        param.setShowDetail(showdetail);
        //设置成本子要素
        param.setSubElements(subElements);
        //不参与统计的特殊业务范围
        String mulnojoinsumrange = (String)this.getModel().getValue("mulnojoinsumrange");
        param.setMulnojoinsumrange(mulnojoinsumrange);
        //不参与统计的业务类型
        Set<Long> mulnosumbiztypeIdSet = new HashSet<Long>();
        DynamicObjectCollection mulnosumbiztypes = filter.getDynamicObjectCollection("mulnosumbiztype");
        if(null != mulnosumbiztypes){
            for (DynamicObject mulnosumbiztype : mulnosumbiztypes) {
                mulnosumbiztypeIdSet.add(mulnosumbiztype.getLong("id"));
            }
        }
        param.setMulnosumbiztypeIdSet(mulnosumbiztypeIdSet);
        Set<String> mulbizbillstrSet = new HashSet<String>();
        BplatReportUtil.setMulNoSumBiztypeSet(mulnojoinsumrange, mulbizbillstrSet);
        param.setMulbizbillstrSet(mulbizbillstrSet);
        boolean mulbeginconoutnoindata = filter.getBoolean("mulbeginconoutnoindata");
        param.setMulbeginconoutnoindata(mulbeginconoutnoindata);
        // Auxiliary-property ids come from the auxiliary entry rows of the form model through
        // CalAuxptyFilterHelper.
        List<Object> auxptyIds = CalAuxptyFilterHelper.getAuxptyIds(this.getView().getModel());
        param.setAuxptyIds(auxptyIds);
        boolean noShowZero = filter.getBoolean("noshowzero");
        param.setNoShowZero(noShowZero);
        // Filters typed in the grid header are converted to their balance-table form before being
        // stored as value filters.
        List<QFilter> headFilters = queryParam.getFilter().getHeadFilters();
        List<QFilter> balanceHeadFilters = StockDetailUtils.getBalanceHeadFilters(headFilters);
        param.setValueFilter(balanceHeadFilters);
        return param;
    }

    /**
     * 获取核算账簿与启用期间对应关系
     */
    private List<String> getCostAccountAndStartPeriod(DynamicObject startPeriodObject) {
        // Builds one "accountId#year#number" string per cost account giving where balances should
        // open. It uses the account's own start period, raised to the query's start period when
        // that is later. The account ids come from the model's "mulcostaccount" rows. For example,
        // an account 9 starting at year 3 number 5 with a query from 302 keeps "9#3#5", while one
        // starting at 301 becomes "9#3#2". A missing start period counts as 0, so it is always
        // replaced by the query start.
        List<String> accountAndStartPeriodYearMonth = new ArrayList<String>(16);
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        if (calOrgList != null && calOrgList.size() > 0) {
            Set<Long> calOrgIds = new HashSet<>(16);
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            Map<Long, DynamicObject> startPeriods = PeriodHelper.getStartPeriods(calOrgIds);
            for (Map.Entry<Long, DynamicObject> entry : startPeriods.entrySet()) {
                Long costAccountId = entry.getKey();
                DynamicObject startPeriod = entry.getValue();
                int periodyear = 0;
                int periodnumber = 0;
                if (startPeriod != null) {
                    periodyear = startPeriod.getInt("periodyear");
                    periodnumber = startPeriod.getInt("periodnumber");
                }
                int year = startPeriodObject.getInt("periodyear");
                int period = startPeriodObject.getInt("periodnumber");
                if (periodyear * 100 + periodnumber < year * 100 + period) {
                    periodyear = year;
                    periodnumber = period;
                }
                accountAndStartPeriodYearMonth.add(costAccountId + "#" + periodyear + "#" + periodnumber);
            }
        }
        return accountAndStartPeriodYearMonth;
    }

    /**
     * Limits the warehouse lookup to warehouses allowed for the chosen storage orgs under each
     * selected accounting org, merged across orgs. When warehouse groups are chosen, it further
     * requires the warehouse's group to be one of them or any descendant group. When no warehouse
     * is found, the starting id = -1 filter is the one applied.
     */
    private void beforeF7Select4Warehouse(BeforeF7SelectEvent e, IDataModel model) {
        DynamicObjectCollection storageOrgs = (DynamicObjectCollection) model.getValue("mulstorageorg");//库存组织从
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        QFilter q = new QFilter("id", "=", Long.valueOf(-1L));
        Set<Object> warehouseIdSet = new HashSet<Object>();
        for (DynamicObject calOrg : calOrgList) {

            Set<Object> set = ReportF7Helper.beforeF7Warehouse(storageOrgs, calOrg.getDynamicObject("fbasedataid"));
            //去重
            warehouseIdSet.addAll(set);
        }
        if (warehouseIdSet.size() > 0)
            q = new QFilter("id", "in", warehouseIdSet);

        DynamicObjectCollection mulwarehsgroup = (DynamicObjectCollection) model.getValue("mulwarehsgroup");
        if (CommonUtils.isNull4List(mulwarehsgroup)) {
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
            return;
        }

        Set<Long> warehsgroupIds = new HashSet<Long>(16);
        for (DynamicObject warehsgroup : mulwarehsgroup) {
            // Descendant groups are found by long-number prefix. For example, a group with long
            // number "01.02" also brings in groups "01.02.xx". One query runs per selected group.
            QFilter warehsGroupF = QFilter.of("1!=1", new Object[0]);
            DynamicObject warehsgroupDyn = warehsgroup.getDynamicObject("fbasedataid");
            warehsgroupIds.add(warehsgroupDyn.getLong("id"));
            warehsGroupF.or("longnumber", "like", warehsgroupDyn.getString("longnumber") + "%");
            DynamicObjectCollection warehsGroupColl = QueryServiceHelper.query("bd_warehousegroup", "id", new QFilter[]{warehsGroupF});
            for (DynamicObject warehsGroup : warehsGroupColl) {
                warehsgroupIds.add(warehsGroup.getLong("id"));
            }
        }
        if (!warehsgroupIds.isEmpty()) {
            q.and("group", "in", warehsgroupIds);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Restricts locations to all locations of the selected warehouses, as listed by SCMHelper;
     * with no warehouse chosen the placeholder id = -1 filter is kept.
     */
    private void beforeF7Select4Location(BeforeF7SelectEvent e) {
        DynamicObjectCollection warehouses = (DynamicObjectCollection) this.getModel().getValue("mulwarehouse");
        QFilter q = new QFilter("id", "=", Long.valueOf(-1L));
        if ((warehouses != null) && (warehouses.size() > 0)) {
            Set set = new HashSet();
            for (DynamicObject info : warehouses) {
                set.add(Long.valueOf(info.getDynamicObject("fbasedataid").getLong("id")));
            }
            q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Offers only storage orgs linked to any selected accounting org, merged across orgs; with no
     * accounting org the placeholder id = -1 filter is kept.
     */
    private void beforeF7Select4Storageorg(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        QFilter q = new QFilter("id", "=", Long.valueOf(-1L));
        if ((calOrgList != null) && (calOrgList.size() > 0)) {
            Set<Long> storageOrgSet = new HashSet<>();
            for (DynamicObject calOrg : calOrgList) {
                Long calOrgId = Long.valueOf(calOrg.getDynamicObject("fbasedataid").getLong("id"));
                List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrgId);
                storageOrgSet.addAll(list);
            }
            q = new QFilter("id", "in", storageOrgSet);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    private void beforeF7Select4Owner(BeforeF7SelectEvent e) {
        DynamicObjectCollection costAccounts = (DynamicObjectCollection) getModel().getValue("mulcostaccount");
        QFilter q = new QFilter("id", "=", Long.valueOf(-1L));
        if ((costAccounts != null) && (!costAccounts.isEmpty())) {
            Set<Long> ownerIds = new HashSet<>();
            for (DynamicObject costAccount : costAccounts) {
                Long[] owner = AccountingSysHelper.getOwners(costAccount.getLong("id"));
                if ((owner != null) && (owner.length != 0)) {
                    List<Long> owners = Arrays.asList(owner);
                    ownerIds.addAll(owners);
                }
            }
            if (!ownerIds.isEmpty()) {
                q = new QFilter("id", "in", ownerIds);
            }
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Offers only calculation ranges belonging to the selected cost accounts; with none selected
     * the placeholder id = -1 filter is kept.
     */
    private void beforeF7Select4MulCalrange(BeforeF7SelectEvent e) {
        DynamicObjectCollection costaccounts = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        QFilter q = new QFilter("id", "=", Long.valueOf(-1L));
        if ((costaccounts != null) && (costaccounts.size() > 0)) {
            Set<Long> costaccountIdSet = new HashSet<Long>();
            for (DynamicObject costaccount : costaccounts) {
                costaccountIdSet.add(Long.valueOf(costaccount.getDynamicObject("fbasedataid").getLong("id")));
            }
            q = new QFilter("costaccount", "in", costaccountIdSet);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Offers only cost accounts of the selected accounting orgs, which is why changing orgs must
     * precede choosing accounts.
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        QFilter q = new QFilter("id", "=", Long.valueOf(-1L));
        if ((calOrgList != null) && (calOrgList.size() > 0)) {
            Set<Long> calOrgIds = new HashSet<>();
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            q = new QFilter("calorg", "in", calOrgIds);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Restricts the org lookup to the orgs this user may use on this form. A null result from the
     * permission helper leaves the lookup unfiltered and is only logged.
     */
    private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_stockdetailrpt_newrpt", "47150e89000000ac");
        if (list != null) {
            logger.info("List 不为null,存货收发存明细表-核算组织List: " + list + " size: " + list.size());
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        } else {
            logger.info("List为null,存货收发存明细表-核算组织");
        }
    }

    /**
     * The owner lookup needs cost accounts first and throws a business error when none are chosen.
     * It merges the owners of each account's accounting system and throws another error when that
     * union is empty, instead of opening an empty list.
     */
    private void beforeF7Select4Mulcalorgowner(BeforeF7SelectEvent e) {
        DynamicObjectCollection costaccountList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        if ((costaccountList == null) || (costaccountList.size() == 0)) {
            throw new KDBizException(
                    ResManager.loadKDString("请填写成本账簿。", "ReportUtil_0", "fi-cal-common"));
        }
        Set<Long> ownerIdSet = new HashSet<>();
        for (DynamicObject costaccount : costaccountList) {
            Long[] ownerIsArray = AccountingSysHelper
                    .getOwners(costaccount.getDynamicObject("fbasedataid").getLong("id"));
            if ((ownerIsArray == null) || (ownerIsArray.length <= 0))
                continue;
            for (Long id : ownerIsArray) {
                ownerIdSet.add(id);
            }
        }

        if (ownerIdSet.size() == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("成本账簿的核算体系中未设置记账范围。", "ReportUtil_1", "fi-cal-common"));
        }
        QFilter q = new QFilter("id", "in", ownerIdSet);
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Offers only audited material groups (status "C") that the master-data service allows for the
     * selected orgs under the chosen grouping standard. A fixed standard id is used when none is
     * chosen. The service filter is added to the list's existing filters rather than replacing
     * them. When no org is selected, the list is told to show all groups without org scoping;
     * otherwise the org ids are passed as useOrgs.
     */
    private void beforeF7SelectMaterialGroup(BeforeF7SelectEvent e) {
        QFilter qFilter = new QFilter("status", "=", "C");
        DynamicObject materialgroupstandard = (DynamicObject) this.getModel().getValue("materialgroupstandard");
        long matgroupstandardId = 730148448254487552L;
        if (materialgroupstandard != null) {
            matgroupstandardId = materialgroupstandard.getLong("id");
        }
        DynamicObjectCollection calOrgList = this.getModel()
                .getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        List<Long> orgIds = new ArrayList<>(1);
        for (DynamicObject calOrg : calOrgList) {
            orgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
        }
        QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
                "IMasterDataStandardService", "getGroupByOrgs",
                new Object[]{"bd_material", orgIds, Long.valueOf(matgroupstandardId), Boolean.valueOf(false)});
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        Map<String, Object> params = new HashMap<>(1);
        if (orgIds.isEmpty()) {
            params.put("isShowAllNoOrg", "true");
            formShowParameter.setCustomParams(params);
        } else {
            params.put("useOrgs", orgIds);
            formShowParameter.setCustomParams(params);
        }
        formShowParameter.getListFilterParameter().getQFilters().add(qFilter.and(serviceResponse));
    }

    /**
     * With no accounting org the standard lookup is left unrestricted; otherwise it offers the
     * union of grouping standards the service returns for each org.
     */
    private void beforeMaterialgroupstandard(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        if ((calOrgList == null) || (calOrgList.size() == 0)) {
            return;
        }
        Set<Long> materialIdSet = new HashSet<>();
        for (DynamicObject calOrg : calOrgList) {
            Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd",
                    "IMasterDataStandardService", "getGroupStandard", new Object[]{"bd_material",
                            calOrg.getDynamicObject("fbasedataid").getPkValue(), Boolean.TRUE});
            materialIdSet.addAll(ids);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter()
                .setFilter(new QFilter("id", "in", materialIdSet));
    }

    /**
     * 不参与统计的业务类型
     */
    private void beforeF7SelectMulnosumbiztype(BeforeF7SelectEvent e) {
        // Expands the special-range string into bill form ids, finds the enabled business types of
        // those bill forms, and replaces the lookup's filters with an id list of them. The lookup
        // therefore always matches the range set in the panel.
        String mulnojoinsumrangeStr = (String)this.getModel().getValue("mulnojoinsumrange");
        Set<String> mulnosumbiztypeSet = new HashSet<String>(16);
        BplatReportUtil.setMulNoSumBiztypeSet(mulnojoinsumrangeStr, mulnosumbiztypeSet);
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter qFilter = new QFilter("billentity.billform", "in", mulnosumbiztypeSet);
        qFilter.and("enable", "=", Boolean.TRUE);
        DynamicObjectCollection bizTypes = QueryServiceHelper.query("bd_biztype", "id", qFilter.toArray());
        List<Object> idList = new ArrayList<>(bizTypes.size());
        for (DynamicObject bizType : bizTypes) {
            idList.add(bizType.get("id"));
        }
        QFilter idf = new QFilter("id", "in", idList);
        showParameter.getListFilterParameter().setQFilters(Arrays.asList(idf.toArray()));
    }

    /**
     * Both period lookups are restricted by getCostAccountNextPeriodOf; a null result means no
     * start period is set up for the chosen accounts, which is reported as a business error.
     */
    private void beforeF7Select4Period(BeforeF7SelectEvent e) {
        DynamicObjectCollection costAccounts = (DynamicObjectCollection) this.getModel().getValue("mulcostaccount");
        QFilter q = getCostAccountNextPeriodOf(costAccounts);
        if (q == null) {
            String errorMsg = ResManager.loadKDString("该成本账簿未启用核算期间。",
                    "StockGatherRptFormPlugin_5", "fi-cal-report");
            throw new KDBizException(errorMsg);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Builds a period filter from the enabled start period of the selected cost accounts. With no
     * accounts collection it returns the placeholder id = -1 filter. Otherwise it reads start
     * periods from the system control entries, ordered by start period, and returns a filter built
     * from the first row. That filter matches the same period type, non-adjusting periods, and
     * periods at or after the start. For example, start year 3 number 5 gives (year = 3 and number
     * >= 5) or year > 3. No rows, or no usable account ids, give null.
     */
    private QFilter getCostAccountNextPeriodOf(DynamicObjectCollection costAccounts) {
        if (costAccounts == null) {
            return new QFilter("id", "=", Long.valueOf(-1L));
        }
        List<Long> costAccountIds = new ArrayList<>(16);
        for (DynamicObject costAccount : costAccounts) {
            DynamicObject baseData = costAccount.getDynamicObject("fbasedataid");
            // Rows whose fbasedataid reference is null are skipped, so they add no account id.
            if (baseData != null) {
                costAccountIds.add(Long.valueOf(baseData.getLong("id")));
            }
        }
        QFilter q = null;
        if (!costAccountIds.isEmpty()) {
            QFilter filter = new QFilter("entry.costaccount.id", "in", costAccountIds);
            String fields = "entry.startperiod as id,entry.calpolicy.periodtype as periodtype,entry.startperiod.periodyear as periodyear,entry.startperiod.periodnumber as periodnumber";
            DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_sysctrlentity", fields,
                    new QFilter[]{filter}, "entry.startperiod");

            boolean flag = true;
            Row row;
            for (Iterator iterator = dataSet.iterator(); iterator.hasNext();) {
                row = (Row) iterator.next();
                Long periodtype = row.getLong("periodtype");
                Integer periodyear = row.getInteger("periodyear");
                Integer periodnumber = row.getInteger("periodnumber");

                QFilter filterType = new QFilter("periodtype.id", "=", periodtype);
                QFilter filterYear = new QFilter("periodyear", "=", periodyear);
                QFilter filterNum = new QFilter("periodnumber", ">=", periodnumber);
                QFilter pfilter = filterYear.and(filterNum);
                QFilter pYear = new QFilter("periodyear", ">", periodyear);
                pfilter.or(pYear);
                QFilter q1 = new QFilter("isadjustperiod", "=", Character.valueOf('0'));

                q = filterType.and(pfilter).and(q1);
                if (flag) {
                    return q;
                }
            }
        }
        return q;
    }

    /**
     * Builds a balance-table filter from the panel. It always filters by cost account; every other
     * condition is added only when its field is set: owner, storage org, warehouse group,
     * warehouse, location, lot, project, inventory type, inventory status, material and
     * calculation range. Material handling matches getBDMaterials but compares material.number on
     * the balance row.
     */
    private QFilter getBalFilter(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();

        DynamicObjectCollection costAccounts = filterInfo.getDynamicObjectCollection("mulcostaccount");
        DynamicObjectCollection filter_owner = filterInfo.getDynamicObjectCollection("mulowner");
        DynamicObjectCollection filter_mulcalrange = filterInfo.getDynamicObjectCollection("mulcalrange");
        DynamicObjectCollection filter_storageOrg = filterInfo.getDynamicObjectCollection("mulstorageorg");
        DynamicObjectCollection filter_warehouse = filterInfo.getDynamicObjectCollection("mulwarehouse");
        DynamicObjectCollection filter_location = filterInfo.getDynamicObjectCollection("mullocation");
        DynamicObjectCollection filter_materialFrom = filterInfo.getDynamicObjectCollection("mulmaterial");
        DynamicObject filter_materialTo = filterInfo.getDynamicObject("materialto");
        String filter_mulaccounttype = filterInfo.getString("mulaccounttype");
        String[] filter_lot = null;
        String lotnumber = filterInfo.getString("lotnumber");
        Set<Long> warehsGroupSet = ReportUtil.getWarehsGroupSet(filterInfo);
        if (StringUtils.isNotEmpty(lotnumber)) {
            filter_lot = lotnumber.split(";");
        }

        DynamicObjectCollection filter_project = queryParam.getFilter().getDynamicObjectCollection("mulproject");
        DynamicObjectCollection filter_invType = queryParam.getFilter().getDynamicObjectCollection("mulinvtype");
        DynamicObjectCollection filter_invStatus = queryParam.getFilter().getDynamicObjectCollection("mulinvstatus");

        Set<Long> costAccountIds = new HashSet<Long>();
        for (DynamicObject costAccount : costAccounts) {
            // A cost account without a primary key contributes id 0.
            Long costAccountId = costAccount.getPkValue() == null ? Long.valueOf(0L)
                    : Long.parseLong(costAccount.getPkValue().toString());
            costAccountIds.add(costAccountId);
        }
        QFilter q = new QFilter("costaccount", "in", costAccountIds);

        if (filter_owner != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_owner) {
                set.add(info.getPkValue());
            }
            q.and("owner", "in", set);
        }

        if (filter_storageOrg != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_storageOrg) {
                set.add(info.getPkValue());
            }
            q.and("storageorgunit", "in", set);
        }
        if (!warehsGroupSet.isEmpty()) {
            q.and("warehouse.group", "in", warehsGroupSet);
        }
        if (filter_warehouse != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getPkValue());
            }
            q.and("warehouse", "in", set);
        }

        if (filter_location != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_location) {
                set.add(info.getPkValue());
            }
            q.and("location", "in", set);
        }

        if (filter_lot != null) {
            q.and("lot", "in", filter_lot);
        }

        if (filter_project != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_project) {
                set.add(info.getPkValue());
            }
            q.and("project", "in", set);
        }

        if (filter_invType != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_invType) {
                set.add(info.getPkValue());
            }
            q.and("invtype", "in", set);
        }

        if (filter_invStatus != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_invStatus) {
                set.add(info.getPkValue());
            }
            q.and("invstatus", "in", set);
        }

        if (filter_materialFrom != null) {
            if (filter_materialFrom.size() > 1) {
                Set set = new HashSet();
                for (DynamicObject info : filter_materialFrom) {
                    set.add(info.getPkValue());
                }
                q.and("material", "in", set);
            } else {
                q.and("material.number", ">=", ((DynamicObject) filter_materialFrom.get(0)).getString("number"));
            }
        }
        if (filter_materialTo != null)
            q.and("material.number", "<=", filter_materialTo.getString("number"));
        if (filter_mulcalrange != null) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject dynamicObject : filter_mulcalrange) {
                set.add(dynamicObject.getPkValue());
            }
            q.and("calrange", "in", set);
        }
        // Empty pieces of the comma-separated account types are dropped; for example, "1,,2" gives
        // {1,2}, and a string of only commas adds no condition.
        if (StringUtils.isNotEmpty(filter_mulaccounttype)) {
            Set<String> accounttypes = new HashSet<>(16);
            String[] typeids = filter_mulaccounttype.split(",");
            for (String s : typeids) {
                if (StringUtils.isNotEmpty(s)) {
                    accounttypes.add(s);
                }
            }
            if (!accounttypes.isEmpty()) {
                q.and("accounttype", "in", accounttypes);
            }
        }
        return q;
    }

    /**
     * Opens the source bill of the clicked row in a new main tab in view mode, using the row's
     * bill id and entity. A bill id of "0" or an empty entity means no bill to open, so nothing
     * happens.
     */
    private void hyperLinkBillNoClick(HyperLinkClickEvent evt) {
        DynamicObject row = evt.getRowData();
        String billId = row.getString("billid");
        if ("0".equals(billId)) {
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();

        String bizEntityObject = row.getString("bizentityobject");
        if (StringUtils.isEmpty(bizEntityObject)) {
            return;
        }
        showParameter.setPkId(billId);
        showParameter.setFormId(bizEntityObject);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    private void viewBill() {
    }

    /**
     * Keeps the period range ordered after the end period changes: an end before the start pulls
     * the start down to the end. For example, start 305 and new end 302 sets both to 302. If
     * either period is empty nothing changes.
     */
    private void endPeriodChanged() {
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        if ((startPeriod == null) || (endPeriod == null))
            return;
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
        if (startPeriodNumber > endPeriodNumber)
            this.getModel().setValue("startperiod", endPeriod.getPkValue());
    }

    /**
     * Mirror of endPeriodChanged: a start after the end pushes the end up to the start.
     */
    private void startPeriodChanged() {
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        if ((startPeriod == null) || (endPeriod == null))
            return;
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
        if (startPeriodNumber > endPeriodNumber)
            this.getModel().setValue("endperiod", startPeriod.getPkValue());
    }


    /**
     * Resets everything that depends on cost accounts. Range and owner fields are always cleared,
     * since their lookups are built from the accounts. With no accounts, currency and both periods
     * are cleared too. Otherwise the currency comes from the first policy row returned, and the
     * periods are set from each account's current period: the smallest current period id becomes
     * the start and the largest the end. No current period at all leaves both empty.
     */
    private void costAccountChanged() {
        DynamicObjectCollection costaccounts = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        this.getModel().setValue("mulcalrange", null);
        this.getModel().setValue("mulowner", null);
        this.getModel().setValue("mulsupplierownerfrom", null);
        this.getModel().setValue("mulcustomerownerfrom", null);
        if ((costaccounts == null) || (costaccounts.size() == 0)) {
            this.getModel().setValue("localcurrency", null);
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
            return;
        }

        Set<Object> calpolicyIdSet = new HashSet<Object>();
        Set<Long> costaccountIdSet = new HashSet<Long>();
        for (DynamicObject costaccount : costaccounts) {
            // Each model row reaches its account and that account's policy through fbasedataid, so
            // the account object must carry its calpolicy reference here.
            calpolicyIdSet.add(costaccount.getDynamicObject("fbasedataid").getDynamicObject("calpolicy").getPkValue());
            costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
        }

        DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency",
                new QFilter[]{new QFilter("id", "in", calpolicyIdSet)});

        this.getModel().setValue("localcurrency", ((DynamicObject) coll.get(0)).get("currency"));

        Map<Long, DynamicObject> periods = PeriodHelper.getCurrentPeriods(costaccountIdSet);
        Set<Long> periodIds = new HashSet<Long>();
        for (Long costAccountId : costaccountIdSet) {
            DynamicObject period = (DynamicObject) periods.get(costAccountId);
            if (period != null) {
                periodIds.add(Long.valueOf(period.getLong("id")));
            }
        }
        if (periodIds.isEmpty()) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
            return;
        }

        Long maxid = Collections.max(periodIds);
        Long minid = Collections.min(periodIds);

        this.getModel().setValue("startperiod", periodIds.size() == 0 ? null : minid);
        this.getModel().setValue("endperiod", periodIds.size() == 0 ? null : maxid);
    }

    /**
     * Locations depend on warehouses, so any warehouse change drops the chosen locations.
     */
    private void warehouseChanged() {
        this.getModel().setValue("mullocation", null);
    }

    /**
     * Warehouses depend on storage orgs, so any storage org change drops the chosen warehouses.
     */
    private void storageOrgChanged() {
        this.getModel().setValue("mulwarehouse", null);
    }

    /**
     * Attaches the listener to each named control that exists as a base-data field; names with no
     * control on the form are skipped.
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        BasedataEdit f7 = null;
        int len = f7Name.length;
        for (int i = 0; i < len; i++) {
            f7 = (BasedataEdit) this.getControl(f7Name[i]);
            if (f7 != null)
                f7.addBeforeF7SelectListener(form);
        }
    }

    /**
     * Fills defaults on a new filter panel. The user's current org is mapped to an accounting org
     * for this form, and when that gives a non-zero id its cost account is selected.
     * costAccountChanged then fills currency and periods. Afterwards it sets owner visibility,
     * prunes and restores the filter grid, and sets the sub-element field state from the detail
     * flag.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Long userOrgId = RequestContext.get().getOrgId();
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_stockdetailrpt_newrpt");
        if ((calOrgId != null) && (calOrgId.longValue() != 0L)) {
            Long[] ids = {calOrgId};
            this.getModel().setValue("mulcalorg", ids);
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
            if (costAccount != null) {
                this.getModel().setValue("mulcostaccount", new Long[]{Long.valueOf(costAccount.getLong("id"))});
                costAccountChanged();
            }
        }
        ReportUtil.setOwnerVisible(this.getModel(), this.getView(), "mulcalorg");

        resetFilterGrid();
        CalAuxptyFilterHelper.setAuxEntryEnable(this.getView().getModel(), getView());
        boolean showdetail = (boolean) this.getModel().getValue("showdetail");
        if (showdetail) {
            this.getView().setEnable(Boolean.TRUE, "mulsubelementfilter");
        } else {
            this.getView().setEnable(Boolean.FALSE, "mulsubelementfilter");//设置为非可编辑状态
            this.getModel().setValue("mulsubelementfilter", null);//设置为空
        }
    }


    /**
     * Restores a grid condition and auxiliary entries passed in as a JSON StockDetailRptParam
     * under that class's name in the form's open parameters. It then removes every column listed
     * in engage_fields from the filter grid, keeping the order of the rest.
     */
    private void resetFilterGrid() {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("commonfs");
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String) fsp.getCustomParam(StockDetailRptParam.class.getName());
        if (!StringUtils.isEmpty(openParamStr)) {
            StockDetailRptParam stockDetailRptParam = (StockDetailRptParam) SerializationUtils.fromJsonString(openParamStr, StockDetailRptParam.class);
            if (stockDetailRptParam != null && stockDetailRptParam.getCondition() != null) {
                filterGrid.SetValue(stockDetailRptParam.getCondition());
            }
            if (null == stockDetailRptParam) {
                CalAuxptyFilterHelper.setAuxEntryEnable(this.getView().getModel(), getView());
            } else {
                CalAuxptyFilterHelper.buildDetailAuxptyEntry(stockDetailRptParam, this.getModel(), this.getView());
            }
        }
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList(filterColumns.size());
        Set<String> set = new HashSet(Arrays.asList(engage_fields));
        for (Map<String, Object> info : filterColumns) {
            String fieldName = (String) info.get("fieldName");
            if (!set.contains(fieldName)) {
                cols.add(info);
            }
        }
        filterGrid.setFilterColumns(cols);
    }

    /**
     * Turns a show-condition code into a test on period-end quantity: A is "= 0", B "<> 0", C ">
     * 0" and D "< 0". For example, "C" keeps rows with periodendqty > 0. An empty code returns the
     * data set unchanged.
     */
    private DataSet filterByQtyCondition(DataSet balDs, String qtyShowCondition) {
        if (StringUtils.isNotEmpty(qtyShowCondition)) {
            String sign = "";
            if ("A".equals(qtyShowCondition)) {
                sign = "=";
            } else if ("B".equals(qtyShowCondition)) {
                sign = "<>";
            } else if ("C".equals(qtyShowCondition)) {
                sign = ">";
            } else if ("D".equals(qtyShowCondition)) {
                sign = "<";
            }
            balDs = balDs.filter("periodendqty " + sign + " 0");
        }
        return balDs;
    }

    /**
     * Same code mapping as the quantity condition, applied to periodendactualcost.
     */
    private DataSet filterByAmountCondition(DataSet balDs, String amountShowCondition) {
        if (StringUtils.isNotEmpty(amountShowCondition)) {
            String sign = "";
            if ("A".equals(amountShowCondition)) {
                sign = "=";
            } else if ("B".equals(amountShowCondition)) {
                sign = "<>";
            } else if ("C".equals(amountShowCondition)) {
                sign = ">";
            } else if ("D".equals(amountShowCondition)) {
                sign = "<";
            }
            balDs = balDs.filter("periodendactualcost " + sign + " 0");
        }
        return balDs;
    }

    /**
     * Picks the materials a balance query should cover, using cal_bal or cal_balance field names
     * depending on isNewBalance. With "no zero in/out" set, it keeps only materials that moved
     * within the period range. Otherwise it takes the union of three groups, each limited by
     * getBalFilter: materials that moved in range; materials that did not move but carried a
     * non-zero balance across the start period; and materials with a non-zero opening at or before
     * the start. The result is then passed to filterQtyAndAmount.
     */
    private DynamicObjectCollection getBalMaterialDycs(ReportQueryParam queryParam){
        DynamicObject startPeriod = queryParam.getFilter().getDynamicObject("startperiod");
        DynamicObject endPeriod = queryParam.getFilter().getDynamicObject("endperiod");
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");

        QFilter inOutFilter = QFilter.of("1 = 1", new Object[0]);
        String balEntity = "cal_balance";
        if(isNewBalance){
            balEntity = "cal_bal";
        }
        if (queryParam.getFilter().getBoolean("noshowzeroinout")) {
            //期间内无收发的物料不查询出来
            inOutFilter.and("period", ">=", startPeriodNumber);
            inOutFilter.and("period", "<=", endPeriodNumber);
            if(isNewBalance){
                inOutFilter.and(QFilter.of("baseqty_in <> 0 or actualcost_in <> 0 or baseqty_out <> 0 or actualcost_out <> 0",
                        new Object[0]));
            } else {
                inOutFilter.and(QFilter.of("periodinqty <> 0 or periodinactualcost <> 0 or periodissueqty <> 0 or periodissueactualcost <> 0",
                        new Object[0]));
            }
            DynamicObjectCollection inOutMaterials =
                    QueryServiceHelper.query(balEntity, "material.id",
                            new QFilter[]{getBalFilter(queryParam), inOutFilter});
            Set<Long> inOutMaterialIds = new HashSet<Long>(inOutMaterials.size());
            for (DynamicObject inOutMaterial : inOutMaterials) {
                Long materialId = inOutMaterial.getLong("material.id");
                inOutMaterialIds.add(materialId);
            }
            // Only the material id condition is passed on, so the later balance query is not
            // limited by the other panel filters.
            QFilter q = new QFilter("material.id", "in", inOutMaterialIds);
            QFilter[] qFilters = {q};
            return filterQtyAndAmount(qFilters, queryParam);
        }

        //存货id
        DynamicObjectCollection materials = QueryServiceHelper.query(balEntity, "material.id",
                new QFilter[]{getBalFilter(queryParam)});
        Set<Long> materialIds = new HashSet<Long>(materials.size());
        for (DynamicObject material : materials) {
            Long materialId = material.getLong("material.id");
            materialIds.add(materialId);
        }
        //期间内有收发的物料
        inOutFilter.and("period", ">=", startPeriodNumber);
        inOutFilter.and("period", "<=", endPeriodNumber);
        if(isNewBalance){
            inOutFilter.and(QFilter.of("baseqty_in <> 0 or actualcost_in <> 0 or baseqty_out <> 0 or actualcost_out <> 0",
                    new Object[0]));
        } else {
            inOutFilter.and(QFilter.of("periodinqty <> 0 or periodinactualcost <> 0 or periodissueqty <> 0 or periodissueactualcost <> 0",
                    new Object[0]));
        }
        DynamicObjectCollection inOutMaterials =
                QueryServiceHelper.query(balEntity, "material.id",
                        new QFilter[]{getBalFilter(queryParam), inOutFilter});
        Set<Long> inOutMaterialIds = new HashSet<Long>(inOutMaterials.size());
        for (DynamicObject inOutMaterial : inOutMaterials) {
            Long materialId = inOutMaterial.getLong("material.id");
            inOutMaterialIds.add(materialId);
        }

        //无收发但有结存的物料
        Set<Long> noInOutMaterials = new HashSet<Long>(materialIds);
        noInOutMaterials.removeAll(inOutMaterialIds);
        // A row with period before the start and endperiod at or after it still applies at the
        // start, so its non-zero closing values mean stock on hand without movement.
        QFilter q1 = new QFilter("material.id", "in", noInOutMaterials);
        q1.and("period", "<", startPeriodNumber);
        q1.and("endperiod", ">=", startPeriodNumber);
        if(isNewBalance){
            q1.and(QFilter.of("baseqty_bal <> 0 or actualcost_bal <> 0", new Object[0]));
        } else {
            q1.and(QFilter.of("periodendqty <> 0 or periodendactualcost <> 0", new Object[0]));
        }

        DynamicObjectCollection hasEndMaterials = QueryServiceHelper.query(balEntity, "material.id",
                new QFilter[]{q1, getBalFilter(queryParam)});
        Set<Long> hasBeginEndMaterialIds = new HashSet<Long>(inOutMaterialIds.size());
        for (DynamicObject hasBeginMaterial : hasEndMaterials) {
            Long materialId = hasBeginMaterial.getLong("material.id");
            hasBeginEndMaterialIds.add(materialId);
        }
        //有期初的材料
        QFilter q2 = QFilter.of("period != 0", new Object[0]).and("period", "<=", startPeriodNumber);
        if(isNewBalance){
            q2.and(QFilter.of("baseqty <> 0 or actualcost <> 0 ", new Object[0]));
            q2.or(QFilter.of("period = 0", new Object[0]).and(QFilter.of("baseqty <> 0 or actualcost <> 0 ",
                    new Object[0])));
        } else {
            q2.and(QFilter.of("periodbeginqty <> 0 or periodbeginactualcost <> 0 ", new Object[0]));
            q2.or(QFilter.of("period = 0", new Object[0]).and(QFilter.of("periodbeginqty <> 0 or periodbeginactualcost <> 0 ",
                    new Object[0])));
        }
        DynamicObjectCollection hasBeginMaterials = QueryServiceHelper.query(balEntity, "material.id",
                new QFilter[]{q2, getBalFilter(queryParam)});

        for (DynamicObject hasBeginMaterial : hasBeginMaterials) {
            Long materialId = hasBeginMaterial.getLong("material.id");
            hasBeginEndMaterialIds.add(materialId);
        }
        hasBeginEndMaterialIds.addAll(inOutMaterialIds);
        QFilter q3 = new QFilter("material.id", "in", hasBeginEndMaterialIds);
        QFilter[] qFilters = {q3};
        return filterQtyAndAmount(qFilters, queryParam);
    }

    /**
     * Loads balance rows for the given filters and reduces them to one row per material. New-model
     * rows are first grouped by their dimension fields, taking max for quantities and sum for
     * costs, under the old-model column names. It then applies the material group filter, sums per
     * material, applies the quantity and amount show conditions to the summed end values, and
     * returns the rows ordered by material number.
     */
    private DynamicObjectCollection filterQtyAndAmount(QFilter[] qFilters, ReportQueryParam queryParam){
        DataSet balDs = null;
        if(isNewBalance) {
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bal",
                    CalBalanceModelHelper.getDimFields(true)
                            + ",material.id,material.number,baseqty_in as periodinqty,actualcost_in as periodinactualcost,baseqty_out as periodissueqty,actualcost_out as periodissueactualcost,"
                            + "baseqty_bal as periodendqty,actualcost_bal as periodendactualcost", qFilters, null);

            balDs = dataSet.groupBy((CalBalanceModelHelper.getDimFields(false) + ",material.id,material.number").split(",")).max("periodinqty").sum("periodinactualcost").max("periodissueqty").sum("periodissueactualcost").max("periodendqty").sum("periodendactualcost").finish().orderBy(new String[]{"material.number"});
        } else {
            balDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance",
                    "material.id,material.number,periodinqty,periodinactualcost,periodissueqty,"
                            + "periodissueactualcost,periodendqty,periodendactualcost", qFilters,
                    "material.number");
        }
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject materialgroupstandard = filterInfo.getDynamicObject("materialgroupstandard");
        DynamicObjectCollection filter_materialgroupfrom = filterInfo.getDynamicObjectCollection("mulmaterialgroup");

        // Group filtering is requested only when a grouping standard or at least one material
        // group is chosen.
        boolean notShowMaterialGroup = (materialgroupstandard == null) &&
                ((filter_materialgroupfrom == null) || (filter_materialgroupfrom.size() < 1));
        DataSet materialGroupDs = ReportUtil.getClassifiedMaterialDataSet(
                filterInfo, notShowMaterialGroup, materialgroupstandard);

        balDs = filterByMaterialGroup(balDs, materialGroupDs);
        DataSet balFilterQtyAmountDs = balDs.groupBy(new String[]{"material.id", "material.number"})
                .sum("periodinqty").sum("periodinactualcost").sum("periodissueqty").sum("periodissueactualcost").sum(
                        "periodendqty").sum("periodendactualcost").finish();
        balFilterQtyAmountDs = filterByQtyCondition(balFilterQtyAmountDs,
                queryParam.getFilter().getString("qtyshowcondition"));
        balFilterQtyAmountDs = filterByAmountCondition(balFilterQtyAmountDs,
                queryParam.getFilter().getString("amountshowcondition"));
        balFilterQtyAmountDs = balFilterQtyAmountDs.orderBy(new String[]{"material.number"});
        ORM orm = ORM.create();
        DynamicObjectCollection balCol = orm.toPlainDynamicObjectCollection(balFilterQtyAmountDs);
        return balCol;
    }
    /**
     * 根据查询参数对物料分类形成过滤条件
     * @param balDs 物料过滤后的结果集
     * @param materialGroupDs 物料的分类结果集
     * @return 过滤结果
     */
    private DataSet filterByMaterialGroup(DataSet balDs, DataSet materialGroupDs) {
        // Joins balance rows on material.id to the group rows' material column, keeping all
        // balance columns plus the group. It does this only when both sets have rows; emptiness of
        // the balance set is tested on a copy, and otherwise the input is returned as is.
        if (!balDs.copy().isEmpty()) {
            if ((materialGroupDs != null) && (!materialGroupDs.isEmpty())) {
                return balDs.join(materialGroupDs).on("material.id", "material").select(balDs.getRowMeta().getFieldNames(),
                        new String[]{"group"}).finish();
            }
        }
        return balDs;
    }

    /**
     * Re-applies the enable states after data is bound, since a loaded filter scheme can bring a
     * special range or detail flag that differs from the defaults. When detail is off, the
     * sub-element filter is also emptied.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String mulnojoinsumrangeStr = (String)this.getModel().getValue("mulnojoinsumrange");
        if(StringUtils.isEmpty(mulnojoinsumrangeStr)){
            this.getView().setEnable(Boolean.FALSE, "mulnosumbiztype");
        } else {
            this.getView().setEnable(Boolean.TRUE, "mulnosumbiztype");
        }
        boolean showdetail = (boolean) this.getModel().getValue("showdetail");
        if (showdetail) {
            this.getView().setEnable(Boolean.TRUE, "mulsubelementfilter");
        } else {
            this.getView().setEnable(Boolean.FALSE, "mulsubelementfilter");//设置为非可编辑状态
            this.getModel().setValue("mulsubelementfilter", null);//设置为空
        }
    }

    /**
     * After the base class sets up columns, the columns named in headFieldList are made filterable
     * in the grid header.
     */
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        for (SortAndFilterEvent event : allColumns) {
            String columnName = event.getColumnName();
            if (headFieldList.contains(columnName)) {
                event.setFilter(true);
            }
        }
    }

    /**
     * A newly added auxiliary entry row needs its editable state recomputed from the current
     * entries.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        CalAuxptyFilterHelper.setAuxEntryEnable(this.getModel(), this.getView());
    }

    /**
     * Clicks are handled entirely by CalAuxptyFilterHelper; the base click handler is not called.
     */
    @Override
    public void click(EventObject evt) {
        CalAuxptyFilterHelper.click(evt, this, this.getView());
    }

    /**
     * Results from forms opened by the auxiliary-property helper come back here and are applied to
     * the view by that helper.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        CalAuxptyFilterHelper.closedCallBack(evt, this.getView());
    }

    /**
     * Loads the auxiliary entry rows from a saved filter scheme after the base class loads its own
     * part.
     */
    @Override
    public void loadOtherEntryFilter(DynamicObject scheme) {
        super.loadOtherEntryFilter(scheme);
        CalAuxptyFilterHelper.loadOtherEntryFilter(scheme, this.getView().getModel(), this.getView());
    }

    /**
     * Saving a scheme stores only the "auxentry" entry through the helper; the base class method
     * is not called.
     */
    @Override
    public void setOtherEntryFilter(FilterInfo filterInfo) {
        CalAuxptyFilterHelper.saveEntryFilter(getView(), "auxentry");
    }
}
