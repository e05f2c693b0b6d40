package kd.fi.cal.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.ReportF7Helper;

/**
 * Filter panel helpers shared by the costing reports: the pickers (F7) of the panel, the fields
 * that depend on each other, and the values the query reads from the panel.
 * <p>
 * Reads {@code bd_warehousegroup} ({@code id}, {@code longnumber}: the group's path of numbers
 * joined by "!"), {@code bd_materialgroupdetail} ({@code standard}, {@code group},
 * {@code group.longnumber}, {@code material}: the group of each material under a grouping
 * standard) and, through {@link PeriodHelper}, the periods of cost accounts
 * ({@code cal_sysctrlentity}, {@code bd_period}). The panel fields it knows are mulcalorg,
 * mulcostaccount, mulstorageorg, mulwarehsgroup, mulwarehouse, mullocation, mulmaterial,
 * materialto, materialgroupstandard, mulmaterialgroup, ownertypehead, mulowner, ownerto,
 * mulsupplierownerfrom and mulcustomerownerfrom.
 */
public class ReportUtil {

    /** The grouping standard of materials used when the panel names none. */
    private static final long DEFAULT_GROUP_STANDARD = 730148448254487552L;
    private static final String OWNER_TYPE = "ownertypehead";
    private static final String OWNER_ORG = "bos_org";
    private static final String OWNER_SUPPLIER = "bd_supplier";
    private static final String OWNER_CUSTOMER = "bd_customer";
    /**
     * These are the owner fields an owner type change clears, ownerto included.
     */
    private static final String[] OWNER_FIELDS = {"mulowner", "mulsupplierownerfrom", "mulcustomerownerfrom",
        "ownerto"};
    /**
     * A child's long number extends its parent's with "!", e.g. "01!02!05" lies under "01!02".
     */
    private static final String GROUP_SEPARATOR = "!";

    private ReportUtil() {
    }

    // ---------------------------------------------------------------- pickers

    /**
     * Track number picker: audited and enabled track numbers, used by the accounting organisations
     * of the panel.
     */
    public static void beforeF7Select4MulTrackNum(BeforeF7SelectEvent e, IDataModel model) {
        ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
        list.getListFilterParameter().setFilter(usableFilter());
        // Without accounting organisations, useOrgs stays unset and the list keeps its own
        // organisation scope.
        setUseOrgs(list, idsOf(model.getValue("mulcalorg")));
    }

    /**
     * Material picker: audited and enabled materials; when material groups are chosen, only the
     * materials of those groups (and their sub-groups) under the chosen grouping standard.
     */
    public static void beforeF7Select4Mulmaterial(IDataModel model, BeforeF7SelectEvent e) {
        ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
        list.getListFilterParameter().setFilter(materialFilter(model));
    }

    /**
     * Material picker of the newer reports: as {@link #beforeF7Select4Mulmaterial}, and the list is
     * opened for the accounting organisations of the given panel field.
     */
    public static void beforeF7Select4NewMulmaterial(IDataModel model, BeforeF7SelectEvent e, String calOrgField) {
        ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
        list.getListFilterParameter().setFilter(materialFilter(model));
        setUseOrgs(list, idsOf(model.getValue(calOrgField)));
    }

    /** Supplier picker: audited and enabled suppliers, used by the panel's accounting organisations. */
    public static void beforeF7SelectMulSupplier(BeforeF7SelectEvent e, IDataModel model) {
        ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
        list.getListFilterParameter().setFilter(usableFilter());
        setUseOrgs(list, idsOf(model.getValue("mulcalorg")));
    }

