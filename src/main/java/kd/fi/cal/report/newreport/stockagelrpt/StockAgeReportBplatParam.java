package kd.fi.cal.report.newreport.stockagelrpt;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.report.newreport.base.CalBaseRptParam;

/**
 * The stock age report's query parameter. The filter panel fills it in verifyQuery and hands it
 * over in the query's custom params under this class's name; the data handle reads it in setupCtx
 * and keeps it for the blocks, the transforms and their functions, and adds the key column sets it
 * works out. Base data chosen on the panel are kept as the panel holds them: multi base data as
 * rows whose {@code fbasedataid} is the object.
 */
public class StockAgeReportBplatParam extends CalBaseRptParam {

    /**
     * Changing this value makes instances serialized under the current one unreadable by Java
     * serialization.
     */
    private static final long serialVersionUID = 1L;

    private Set<Long> costaccountIdSet;
    private Set<Long> calOrgIdSet;
    /** Cost account id to the currency of its calculation policy. */
    private Map<Long, Long> costAccountCurrencyMap;
    /** Cost account id to its divide basis (the cost domain shared out), for empty calculation ranges. */
    private Map<Long, Long> costAccountDividebasisMap;
    /** Currency id to its amount precision. */
    private Map<Long, Integer> currencyAmtprecisionMap;
    /** The local currency's amount precision; 2 without a local currency. */
    private int amountPrecision;
    /**
     * May be null; the receipts transform checks for null before taking its id and then falls back
     * to no currency.
     */
    private DynamicObject localcurrency;

    /** The owner type (bos_org, bd_supplier or bd_customer) and the owners chosen for that type. */
    private String ownertype;
    private DynamicObjectCollection owner;
    private DynamicObjectCollection storageOrg;
    private DynamicObjectCollection warehouse;
    private DynamicObjectCollection location;
    /** The chosen materials; one material with {@link #materialTo} is a range of numbers. */
    private DynamicObjectCollection materialFrom;
    private DynamicObject materialTo;
    private DynamicObjectCollection multracknumber;
    /** The warehouse groups chosen, with their sub-groups; empty when none is chosen. */
    private Set<Long> warehsGroupSet = new HashSet<>(16);
    private DynamicObject materialgroupstandard;
    private DynamicObjectCollection mulmaterialgroup;
    private Set<Long> mulCategoryIdSet;
    /**
     * The materials the documents are limited to. No panel field fills it, so it stays null and
     * the material range of the panel applies instead.
     */
    private Set<Long> materialIds;
    /** Materials of the balance; emptied when the cost records of the period are mapped. */
    private final Set<Long> balanceMaterialIds = new HashSet<>(16);

    /**
     * Checked before materialClassSum in the sum transform, so it wins when both are set: every
     * row is marked a sum row and no sum rows are added.
     */
    private boolean onlyShowSumRow;
    /**
     * Sums per material group instead of per cost account, accounting org and currency; ignored
     * when onlyShowSumRow is set.
     */
    private boolean materialClassSum;

    /** The age groups' intervals in days, e.g. {"31", "30", "0"}; the last group is open-ended. */
    private String[] intervalDays;
    /** The age groups' captions joined by commas, e.g. "0到30天,31到60天,61天及以上". */
    private StringBuffer sbInvageGroup;
    /** The end date's period as year * 100 + number, e.g. 202405, and that period's first day. */
    private int startPeriod;
    private Date startDate;
    /** The end of the end date's day. */
    private Date endDate;
    /** The end date less the sum of the intervals: the oldest receipt that can fall in a group. */
    private Date intervalStartDate;

    /** Accounting org id to the dimensions its differences are allocated by, e.g. "calorg,costaccount,material". */
    private Map<Long, String> calorgdiffcolMap;
    /** Accounting org id to whether its amounts contain the differences (app parameter iscontaindiffer). */
    private Map<Long, Boolean> containDiffermap;
    private Set<Long> containDifferTrueCalOrgIdSet;
    private Set<Long> containDifferFalseCalOrgIdSet;
    /** Accounting org id to whether it costs per factory (storage org). */
    private Map<Long, Boolean> multifactoryaccountmap;
    private Set<Long> multifactoryTrueCalOrgIdSet;
    private Set<Long> multifactoryFalseCalOrgIdSet;

    /** "billtype[:biztype[:invscheme]]" per bill not counted, joined by commas. */
    private String nostatistical;

