/*
 * Drives the outbound cost detail report form: it defaults the date range to today, builds the
 * common filter grid from the detail entity's columns and keeps the subtotal checkboxes in step
 * with the selected cost accounts. Before each query, it packs the serialized form data and the
 * grid's filter condition into the query's custom parameters, and it refuses to query without both
 * dates. Clicking a bill number in the result list opens that bill read-only in a new tab. When
 * the report is opened with an "isLink" custom parameter, the filter panel is disabled.
 */
package kd.fi.cal.report.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * 物料出库核算明细表，报表单据插件
 */
public class CalOutRptDtlRptFormPlugin extends AbstractCalRptFormPlugin implements
        BeforeF7SelectListener, HyperLinkClickListener {
    /**
     * Key of the common filter grid control; it is used both to enable or disable the grid and to
     * fetch it for reading or filling columns.
     */
    private static final String FILTERNAME_FILTERGRID = "commonfs";

    /**
     * Multi-select cost account field; each entry holds the chosen account under "fbasedataid".
     */
    private static final String MUL_COST_ACCOUNT_FILTER = "mulcostaccountfilter";// 成本核算范围

    private static final String ONLY_SHOW_SUB_SUM = "onlyshowsubsum";

    private static final String SHOW_SUB_SUM = "showsubsum";

    /**
     * Start date filter key, defaulted to the start of today and required by verifyBeforeQuery.
     */
    private static final String START_TIMEF_ILTER = "starttimefilter";

    private static final String END_TIME_FILTER = "endtimefilter";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Changes to onlyshowsubsum go to onlyShowSubSumChange; changes to the cost account field
        // named by getMulCostAcctField re-evaluate and overwrite showsubsum.
        String key = e.getProperty().getName();
        if (ONLY_SHOW_SUB_SUM.equals(key)) {
            onlyShowSubSumChange();
        } else if (key.equals(getMulCostAcctField())) {
            costAcctChange(false);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Both bounds come from one server time, so the default range spans exactly the current
        // day.
        Date now = TimeServiceHelper.now();
        getModel().setValue(START_TIMEF_ILTER, DateUtils.getDayStartTime(now));
        getModel().setValue(END_TIME_FILTER, DateUtils.getDayEndTime(now));
        // The grid is filled first, then showsubsum is reset from the cost accounts (false when
        // none are chosen), and finally the panel is locked for linked opens.
        fillFilterGridFields();
        costAcctChange(false);
        setFilterVisible();
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // 保存序列化后的表单数据及通用过滤条件
        MainEntityType entityType = EntityMetadataCache
                .getDataEntityType("cal_caloutrpt_dtl_rpt");

        // The whole data entity is serialized against the report's own entity type so the query
        // side can rebuild the filter form under "filterSerDycStr".
        String filterSerDycStr = DynamicObjectSerializeUtil
                .serialize(new Object[] {getModel().getDataEntity(true)}, entityType);
        FilterGrid filterGrid = this.getView().getControl(FILTERNAME_FILTERGRID);
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        String filterString = SerializationUtils.toJsonString(filterCondition);

        queryParam.getCustomParam().put("filterSerDycStr", filterSerDycStr);
        queryParam.getCustomParam().put("comFilter", filterString);

        // Passing true only refreshes the visibility of onlyshowsubsum, so the user's showsubsum
        // choice is kept for this query.
        costAcctChange(true);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        boolean superResult = super.verifyQuery(queryParam);
        // The date check runs only after the base check passes.
        return superResult ? verifyBeforeQuery(queryParam) : false;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList report = (ReportList) getControl("reportlistap");
        // Without this registration hyperLinkClick is never called for the report list.
        report.addHyperClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
    }

    /**
     * 单据编号超链
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        billNoLink(evt);
    }

    @Override
    public String getCheckPermissionEntity() {
        // Permission is checked against cal_calculateoutrpt rather than this report's entity.
        return "cal_calculateoutrpt";
    }

    /**
     * 前置校验
     */
    private boolean verifyBeforeQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        Date startTimeFilter = (Date) filter.getValue(START_TIMEF_ILTER);
        Date endTimeFilter = (Date) filter.getValue(END_TIME_FILTER);
        // Either date missing blocks the query with a tip; the order of the two dates is not
        // compared.
        if (startTimeFilter == null || endTimeFilter == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请检查必录项",
                    "StockGatherRptFormPlugin_0", "fi-cal-report", new Object[0]));
            return false;
        }
        return true;
    }

    public void fillFilterGridFields() {
        String entity = "cal_caloutrpt_dtl";
        MainEntityType srcMainType = EntityMetadataCache.getDataEntityType(entity);
        // The grid is enabled up front so that a found entity always leaves it enabled.
        this.getView().setEnable(Boolean.TRUE, FILTERNAME_FILTERGRID);
        // 对应的实体不存在时禁用过滤
        if (srcMainType == null) {
            this.getView().setEnable(Boolean.FALSE, FILTERNAME_FILTERGRID);
            return;
        }

        EntityTypeUtil helper = new EntityTypeUtil();
        // This list is pruned in place by the iterator below and then handed to the grid.
        List<Map<String, Object>> cols = helper.getFilterColumns(srcMainType);

        String fieldName;
        Iterator<Map<String, Object>> iterator = cols.iterator();
        // 过滤不能过滤的字段:引用基础资料下面的属性、非内置过滤属性
        List<ValueMapItem> comFilterfieldItem =
                ((ComboProp) EntityMetadataCache.getDataEntityType(this.getView().getEntityId())
                        .findProperty("comfilterfield")).getComboItems();
        // Holds the values of the comfilterfield combo items on this form; a column survives only
        // if the part of its name before the first dot is in this set.
        Set<String> comFilterFields = new HashSet<>(16);
        for (ValueMapItem comfilterfield : comFilterfieldItem) {
            String filterField = comfilterfield.getValue();
            comFilterFields.add(filterField);
        }
        while (iterator.hasNext()) {
            Map<String, Object> next = iterator.next();
            fieldName = (String) next.get("fieldName");
            // Example: with "material" in the set, "material.number" is kept, "material.group" is
            // removed as a nested non-number/name property, and "qty" is removed unless "qty"
            // itself is in the set.
            boolean notShow = fieldName.contains(".")
                    && !fieldName.contains(".number") && !fieldName.contains(".name");
            boolean filterFieldNoContains = !comFilterFields.contains(fieldName.split("\\.")[0]);
            if (notShow || filterFieldNoContains) {
                iterator.remove();
            }
        }

        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERNAME_FILTERGRID);
        filterGrid.setEntityNumber(srcMainType.getName());
        filterGrid.setFilterColumns(cols);
        // Starts the grid with an empty condition.
        filterGrid.SetValue(new FilterCondition());
    }

    /**
     * 单据编号链接跳转
     */
    private void billNoLink(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        ReportList reportList = (ReportList) evt.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        int rowIndex = evt.getRowIndex();
        DynamicObject rowData = reportModel.getRowData(rowIndex);

        // The row's "entity" value supplies the form id through its number; rows without it are
        // ignored.
        DynamicObject entity = rowData.getDynamicObject("entity");
        if (entity == null){
            return;
        }
        String formId  = entity.getString("number");
        // 简单处理 仅处理：单据编号(billno)
        String number = "";

        BillShowParameter showParameter = new BillShowParameter();
        Long id = 0L;
        String msg = "";
        // Only the billno column triggers a lookup; for other hyperlink columns id stays 0.
        if ("billno".equals(fieldName)) {
            String formName = EntityMetadataCache.getDataEntityType(formId).getDisplayName().getLocaleValue();
            number = rowData.getString("billno");
            QFilter qFilter = new QFilter("billno", "=", number);
            // The bill is matched on both its number and the row's cost account; queryOne yields
            // null when nothing matches.
            qFilter.and("costaccount", "=", rowData.getLong("costaccount_id"));
            DynamicObject billDyc = QueryServiceHelper.queryOne(formId, "id", qFilter.toArray());
            if (billDyc == null) {
                msg = ResManager.loadKDString("您要读取的%1$s数据在系统中不存在，可能已经被删除。",
                        "CalOutRptDtlRptFormPlugin_0", "fi-cal-report", new Object[0]);
                // The form's display name fills the %1$s placeholder of the message.
                msg = String.format(msg, formName);
                // Throwing stops here, so no form is opened for a missing bill.
                throw new KDBizException(msg);
            } else {
                id = billDyc.getLong("id");
            }
        }

        showParameter.setFormId(formId);
        showParameter.setPkId(id);
        showParameter.getOpenStyle()
                .setShowType(kd.bos.form.ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);

        getView().showForm(showParameter);
    }

    /**
     * 多成本核算范围关联成本要素，需要在打开显示上级合计
     */
    private boolean isShowSubSum() {
        // Returns true as soon as any selected cost account is calculated by cost element
        // according to ParamsHelper; with no accounts selected it returns false.
        boolean isShowSubSum = false;
        DynamicObjectCollection costaccounts =
                getModel().getDataEntity(true)
                        .getDynamicObjectCollection(MUL_COST_ACCOUNT_FILTER);
        if (costaccounts == null || costaccounts.isEmpty()) {
            return isShowSubSum;
        }
        for (DynamicObject acctDyc : costaccounts) {
            Long costAcctId = acctDyc.getDynamicObject("fbasedataid").getLong("id");
            Boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAcctId);
            if (calByCostElement) {// 有一个为 true，则是true
                isShowSubSum = true;
                break;
            }
        }
        return isShowSubSum;
    }

    /**
     * 成本核算范围变化，标记显示合计是否可用；不选择成本核算范围时，取消显示合计
     * 
     * @param onlySetVisible：true，仅设置是否可见，否则同时设置是否选中"showsubsum"
     */
    private void costAcctChange(boolean onlySetVisible) {
        // With onlySetVisible false the showsubsum value is overwritten from the accounts; with
        // true only the visibility of onlyshowsubsum changes.
        DynamicObjectCollection costaccounts =
                getModel().getDataEntity(true)
                        .getDynamicObjectCollection(MUL_COST_ACCOUNT_FILTER);
        // With no accounts, onlyshowsubsum visibility is left as it was.
        if (costaccounts == null || costaccounts.size() == 0) {
            if(!onlySetVisible){
                getModel().setValue(SHOW_SUB_SUM, false);
            }
            return;
        }
        boolean showSubSum = isShowSubSum();
        if(!onlySetVisible){
            getModel().setValue(SHOW_SUB_SUM, showSubSum);
        }

        // onlyshowsubsum is shown only when some selected account is calculated by cost element.
        if (!showSubSum) {
            getView().setVisible(false, ONLY_SHOW_SUB_SUM);
        } else {
            getView().setVisible(true, ONLY_SHOW_SUB_SUM);
        }
    }

    /**
     * 只显示上级合计变化，标识是否显示合计可用
     */
    private void onlyShowSubSumChange() {
        // Checking onlyshowsubsum forces showsubsum on and locks it, since showing only the
        // subtotals implies them; unchecking recomputes showsubsum from the accounts and unlocks
        // it.
        boolean onlyShowSubSum = (boolean) getModel().getValue(ONLY_SHOW_SUB_SUM);
        if (onlyShowSubSum) {
            getModel().setValue(SHOW_SUB_SUM, true);
            getView().setEnable(false, SHOW_SUB_SUM);
        } else {
            boolean showSubSum = isShowSubSum();
            getModel().setValue(SHOW_SUB_SUM, showSubSum);
            getView().setEnable(true, SHOW_SUB_SUM);
        }
    }

    private void setFilterVisible() {
        ReportShowParameter formShowParameter =
                (ReportShowParameter) this.getView().getFormShowParameter();
        ReportQueryParam reportQueryParam = formShowParameter.getReportQueryParam();
        // A report opened without a preset query parameter leaves the panel as is.
        if(reportQueryParam == null){
            return;
        }
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        // 只判断是联查条件是否有传递值。
        boolean isLink = (customParam!=null&&customParam.containsKey("isLink"))?true:false;
        if (isLink) {// 联查时禁用查询条件面板
            // "fsap" is the filter panel locked for linked queries.
            this.getView().setEnable(false, "fsap");
        }
    }

}