    /**
     * Picker of the last owner of an owner range. Organisation owners are those in the bookkeeping
     * range of the chosen cost accounts (none when no cost account is chosen); supplier and
     * customer owners are the audited and enabled ones.
     */
    public static void beforeF7Select4ownerto(BeforeF7SelectEvent e, IDataModel model) {
        ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
        // Any type other than bos_org gets the usable filter. An empty owner type counts as
        // organisation here.
        if (!OWNER_ORG.equals(ownerType(model, true))) {
            list.getListFilterParameter().setFilter(usableFilter());
            return;
        }
        Set<Long> owners = new LinkedHashSet<>();
        // The owners of several cost accounts are merged, each once.
        for (Long costAccountId : idsOf(model.getValue("mulcostaccount"))) {
            Long[] ids = AccountingSysHelper.getOwners(costAccountId);
            if (ids != null) {
                for (Long id : ids) {
                    owners.add(id);
                }
            }
        }
        // The condition id = -1 matches no row, so no cost account means an empty list rather than
        // every organisation.
        QFilter filter = owners.isEmpty() ? new QFilter("id", "=", -1L) : new QFilter("id", "in", owners);
        list.getListFilterParameter().setFilter(filter);
    }

    /**
     * Warehouse picker: the warehouses set up in the chosen storage organisations (or, when none
     * is chosen, in all storage organisations) of the accounting organisations in the given field;
     * when warehouse groups are chosen, only warehouses of those groups and their sub-groups.
     * Nothing is offered until an accounting organisation yields a warehouse.
     */
    public static void beforeF7Select4Warehouse(BeforeF7SelectEvent e, IDataModel model, String calOrgField) {
        // This is null when no storage organisation is chosen, which ReportF7Helper takes to mean
        // all storage organisations.
        DynamicObjectCollection storageOrgs = collection(model.getValue("mulstorageorg"));
        Set<Object> warehouseIds = new LinkedHashSet<>();
        for (DynamicObject calOrg : baseDataList(model.getValue(calOrgField))) {
            // The warehouses of every chosen accounting organisation are combined.
            warehouseIds.addAll(ReportF7Helper.beforeF7Warehouse(storageOrgs, calOrg));
        }
        // The condition id = -1 matches no warehouse, so nothing is offered instead of every
        // warehouse.
        QFilter filter = warehouseIds.isEmpty() ? new QFilter("id", "=", -1L) : new QFilter("id", "in", warehouseIds);
        Set<Long> groupIds = warehouseGroupIds(baseDataList(model.getValue("mulwarehsgroup")));
        if (!groupIds.isEmpty()) {
            // The group condition only narrows the warehouse ids above and never widens them.
            filter.and("group", "in", groupIds);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(filter);
    }

    /**
     * The condition on bd_period for the period pickers of the cost accounts: the periods from the
     * earliest start period among the accounts on. A null collection gives a condition that
     * matches nothing; null when none of the accounts is enabled.
     */
    public static QFilter getCostAccountNextPeriodOf(DynamicObjectCollection costAccounts) {
        if (costAccounts == null) {
            return new QFilter("id", "=", -1L);
        }
        Map<Long, DynamicObject> accounts = new LinkedHashMap<>();
        for (DynamicObject account : baseDataList(costAccounts)) {
            // Accounts are keyed by id, so an account chosen twice is looked up once.
            accounts.put(account.getLong("id"), account);
        }
        if (accounts.isEmpty()) {
            return null;
        }
        DynamicObject earliestAccount = null;
        // MAX_VALUE lets the first account with a start period always take the place.
        int earliest = Integer.MAX_VALUE;
        for (Map.Entry<Long, DynamicObject> start : PeriodHelper.getStartPeriods(accounts.keySet()).entrySet()) {
            DynamicObject period = start.getValue();
            if (period != null) {
                // For example, 2023 period 12 gives 202312, which sorts before 2024 period 1 at
                // 202401. This holds only while period numbers stay below 100.
                int key = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
                // A strict comparison means that on a tie, the account met first in the returned
                // map keeps the place.
                if (key < earliest) {
                    earliest = key;
                    earliestAccount = accounts.get(start.getKey());
                }
            }
        }
        // The earliest-starting account is used, so the periods of the later-starting accounts are
        // covered too.
        return earliestAccount == null ? null : PeriodHelper.getCostAccountNextPeriodQf(earliestAccount);
    }

    // ---------------------------------------------------------------- dependent fields

    /** Several materials leave no room for a material range: the range end is cleared and locked. */
    public static void mulMaterialChanged(IDataModel model, IFormView view) {
        Object materials = model.getValue("mulmaterial");
        // A value that is not a collection, null included, counts as a single material.
        boolean single = !(materials instanceof DynamicObjectCollection)
            || ((DynamicObjectCollection) materials).size() <= 1;
        // The range end is written only when it holds a value, so no change is raised for nothing.
        if (!single && model.getValue("materialto") != null) {
            model.setValue("materialto", null);
        }
        // The range end is re-enabled once the materials drop back to one or none.
        view.setEnable(single, "materialto");
    }

    /** A new owner type clears the owners chosen for the old one and shows the matching owner field. */
    public static void ownertypeChanged(IDataModel model, IFormView view) {
        for (String field : OWNER_FIELDS) {
            // A panel need not have every owner field; only the fields present are cleared.
            if (hasField(model, field)) {
                model.setValue(field, null);
            }
        }
        // This always reads mulcalorg, whatever field the panel's own owner handling uses.
        setOwnerVisible(model, view, "mulcalorg");
    }

    /** Warehouses and locations are chosen within the warehouse groups, so a group change clears them. */
    public static void warehsgroupChanged(IDataModel model) {
        if (hasField(model, "mulwarehouse")) {
            model.setValue("mulwarehouse", null);
        }
        if (hasField(model, "mullocation")) {
            model.setValue("mullocation", null);
        }
    }

    /** Material groups belong to a grouping standard, so a standard change clears them. */
    public static void materialGroupStdChanged(IDataModel model) {
        if (hasField(model, "mulmaterialgroup")) {
            model.setValue("mulmaterialgroup", null);
        }
    }

    /** Materials are chosen within the material groups, so a group change clears them. */
    public static void materialGroupChanged(IDataModel model) {
        if (hasField(model, "mulmaterial")) {
            model.setValue("mulmaterial", null);
        }
        if (hasField(model, "materialto")) {
            model.setValue("materialto", null);
        }
    }

    /**
     * Shows the owner field of the panel's owner type (organisation, supplier or customer) and
     * hides the others. Without an owner type, organisation owners are shown once an accounting
     * organisation is chosen in the given field, and no owner field before.
     */
    public static void setOwnerVisible(IDataModel model, IFormView view, String calOrgField) {
        String ownerType = ownerType(model, false);
        // When no owner type is set, a chosen accounting organisation implies organisation owners.
        if (ownerType == null && !idsOf(model.getValue(calOrgField)).isEmpty()) {
            ownerType = OWNER_ORG;
        }
        // ownerto is neither shown nor hidden here.
        view.setVisible(OWNER_ORG.equals(ownerType), "mulowner");
        view.setVisible(OWNER_SUPPLIER.equals(ownerType), "mulsupplierownerfrom");
        view.setVisible(OWNER_CUSTOMER.equals(ownerType), "mulcustomerownerfrom");
    }

    // ---------------------------------------------------------------- query values

    /**
     * The warehouse groups the query covers: the chosen groups and all their sub-groups. When no
     * group is chosen but only warehouses without a group are asked for, the set holds 0. A new
     * set, empty when the groups do not restrict the query.
     */
    public static Set<Long> getWarehsGroupSet(FilterInfo filter) {
        // Unlike warehouseGroupIds, this set does not keep the order of the groups.
        Set<Long> groupIds = new HashSet<>(8);
        if (filter == null) {
            return groupIds;
        }
        List<DynamicObject> groups = baseDataList(filter.getValue("mulwarehsgroup"));
        if (!groups.isEmpty()) {
            groupIds.addAll(warehouseGroupIds(groups));
        } else if (filter.getBoolean("onlyqueryemptygroup")) {
            // Chosen groups win over onlyqueryemptygroup: when groups are chosen, the flag is
            // ignored.
            groupIds.add(0L);
        }
        return groupIds;
    }

    /**
     * A condition on a group's long number field that matches the groups given: only the groups
     * themselves when {@code onlySelf}, else the groups and all their sub-groups. The groups may
     * be base data objects or multi base data rows. Null when no group is given.
     */
    public static QFilter getGroupFilter(DynamicObjectCollection groups, boolean onlySelf, String longNumberField) {
        QFilter filter = null;
        for (DynamicObject group : baseDataList(groups)) {
            String longNumber = group.getString("longnumber");
            // A group without a long number adds no condition. If no group has one, the result is
            // null and groups do not restrict the query.
            if (longNumber == null || longNumber.isEmpty()) {
                continue;
            }
            QFilter one = new QFilter(longNumberField, "=", longNumber);
            if (!onlySelf) {
                // For example, "01!02" also matches "01!02!%", so "01!02!05" matches but "01!021"
                // does not.
                one.or(longNumberField, "like", longNumber + GROUP_SEPARATOR + "%");
            }
            if (filter == null) {
                filter = one;
            } else {
                // The first group's QFilter is extended in place and carries the whole OR
                // condition.
                filter.or(one);
            }
        }
        return filter;
    }

    /**
     * The materials of the chosen material groups (columns {@code material} and {@code group})
     * under the chosen grouping standard, or the default standard when groups are chosen without
     * one. Null when the panel shows no material groups, which leaves the materials unfiltered.
     */
    public static DataSet getClassifiedMaterialDataSet(FilterInfo filter, boolean notShowMaterialGroup,
        DynamicObject materialGroupStandard) {
        if (notShowMaterialGroup) {
            return null;
        }
        // The default standard is used only when the caller passes none.
        Object standard = materialGroupStandard == null ? (Object) DEFAULT_GROUP_STANDARD
            : materialGroupStandard.getPkValue();
        QFilter q = new QFilter("standard", "=", standard);
        // With no groups chosen, every material of the standard is returned, not none.
        DynamicObjectCollection groups = filter == null ? null : collection(filter.getValue("mulmaterialgroup"));
        QFilter groupFilter = getGroupFilter(groups, false, "group.longnumber");
        if (groupFilter != null) {
            q.and(groupFilter);
        }
        return QueryServiceHelper.queryDataSet(ReportUtil.class.getName(), "bd_materialgroupdetail",
            "material,group", q.toArray(), null);
    }

    /** The cost account's period that holds the date, its start period for a null date; null when none does. */
    public static DynamicObject getYearPeriodByDate(Object costAccountPk, Date date) {
        if (costAccountPk == null) {
            return null;
        }
        // Both a Long and a numeric String key parse here. A non-numeric key throws
        // NumberFormatException.
        Long id = Long.valueOf(costAccountPk.toString());
        return date == null ? PeriodHelper.getStartPeriod(id) : PeriodHelper.getPeriodByDate(date, id);
    }

    /** The start period of the cost account as year * 100 + number, e.g. 202401; 0 when not enabled. */
    public static int getBeginPeriod(DynamicObject costAccount) {
        if (costAccount == null) {
            return 0;
        }
        DynamicObject startPeriod = PeriodHelper.getStartPeriod(costAccount.getLong("id"));
        // For example, year 2024 period 1 gives 202401.
        return startPeriod == null ? 0 : startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
    }

    // ---------------------------------------------------------------- internals

    /** Audited ({@code status} C) and enabled base data. */
    private static QFilter usableFilter() {
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("enable", "=", Boolean.TRUE);
        return filter;
    }

    /** Usable materials, narrowed to the panel's material groups when there are any. */
    private static QFilter materialFilter(IDataModel model) {
        QFilter filter = usableFilter();
        DynamicObjectCollection groups = collection(model.getValue("mulmaterialgroup"));
        QFilter groupFilter = getGroupFilter(groups, false, "group.longnumber");
        // Without groups, bd_materialgroupdetail is not read at all.
        if (groupFilter == null) {
            return filter;
        }
        Object standardValue = model.getValue("materialgroupstandard");
        // Anything but a DynamicObject, null included, falls back to the default standard.
        Object standard = standardValue instanceof DynamicObject ? ((DynamicObject) standardValue).getPkValue()
            : (Object) DEFAULT_GROUP_STANDARD;
        QFilter detailFilter = new QFilter("standard", "=", standard);
        detailFilter.and(groupFilter);
        Set<Long> materialIds = new LinkedHashSet<>();
        for (DynamicObject detail : QueryServiceHelper.query("bd_materialgroupdetail", "material",
            detailFilter.toArray())) {
            materialIds.add(detail.getLong("material"));
        }
        filter.and("id", "in", materialIds);
        return filter;
    }

    /** Opens a base data list for the use of the organisations, when there are any. */
    private static void setUseOrgs(ListShowParameter list, List<Long> orgIds) {
        if (!orgIds.isEmpty()) {
            list.setCustomParam("useOrgs", orgIds);
        }
    }

    /** The owner type of the panel; without one, the organisation type when asked for, else null. */
    private static String ownerType(IDataModel model, boolean orgWhenEmpty) {
        Object value = hasField(model, OWNER_TYPE) ? model.getValue(OWNER_TYPE) : null;
        // The value is trimmed so that a blank type counts as none.
        String type = value == null ? null : value.toString().trim();
        if (type == null || type.isEmpty()) {
            return orgWhenEmpty ? OWNER_ORG : null;
        }
        return type;
    }

    /** The given warehouse groups and all their sub-groups. */
    private static Set<Long> warehouseGroupIds(List<DynamicObject> groups) {
        Set<Long> ids = new LinkedHashSet<>();
        if (groups.isEmpty()) {
            return ids;
        }
        QFilter filter = null;
        for (DynamicObject group : groups) {
            // A chosen group is kept even without a long number; it then counts without its
            // sub-groups.
            ids.add(group.getLong("id"));
            String longNumber = group.getString("longnumber");
            if (longNumber == null || longNumber.isEmpty()) {
                continue;
            }
            QFilter one = new QFilter("longnumber", "=", longNumber);
            one.or("longnumber", "like", longNumber + GROUP_SEPARATOR + "%");
            if (filter == null) {
                filter = one;
            } else {
                filter.or(one);
            }
        }
        if (filter != null) {
            // The query also returns the chosen groups themselves, and the set drops the repeats.
            for (DynamicObject group : QueryServiceHelper.query("bd_warehousegroup", "id", filter.toArray())) {
                ids.add(group.getLong("id"));
            }
        }
        return ids;
    }

    /** Whether the panel has the field. */
    private static boolean hasField(IDataModel model, String key) {
        // Without an entity type, every field counts as present.
        return model.getDataEntityType() == null || model.getDataEntityType().getProperties().containsKey(key);
    }

    /** A field value as a collection, or null when it is none. */
    private static DynamicObjectCollection collection(Object value) {
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : null;
    }

    /**
     * The base data objects of a field value: a single object, a collection of objects, or a
     * collection of multi base data rows (whose object is {@code fbasedataid}).
     */
    private static List<DynamicObject> baseDataList(Object value) {
        List<DynamicObject> list = new ArrayList<>();
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                // Null rows are skipped. A row whose fbasedataid is null is taken as the base data
                // itself.
                DynamicObject data = row == null ? null
                    : row.getDynamicObject("fbasedataid") != null ? row.getDynamicObject("fbasedataid") : row;
                if (data != null) {
                    list.add(data);
                }
            }
        } else if (value instanceof DynamicObject) {
            list.add((DynamicObject) value);
        }
        return list;
    }

    /** The ids of the base data in a field value. */
    private static List<Long> idsOf(Object value) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject data : baseDataList(value)) {
            // Ids follow the field's order, and repeated ids are kept.
            ids.add(data.getLong("id"));
        }
        return ids;
    }
}