    private Set<Long> balanceCostTypeIds;
    /** The accounting orgs whose cost types are set per storage org. */
    private Set<Long> hasMultifactoryOrg;
    /** "calorg_costaccount" (with "_storageorg" for the orgs costed per factory) to the cost type. */
    private Map<String, Long> orgCostTypeMap;
    /** "costtype_material" to the material's cost dimensions; null when every org contains the differences. */
    private Map<String, String> materialDimensionMap;

    /** The display columns chosen on the panel. */
    private Set<String> showKeyColsSet;
    /** The key columns of the union, and of the rows before the union, as the handle works them out. */
    private Set<String> groupUnionStrSet;
    private Set<String> groupUnUnionStrSet;
    /** Filtered but not shown dimensions that the rows must keep, comma separated; null for none. */
    private String filterFields;
    /** The properties of the display columns in the column repository. */
    private Map<String, IDataEntityProperty> dataEntityPropertyMap;

    /** Enabled, audited calculation ranges without entry rows. */
    private Set<Long> emptyRangeIdsSet;
    /** Divide basis id to its dimension fields; calculation dimension id to its fields. */
    private Map<Long, String> dividebasisMap;
    private Map<Long, String> caldimensionMap;

    /** The user's condition on report columns, taken off the context by the handle. */
    private QFilter commonFilter;
    /** The panel's head filters on report columns, renamed to balance fields. */
    private List<QFilter> balanceHeadFilters;

    /**
     * The getters hand out the stored objects themselves, not copies, so changes made through them
     * show in every later reader of the param.
     */
    public Set<Long> getCostaccountIdSet() {
        return costaccountIdSet;
    }

    public void setCostaccountIdSet(Set<Long> costaccountIdSet) {
        this.costaccountIdSet = costaccountIdSet;
    }

    public Set<Long> getCalOrgIdSet() {
        return calOrgIdSet;
    }

    public void setCalOrgIdSet(Set<Long> calOrgIdSet) {
        this.calOrgIdSet = calOrgIdSet;
    }

    public Map<Long, Long> getCostAccountCurrencyMap() {
        return costAccountCurrencyMap;
    }

    public void setCostAccountCurrencyMap(Map<Long, Long> costAccountCurrencyMap) {
        this.costAccountCurrencyMap = costAccountCurrencyMap;
    }

    public Map<Long, Long> getCostAccountDividebasisMap() {
        return costAccountDividebasisMap;
    }

    public void setCostAccountDividebasisMap(Map<Long, Long> costAccountDividebasisMap) {
        this.costAccountDividebasisMap = costAccountDividebasisMap;
    }

    public Map<Long, Integer> getCurrencyAmtprecisionMap() {
        return currencyAmtprecisionMap;
    }

    public void setCurrencyAmtprecisionMap(Map<Long, Integer> currencyAmtprecisionMap) {
        this.currencyAmtprecisionMap = currencyAmtprecisionMap;
    }

    /**
     * Stays 0 until the setter runs, as an int field starts at 0. The receipts transform passes it
     * as the precision for currencies that have none.
     */
    public int getAmountPrecision() {
        return amountPrecision;
    }

    public void setAmountPrecision(int amountPrecision) {
        this.amountPrecision = amountPrecision;
    }

    public DynamicObject getLocalcurrency() {
        return localcurrency;
    }

    public void setLocalcurrency(DynamicObject localcurrency) {
        this.localcurrency = localcurrency;
    }

    public String getOwnertype() {
        return ownertype;
    }

    public void setOwnertype(String ownertype) {
        this.ownertype = ownertype;
    }

    public DynamicObjectCollection getOwner() {
        return owner;
    }

    public void setOwner(DynamicObjectCollection owner) {
        this.owner = owner;
    }

    public DynamicObjectCollection getStorageOrg() {
        return storageOrg;
    }

    public void setStorageOrg(DynamicObjectCollection storageOrg) {
        this.storageOrg = storageOrg;
    }

    public DynamicObjectCollection getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(DynamicObjectCollection warehouse) {
        this.warehouse = warehouse;
    }

    public DynamicObjectCollection getLocation() {
        return location;
    }

    public void setLocation(DynamicObjectCollection location) {
        this.location = location;
    }

    public DynamicObjectCollection getMaterialFrom() {
        return materialFrom;
    }

