/*
 * Keeps the four filter fields of a cost-accounting report consistent: multi-select accounting
 * organisations, multi-select cost accounts, and a start and end period. On new data it picks a
 * default organisation from the current user and org, then one of its cost accounts, then periods.
 * Edits flow downward: changing organisations refills cost accounts, changing cost accounts resets
 * both periods, and start and end edits pull each other so start never passes end. F7 lookups are
 * narrowed by user permission, by the chosen organisations, or by a cost account's periods.
 * verifyQuery blocks the query until those rules and the required fields are met.
 */
package kd.fi.cal.report.formplugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;

/**
 *
 * 核算报表插件基类
 */
public class AbstractCalRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    /**
     * These initializers run during construction and read getKeyFieldMap. Every key maps to
     * itself, so each field name equals its key.
     */
    private final String mulCostAcctField = getKeyFieldMap().get("mulcostaccountfilter");
    private final String mulCalOrgField = getKeyFieldMap().get("mulcalorgfilter");
    public final String startPeriodField = getKeyFieldMap().get("startperiodfilter");
    private final String endPeriodField = getKeyFieldMap().get("endperiodfilter");

    /**
     * Builds a new map on every call. Being final, it cannot be overridden, so subclasses get
     * these exact field names.
     */
    public final Map<String,String> getKeyFieldMap(){
        Map<String,String> keyFieldMap = new HashMap<>(16);
        keyFieldMap.put("mulcostaccountfilter","mulcostaccountfilter");
        keyFieldMap.put("mulcalorgfilter","mulcalorgfilter");
        keyFieldMap.put("startperiodfilter","startperiodfilter");
        keyFieldMap.put("endperiodfilter","endperiodfilter");
        return keyFieldMap;
    }

    /**
     * Defaults are filled only for newly created filter data, after the parent has set up the
     * model.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 设置核算组织、成本账簿、期间的默认值
        setDefault();
    }

    /**
     * Only the four filter fields trigger a cascade; any other property change just goes to the
     * parent.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (mulCostAcctField.equals(key)) {
            costAcctChange();
        } else if (startPeriodField.equals(key)) {
            startPeriodChanged();
        } else if (endPeriodField.equals(key)) {
            endPeriodChanged();
        } else if (mulCalOrgField.equals(key)) {
            calOrgChanged();
        }
    }


    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
    }

    /**
     * The parent's result is not used; whether the query runs depends only on verifyBeforeQuery.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
       super.verifyQuery(queryParam);
       return verifyBeforeQuery();
    }

    /**
     * Hooks the F7 pre-select event of all four filter fields to this plugin, so beforeF7Select
     * can narrow their lookup lists.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // monitor f7选择之前事件监听调整
        addF7Listener(this, mulCalOrgField,mulCostAcctField,
                startPeriodField,endPeriodField);
    }


    /**
     * Start and end periods share one lookup filter, so both offer the same selectable periods.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (mulCalOrgField.equals(key)) {
            // 核算组织过滤
            beforeF7Select4Calorg(e);
        } else if (mulCostAcctField.equals(key)) {
            // 成本账簿过滤
            beforeF7Select4CostAccount(e);
        } else if (startPeriodField.equals(key) || endPeriodField.equals(key)) {
            // 期间过滤
            beforeF7Select4Period(e);
        }
    }

    /**
     * 获取权限对应实体
     */
    public String getCheckPermissionEntity(){
        // Permission checks use the report's own entity name; subclasses can override this to
        // check against another entity.
        String entityName = this.getModel().getDataEntityType().getName();
        return entityName;
    }

    /**
     * 默认带出核算组织、成本账簿、期间
     */
    private void setDefault() {
        // The default organisation comes from the current user together with their current org,
        // limited to what the user may see for the permission entity.
        Long userId = RequestContext.get().getCurrUserId();
        Long userOrgId = RequestContext.get().getOrgId();
        //获取权限对应的业务实体名称
        String entityName = getCheckPermissionEntity();
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId,userOrgId,entityName);
        // A null or zero organisation id means no default was found; the method then stops,
        // leaving cost account and periods untouched.
        if (calOrgId != null && calOrgId != 0) {
            this.getModel().setValue(mulCalOrgField, new Object[]{calOrgId});
        } else {
            return;
        }
        DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
        if (costAccount != null) {
            long costAcctId = costAccount.getLong("id");
            this.getModel().setValue(mulCostAcctField, new Object[]{costAcctId});
        }
        // Runs whether or not a cost account was found, so the periods follow whatever the cost
        // account field holds after the defaults.
        costAcctChange();
    }

    /**
     * 校验参数
     */
    private boolean verifyBeforeQuery() {
        // Returns false and shows a tip on the first broken rule. The order is: required fields,
        // then a single period type, then start not after end.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection calOrgList = dataEntity.getDynamicObjectCollection(mulCalOrgField);
        DynamicObjectCollection costaccountList = dataEntity.getDynamicObjectCollection(mulCostAcctField);
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue(startPeriodField);
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue(endPeriodField);
        if (calOrgList == null || calOrgList.size() == 0 ||
                costaccountList == null || costaccountList.size() == 0 ||
                startPeriod == null || endPeriod == null) {
            getView().showTipNotification(ResManager.loadKDString("请检查必录项","StockGatherRptFormPlugin_0",
                    "fi-cal-report", new Object[0]));
            return false;
        }

        // Each row of a multi-select base-data field holds the referenced record under
        // fbasedataid, so the ids are read from there.
        Set<Long> costaccountIdSet = new HashSet<>();
        for (DynamicObject costaccount : costaccountList) {
            costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
        }

        Set<Object> calpolicyPeriodtype = new HashSet<>();
        DynamicObjectCollection costAccountInfoS = QueryServiceHelper.query("cal_bd_costaccount",
                "calpolicy.periodtype,calpolicy.currency,calpolicy.currency.amtprecision",
                new QFilter[]{new QFilter("id", "in", costaccountIdSet)});

        for (DynamicObject calpolicy : costAccountInfoS) {
            // A Set keeps only distinct period types; selected accounts whose policies share one
            // type leave exactly one entry.
            calpolicyPeriodtype.add(calpolicy.get("calpolicy.periodtype"));
        }

        // Two accounts whose calculation policies use different period types give a size of 2, and
        // the query is refused.
        if (calpolicyPeriodtype.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("所选的期间类型不一致，不允许同时选择", "AbstractCalRptFormPlugin_1",
                    "fi-cal-report", new Object[0]));
            return false;
        }

        // Encodes a period as year*100+number so one int comparison orders it. Year 5 period 12
        // gives 512 and year 6 period 1 gives 601, so the later period compares greater. This
        // assumes period numbers stay below 100.
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
        if (endPeriodNumber < startPeriodNumber) {
            getView().showTipNotification(ResManager.loadKDString("结束期间必须大于等于开始期间。", "StockGatherRptFormPlugin_1",
                    "fi-cal-report", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * monitor该插件的f7字段
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        // Controls not found on the form are skipped, so a subclass form may lack some of these
        // fields.
        BasedataEdit f7 = null;
        int len = f7Name.length;
        for (int i = 0; i < len; i++) {
            f7 = this.getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    /**
     * Limits the cost-account lookup to accounts of the selected organisations. With no
     * organisation chosen, it filters on id -1 instead of leaving the list open.
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection(mulCalOrgField);
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrgList != null && calOrgList.size() > 0) {
            Set<Long> calOrgIds = new HashSet<>();
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            q = new QFilter("calorg", "in", calOrgIds);
        }
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        formShowParameter.getListFilterParameter().setFilter(q);
    }

    /**
     * If the new start falls after the current end, the end is moved onto the start. For example,
     * end 603 and a new start 605 make the end 605. Nothing happens while either period is empty.
     */
    private void startPeriodChanged() {
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue(startPeriodField);
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue(endPeriodField);
        if (startPeriod != null && endPeriod != null) {
            int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
            int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
            if (startPeriodNumber > endPeriodNumber) {
                this.getModel().setValue(endPeriodField, startPeriod.getPkValue());
            }
        }
    }

    /**
     * Mirror of startPeriodChanged: an end placed before the start drags the start back onto the
     * end.
     */
    private void endPeriodChanged() {
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue(startPeriodField);
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue(endPeriodField);
        if (startPeriod != null && endPeriod != null) {
            int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
            int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
            if (startPeriodNumber > endPeriodNumber) {
                this.getModel().setValue(startPeriodField, endPeriod.getPkValue());
            }
        }
    }

    /**
     * Throws KDBizException to stop the lookup in three cases: no cost account is chosen, none of
     * the chosen accounts has a current period, or the helper gives no period filter.
     */
    private void beforeF7Select4Period(BeforeF7SelectEvent e) {
        DynamicObjectCollection costaccountList = this.getModel().getDataEntity(true).getDynamicObjectCollection(mulCostAcctField);
        Set<Long> periodIdSet = new HashSet<>();
        Map<Long, DynamicObject> periodCostAccountMap = new HashMap<>(16);
        if (costaccountList != null && costaccountList.size() != 0) {
            DynamicObject startPeriod = null;
            for (DynamicObject costaccount : costaccountList) {
                startPeriod = PeriodHelper.getCurrentPeriod(costaccount.getDynamicObject("fbasedataid").getLong("id"));
                if (startPeriod != null) {
                    periodIdSet.add(startPeriod.getLong("id"));
                    // If two accounts share the same current period id, the map keeps the account
                    // put last.
                    periodCostAccountMap.put(startPeriod.getLong("id"), costaccount.getDynamicObject("fbasedataid"));
                }
            }
            if (periodIdSet.size() == 0) {
                String errorMsg = ResManager.loadKDString("成本账簿未启用核算期间", "AbstractCalRptFormPlugin_2",
                        "fi-cal-report", new Object[0]);
                throw new KDBizException(errorMsg);
            }
            // The lowest period id is chosen, comparing ids rather than year and number. The
            // filter is then built from that period's cost account alone.
            Long periodId = Collections.min(periodIdSet);
            QFilter q = PeriodHelper.getCostAccountNextPeriodQf(periodCostAccountMap.get(periodId));
            if (q == null) {
                String errorMsg = ResManager.loadKDString("成本账簿未启用核算期间", "AbstractCalRptFormPlugin_2",
                        "fi-cal-report", new Object[0]);
                throw new KDBizException(errorMsg);
            }
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(q);
        } else {
            String errorMsg = ResManager.loadKDString("请选择成本账簿。", "StockGatherReportBplatForm_3",
                    "fi-cal-report", new Object[0]);
            throw new KDBizException(errorMsg);
        }
    }


    /**
     * Replaces the cost account selection with every account belonging to the chosen
     * organisations, discarding any manual picks. The field is cleared when no organisation or no
     * account remains.
     */
    private void calOrgChanged() {
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection(mulCalOrgField);
        if (calOrgList == null || calOrgList.size() == 0) {
            this.getModel().setValue(mulCostAcctField, null);
        } else {
            Set<Long> calOrgIds = new HashSet<>();
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            //根据核算组织获取对应的成本账簿id
            Set<Long> costAccountIds = OrgHelper.getCostAccountIdsByCalOrg(calOrgIds);
            if (costAccountIds != null && costAccountIds.size() > 0) {
                this.getModel().setValue(mulCostAcctField, costAccountIds.toArray());
            } else {
                this.getModel().setValue(mulCostAcctField, null);
            }
        }
    }

    /**
     * Limits the organisation lookup to organisations the current user holds the given permission
     * item for on the report entity. If the helper gives null, the list keeps its default filter.
     */
    private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
        Long userId = UserServiceHelper.getCurrentUserId();
        String entityName = getCheckPermissionEntity();
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, entityName, "47150e89000000ac");
        if (list != null) {
            QFilter q = new QFilter("id", "in", list);
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(q);
        }
    }

    /**
     * Sets the period range from the current periods of the selected cost accounts, and skips
     * accounts without one. The start gets the smallest period id and the end the largest. For
     * example, current periods 10 and 12 give start 10 and end 12. With no account or no current
     * period, both fields are cleared.
     */
    private void costAcctChange() {
        DynamicObjectCollection costaccounts = getModel().getDataEntity(true).getDynamicObjectCollection(mulCostAcctField);
        if (costaccounts == null || costaccounts.size() == 0) {
            getModel().setValue(startPeriodField, null);
            getModel().setValue(endPeriodField, null);
        } else {
            Set<Long> costaccountIdSet = new HashSet<>();
            for (DynamicObject costaccount : costaccounts) {
                costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
            }
            Map<Long, DynamicObject> periods = PeriodHelper.getCurrentPeriods(costaccountIdSet);
            Set<Long> periodIds = new HashSet<>();
            for (Long costAccountId : costaccountIdSet) {
                DynamicObject period = periods.get(costAccountId);
                if (period != null) {
                    periodIds.add(period.getLong("id"));
                }
            }
            if (periodIds.isEmpty()) {
                getModel().setValue(startPeriodField, null);
                getModel().setValue(endPeriodField, null);
            } else {
                Long maxid = Collections.max(periodIds);
                Long minid = Collections.min(periodIds);
                getModel().setValue(startPeriodField, periodIds.size() == 0 ? null : minid);
                getModel().setValue(endPeriodField, periodIds.size() == 0 ? null : maxid);
            }
        }
    }


    /**
     * Give subclasses the resolved field names, so they can read or set the same filter fields
     * this class manages.
     */
    public String getMulCostAcctField() {
        return mulCostAcctField;
    }

    public String getMulCalOrgField() {
        return mulCalOrgField;
    }

    public String getStartPeriodField(){
        return startPeriodField;
    }

    public String getEndPeriodField(){
        return endPeriodField;
    }
}