    public void setMaterialFrom(DynamicObjectCollection materialFrom) {
        this.materialFrom = materialFrom;
    }

    public DynamicObject getMaterialTo() {
        return materialTo;
    }

    public void setMaterialTo(DynamicObject materialTo) {
        this.materialTo = materialTo;
    }

    public DynamicObjectCollection getMultracknumber() {
        return multracknumber;
    }

    public void setMultracknumber(DynamicObjectCollection multracknumber) {
        this.multracknumber = multracknumber;
    }

    /**
     * Never null unless a caller passes null to the setter, since the field starts as an empty
     * set.
     */
    public Set<Long> getWarehsGroupSet() {
        return warehsGroupSet;
    }

    public void setWarehsGroupSet(Set<Long> warehsGroupSet) {
        this.warehsGroupSet = warehsGroupSet;
    }

    public DynamicObject getMaterialgroupstandard() {
        return materialgroupstandard;
    }

    public void setMaterialgroupstandard(DynamicObject materialgroupstandard) {
        this.materialgroupstandard = materialgroupstandard;
    }

    public DynamicObjectCollection getMulmaterialgroup() {
        return mulmaterialgroup;
    }

    public void setMulmaterialgroup(DynamicObjectCollection mulmaterialgroup) {
        this.mulmaterialgroup = mulmaterialgroup;
    }

    public Set<Long> getMulCategoryIdSet() {
        return mulCategoryIdSet;
    }

    public void setMulCategoryIdSet(Set<Long> mulCategoryIdSet) {
        this.mulCategoryIdSet = mulCategoryIdSet;
    }

    /**
     * Nothing in this class assigns the field, so this returns null; readers must treat null as no
     * limit on materials.
     */
    public Set<Long> getMaterialIds() {
        return materialIds;
    }

    /**
     * The field is final and has no setter, so the set can only be filled and cleared in place
     * through this getter.
     */
    public Set<Long> getBalanceMaterialIds() {
        return balanceMaterialIds;
    }

    public boolean isOnlyShowSumRow() {
        return onlyShowSumRow;
    }

    public void setOnlyShowSumRow(boolean onlyShowSumRow) {
        this.onlyShowSumRow = onlyShowSumRow;
    }

    public boolean isMaterialClassSum() {
        return materialClassSum;
    }

    public void setMaterialClassSum(boolean materialClassSum) {
        this.materialClassSum = materialClassSum;
    }

    /**
     * Day counts as strings, so readers must parse them. The array is stored as given, so changing
     * it afterwards changes the param.
     */
    public String[] getIntervalDays() {
        return intervalDays;
    }

    public void setIntervalDays(String[] intervalDays) {
        this.intervalDays = intervalDays;
    }

    /**
     * A StringBuffer is mutable, so appending through this getter changes the captions every later
     * reader sees.
     */
    public StringBuffer getSbInvageGroup() {
        return sbInvageGroup;
    }

    public void setSbInvageGroup(StringBuffer sbInvageGroup) {
        this.sbInvageGroup = sbInvageGroup;
    }

    public int getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(int startPeriod) {
        this.startPeriod = startPeriod;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getIntervalStartDate() {
        return intervalStartDate;
    }

    public void setIntervalStartDate(Date intervalStartDate) {
        this.intervalStartDate = intervalStartDate;
    }

    public Map<Long, String> getCalorgdiffcolMap() {
        return calorgdiffcolMap;
    }

    public void setCalorgdiffcolMap(Map<Long, String> calorgdiffcolMap) {
        this.calorgdiffcolMap = calorgdiffcolMap;
    }

    public Map<Long, Boolean> getContainDiffermap() {
        return containDiffermap;
    }

    public void setContainDiffermap(Map<Long, Boolean> containDiffermap) {
        this.containDiffermap = containDiffermap;
    }

    public Set<Long> getContainDifferTrueCalOrgIdSet() {
        return containDifferTrueCalOrgIdSet;
    }

    public void setContainDifferTrueCalOrgIdSet(Set<Long> containDifferTrueCalOrgIdSet) {
        this.containDifferTrueCalOrgIdSet = containDifferTrueCalOrgIdSet;
    }

    public Set<Long> getContainDifferFalseCalOrgIdSet() {
        return containDifferFalseCalOrgIdSet;
    }

    public void setContainDifferFalseCalOrgIdSet(Set<Long> containDifferFalseCalOrgIdSet) {
        this.containDifferFalseCalOrgIdSet = containDifferFalseCalOrgIdSet;
    }

    public void setMultifactoryaccountmap(Map<Long, Boolean> multifactoryaccountmap) {
        this.multifactoryaccountmap = multifactoryaccountmap;
    }

    public Set<Long> getMultifactoryTrueCalOrgIdSet() {
        return multifactoryTrueCalOrgIdSet;
    }

    public void setMultifactoryTrueCalOrgIdSet(Set<Long> multifactoryTrueCalOrgIdSet) {
        this.multifactoryTrueCalOrgIdSet = multifactoryTrueCalOrgIdSet;
    }

    public Set<Long> getMultifactoryFalseCalOrgIdSet() {
        return multifactoryFalseCalOrgIdSet;
    }

    public void setMultifactoryFalseCalOrgIdSet(Set<Long> multifactoryFalseCalOrgIdSet) {
        this.multifactoryFalseCalOrgIdSet = multifactoryFalseCalOrgIdSet;
    }

    public String getNostatistical() {
        return nostatistical;
    }

    public void setNostatistical(String nostatistical) {
        this.nostatistical = nostatistical;
    }

    public void setBalanceCostTypeIds(Set<Long> balanceCostTypeIds) {
        this.balanceCostTypeIds = balanceCostTypeIds;
    }

    public Set<Long> getHasMultifactoryOrg() {
        return hasMultifactoryOrg;
    }

    public void setHasMultifactoryOrg(Set<Long> hasMultifactoryOrg) {
        this.hasMultifactoryOrg = hasMultifactoryOrg;
    }

    public Map<String, Long> getOrgCostTypeMap() {
        return orgCostTypeMap;
    }

    public void setOrgCostTypeMap(Map<String, Long> orgCostTypeMap) {
        this.orgCostTypeMap = orgCostTypeMap;
    }

    public Map<String, String> getMaterialDimensionMap() {
        return materialDimensionMap;
    }

    public void setMaterialDimensionMap(Map<String, String> materialDimensionMap) {
        this.materialDimensionMap = materialDimensionMap;
    }

    public Set<String> getShowKeyColsSet() {
        return showKeyColsSet;
    }

    public void setShowKeyColsSet(Set<String> showKeyColsSet) {
        this.showKeyColsSet = showKeyColsSet;
    }

    public void setGroupUnionStrSet(Set<String> groupUnionStrSet) {
        this.groupUnionStrSet = groupUnionStrSet;
    }

    public Set<String> getGroupUnUnionStrSet() {
        return groupUnUnionStrSet;
    }

    public void setGroupUnUnionStrSet(Set<String> groupUnUnionStrSet) {
        this.groupUnUnionStrSet = groupUnUnionStrSet;
    }

    public String getFilterFields() {
        return filterFields;
    }

    public void setFilterFields(String filterFields) {
        this.filterFields = filterFields;
    }

    public Map<String, IDataEntityProperty> getDataEntityPropertyMap() {
        return dataEntityPropertyMap;
    }

    public void setDataEntityPropertyMap(Map<String, IDataEntityProperty> dataEntityPropertyMap) {
        this.dataEntityPropertyMap = dataEntityPropertyMap;
    }

    public Set<Long> getEmptyRangeIdsSet() {
        return emptyRangeIdsSet;
    }

    public void setEmptyRangeIdsSet(Set<Long> emptyRangeIdsSet) {
        this.emptyRangeIdsSet = emptyRangeIdsSet;
    }

    public Map<Long, String> getDividebasisMap() {
        return dividebasisMap;
    }

    public void setDividebasisMap(Map<Long, String> dividebasisMap) {
        this.dividebasisMap = dividebasisMap;
    }

    public Map<Long, String> getCaldimensionMap() {
        return caldimensionMap;
    }

    public void setCaldimensionMap(Map<Long, String> caldimensionMap) {
        this.caldimensionMap = caldimensionMap;
    }

    public QFilter getCommonFilter() {
        return commonFilter;
    }

    public void setCommonFilter(QFilter commonFilter) {
        this.commonFilter = commonFilter;
    }

    public List<QFilter> getBalanceHeadFilters() {
        return balanceHeadFilters;
    }

    public void setBalanceHeadFilters(List<QFilter> balanceHeadFilters) {
        this.balanceHeadFilters = balanceHeadFilters;
    }
}
