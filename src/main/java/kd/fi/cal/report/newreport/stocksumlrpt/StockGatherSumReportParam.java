package kd.fi.cal.report.newreport.stocksumlrpt;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.report.newreport.base.CalBaseRptParam;

/**
 * The stock summary report's parameter: the panel's filter values as verifyQuery reads them, and
 * the flags the data handle works out from the display and summary columns. The form puts it into
 * the query's custom params under this class's name; the handle and its transforms read it there.
 */
public class StockGatherSumReportParam extends CalBaseRptParam implements Serializable {

    /**
     * Java serialization checks this value; changing it makes params serialized under the old
     * value unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The cost accounts whose balances the report reads.
     */
    private Set<Long> costaccountIdSet;
    private Set<Long> calorgIdSet;
    private Set<Long> mulnosumbiztypeIdSet;
    private Set<Long> costsubelementSet;
    private Set<String> mulbizbillstrSet;
    private Map<Long, DynamicObject> costAccountStartPeriodMap;
    private DynamicObject startPeriod;
    private DynamicObject endPeriod;
    private DynamicObject materialTo;
    /**
     * Null means the default grouping standard when the group column is filled.
     */
    private DynamicObject materialgroupstandard;
    private Date filter_startDate;
    private Date filter_endDate;
    /** The begin date of the last period: cost records before it adjust the opening balances. */
    private Date filter_endStartDate;
    /** The first period of the query as year * 100 + period, e.g. 202401. */
    private Integer startPeriodNumber;
    /** The last period of the query as year * 100 + period. */
    private Integer endPeriodNumber;
    /** The periods of the query as year * 100 + period, in order, without adjustment periods. */
    private List<Integer> periodNumberList;
    /** How many material group levels get columns; 0 for all levels found. */
    private int hierarchylevel;
    private Long currencyId;
    /** The currency of the total rows: the book currency with the highest amount precision. */
    private Long defaultCurrency;
    private String ownertype;
    /**
     * Which rows the closing quantity lets through: A = 0, B not 0, C above 0, D below 0; empty for all.
     */
    private String qtyShowCondition;
    /** The same choice on the closing amount. */
    private String amountShowCondition;
    private String mulaccounttype;
    /** The display columns as chosen on the panel, comma separated. */
    private String colsStr;
    /**
     * The ranges whose receipts and issues are not summed: A and B transfer types, else bill forms.
     */
    private String mulnojoinsumrange;
    private DynamicObjectCollection ownerFrom;
    private DynamicObjectCollection mulcalrange;
    private DynamicObjectCollection storageOrg;
    private DynamicObjectCollection warehouse;
    private DynamicObjectCollection location;
    private DynamicObjectCollection materialFrom;
    /**
     * When these yield a group filter, only materials in the chosen groups or their subgroups keep
     * their rows; otherwise every material stays.
     */
    private DynamicObjectCollection mulmaterialgroup;
    private DynamicObjectCollection mulwarehsgroup;
    /**
     * The tracking numbers to filter on; the panel of this report sets none, so it stays null.
     */
    private DynamicObjectCollection multracknumber;
    /** The report entity's property of each display column, which tells base data from text. */
    private Map<String, IDataEntityProperty> dataEntityPropertyMap;
    private List<Object> auxptyIds;
    private List<QFilter> balanceHeadFilters;
    /** The filter of the panel's filter grid, applied to each source block. */
    private QFilter commonFilter;
    private boolean newGoupModel;
    /**
     * True adds the period merge to the result transforms ahead of the zero-row check, so the
     * check sees the merged rows.
     */
    private boolean groupByPeriod;
    private boolean noShowZeroInOut;
    private boolean showAllZero;
    private boolean onlyShowSumRow;
    private boolean topSumRow;
    private boolean onlyqueryemptygroup;
    /**
     * True when neither a grouping standard nor material groups are chosen and group is no display column.
     */
    private boolean notShowMaterialGroup;
    /** True when the material group is a display column. */
    private boolean hasMaterialGroup;
    private boolean sumKeyhasMaterialGroup;
    /**
     * True when total rows sum the sub-element rows, so a quantity must count once per balance.
     */
    private boolean costsubelementHasTotal;
    /** True when balances come from the new balance table cal_bal. */
    private boolean newBalanceFlag;
    private boolean showtotalflag;
    private boolean mulbeginconoutnoindata;
    private boolean noShowZero;
    /** True when the report shows one row per cost sub-element. */
    private boolean showdetail;

    /**
     * Returns the set itself, not a copy: a change made through it reaches every later step that
     * reads the param.
     */
    public Set<Long> getCostaccountIdSet() {
        return costaccountIdSet;
    }

    /**
     * Stores the given set as it is. The setters below do the same, so a caller that keeps and
     * changes its collection changes the param.
     */
    public void setCostaccountIdSet(Set<Long> costaccountIdSet) {
        this.costaccountIdSet = costaccountIdSet;
    }

    public Set<Long> getCalorgIdSet() {
        return calorgIdSet;
    }

    public void setCalorgIdSet(Set<Long> calorgIdSet) {
        this.calorgIdSet = calorgIdSet;
    }

    public Set<Long> getMulnosumbiztypeIdSet() {
        return mulnosumbiztypeIdSet;
    }

    public void setMulnosumbiztypeIdSet(Set<Long> mulnosumbiztypeIdSet) {
        this.mulnosumbiztypeIdSet = mulnosumbiztypeIdSet;
    }

    public Set<Long> getCostsubelementSet() {
        return costsubelementSet;
    }

    public void setCostsubelementSet(Set<Long> costsubelementSet) {
        this.costsubelementSet = costsubelementSet;
    }

    public void setMulbizbillstrSet(Set<String> mulbizbillstrSet) {
        this.mulbizbillstrSet = mulbizbillstrSet;
    }

    public void setCostAccountStartPeriodMap(Map<Long, DynamicObject> costAccountStartPeriodMap) {
        this.costAccountStartPeriodMap = costAccountStartPeriodMap;
    }

    public void setStartPeriod(DynamicObject startPeriod) {
        this.startPeriod = startPeriod;
    }

    public void setEndPeriod(DynamicObject endPeriod) {
        this.endPeriod = endPeriod;
    }

    public DynamicObject getMaterialTo() {
        return materialTo;
    }

    public void setMaterialTo(DynamicObject materialTo) {
        this.materialTo = materialTo;
    }

    public DynamicObject getMaterialgroupstandard() {
        return materialgroupstandard;
    }

    public void setMaterialgroupstandard(DynamicObject materialgroupstandard) {
        this.materialgroupstandard = materialgroupstandard;
    }

    public Date getFilter_startDate() {
        return filter_startDate;
    }

    public void setFilter_startDate(Date filter_startDate) {
        this.filter_startDate = filter_startDate;
    }

    public Date getFilter_endDate() {
        return filter_endDate;
    }

    public void setFilter_endDate(Date filter_endDate) {
        this.filter_endDate = filter_endDate;
    }

    public Date getFilter_endStartDate() {
        return filter_endStartDate;
    }

    public void setFilter_endStartDate(Date filter_endStartDate) {
        this.filter_endStartDate = filter_endStartDate;
    }

    public Integer getStartPeriodNumber() {
        return startPeriodNumber;
    }

    /**
     * Must be set before period grouping: GroupByPeriodDataxTransform unboxes it into an int, so
     * null throws NullPointerException there. It splits 202403 into year 2024 (202403 / 100) and
     * month 3 (202403 % 100).
     */
    public void setStartPeriodNumber(Integer startPeriodNumber) {
        this.startPeriodNumber = startPeriodNumber;
    }

    public Integer getEndPeriodNumber() {
        return endPeriodNumber;
    }

    /**
     * The balance filter keeps rows whose period is at most this value; it also ends the range
     * text, as in "202401-202403".
     */
    public void setEndPeriodNumber(Integer endPeriodNumber) {
        this.endPeriodNumber = endPeriodNumber;
    }

    public List<Integer> getPeriodNumberList() {
        return periodNumberList;
    }

    /**
     * The balance carries copy each balance into the periods of this list.
     */
    public void setPeriodNumberList(List<Integer> periodNumberList) {
        this.periodNumberList = periodNumberList;
    }

    public int getHierarchylevel() {
        return hierarchylevel;
    }

    /**
     * An unset int is 0, which means every level found.
     */
    public void setHierarchylevel(int hierarchylevel) {
        this.hierarchylevel = hierarchylevel;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getDefaultCurrency() {
        return defaultCurrency;
    }

    public void setDefaultCurrency(Long defaultCurrency) {
        this.defaultCurrency = defaultCurrency;
    }

    public String getOwnertype() {
        return ownertype;
    }

    public void setOwnertype(String ownertype) {
        this.ownertype = ownertype;
    }

    public String getQtyShowCondition() {
        return qtyShowCondition;
    }

    public void setQtyShowCondition(String qtyShowCondition) {
        this.qtyShowCondition = qtyShowCondition;
    }

    public String getAmountShowCondition() {
        return amountShowCondition;
    }

    public void setAmountShowCondition(String amountShowCondition) {
        this.amountShowCondition = amountShowCondition;
    }

    public String getMulaccounttype() {
        return mulaccounttype;
    }

    public void setMulaccounttype(String mulaccounttype) {
        this.mulaccounttype = mulaccounttype;
    }

    public String getColsStr() {
        return colsStr;
    }

    public void setColsStr(String colsStr) {
        this.colsStr = colsStr;
    }

    public String getMulnojoinsumrange() {
        return mulnojoinsumrange;
    }

    public void setMulnojoinsumrange(String mulnojoinsumrange) {
        this.mulnojoinsumrange = mulnojoinsumrange;
    }

    public DynamicObjectCollection getOwnerFrom() {
        return ownerFrom;
    }

    public void setOwnerFrom(DynamicObjectCollection ownerFrom) {
        this.ownerFrom = ownerFrom;
    }

    public DynamicObjectCollection getMulcalrange() {
        return mulcalrange;
    }

    public void setMulcalrange(DynamicObjectCollection mulcalrange) {
        this.mulcalrange = mulcalrange;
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

    public DynamicObjectCollection getMulmaterialgroup() {
        return mulmaterialgroup;
    }

    public void setMulmaterialgroup(DynamicObjectCollection mulmaterialgroup) {
        this.mulmaterialgroup = mulmaterialgroup;
    }

    public DynamicObjectCollection getMulwarehsgroup() {
        return mulwarehsgroup;
    }

    public void setMulwarehsgroup(DynamicObjectCollection mulwarehsgroup) {
        this.mulwarehsgroup = mulwarehsgroup;
    }

    public DynamicObjectCollection getMultracknumber() {
        return multracknumber;
    }

    public Map<String, IDataEntityProperty> getDataEntityPropertyMap() {
        return dataEntityPropertyMap;
    }

    public void setDataEntityPropertyMap(Map<String, IDataEntityProperty> dataEntityPropertyMap) {
        this.dataEntityPropertyMap = dataEntityPropertyMap;
    }

    public List<Object> getAuxptyIds() {
        return auxptyIds;
    }

    public void setAuxptyIds(List<Object> auxptyIds) {
        this.auxptyIds = auxptyIds;
    }

    public List<QFilter> getBalanceHeadFilters() {
        return balanceHeadFilters;
    }

    public void setBalanceHeadFilters(List<QFilter> balanceHeadFilters) {
        this.balanceHeadFilters = balanceHeadFilters;
    }

    public QFilter getCommonFilter() {
        return commonFilter;
    }

    public void setCommonFilter(QFilter commonFilter) {
        this.commonFilter = commonFilter;
    }

    public void setNewGoupModel(boolean newGoupModel) {
        this.newGoupModel = newGoupModel;
    }

    public boolean isGroupByPeriod() {
        return groupByPeriod;
    }

    public void setGroupByPeriod(boolean groupByPeriod) {
        this.groupByPeriod = groupByPeriod;
    }

    public boolean isNoShowZeroInOut() {
        return noShowZeroInOut;
    }

    public void setNoShowZeroInOut(boolean noShowZeroInOut) {
        this.noShowZeroInOut = noShowZeroInOut;
    }

    public boolean isShowAllZero() {
        return showAllZero;
    }

    public void setShowAllZero(boolean showAllZero) {
        this.showAllZero = showAllZero;
    }

    public boolean isOnlyShowSumRow() {
        return onlyShowSumRow;
    }

    public void setOnlyShowSumRow(boolean onlyShowSumRow) {
        this.onlyShowSumRow = onlyShowSumRow;
    }

    public boolean isTopSumRow() {
        return topSumRow;
    }

    public void setTopSumRow(boolean topSumRow) {
        this.topSumRow = topSumRow;
    }

    public boolean isOnlyqueryemptygroup() {
        return onlyqueryemptygroup;
    }

    public void setOnlyqueryemptygroup(boolean onlyqueryemptygroup) {
        this.onlyqueryemptygroup = onlyqueryemptygroup;
    }

    /**
     * When true, AddMaterialGroupDataxTransform returns its rows unchanged and reads no group
     * detail.
     */
    public boolean isNotShowMaterialGroup() {
        return notShowMaterialGroup;
    }

    public void setNotShowMaterialGroup(boolean notShowMaterialGroup) {
        this.notShowMaterialGroup = notShowMaterialGroup;
    }

    public boolean isHasMaterialGroup() {
        return hasMaterialGroup;
    }

    public void setHasMaterialGroup(boolean hasMaterialGroup) {
        this.hasMaterialGroup = hasMaterialGroup;
    }

    public boolean isSumKeyhasMaterialGroup() {
        return sumKeyhasMaterialGroup;
    }

    public void setSumKeyhasMaterialGroup(boolean sumKeyhasMaterialGroup) {
        this.sumKeyhasMaterialGroup = sumKeyhasMaterialGroup;
    }

    /**
     * Takes effect only together with showdetail: both balance transforms test the two flags
     * jointly before keeping the quantity on one sub-element row.
     */
    public boolean isCostsubelementHasTotal() {
        return costsubelementHasTotal;
    }

    public void setCostsubelementHasTotal(boolean costsubelementHasTotal) {
        this.costsubelementHasTotal = costsubelementHasTotal;
    }

    public boolean isNewBalanceFlag() {
        return newBalanceFlag;
    }

    public void setNewBalanceFlag(boolean newBalanceFlag) {
        this.newBalanceFlag = newBalanceFlag;
    }

    public boolean isShowtotalflag() {
        return showtotalflag;
    }

    public void setShowtotalflag(boolean showtotalflag) {
        this.showtotalflag = showtotalflag;
    }

    public boolean isMulbeginconoutnoindata() {
        return mulbeginconoutnoindata;
    }

    public void setMulbeginconoutnoindata(boolean mulbeginconoutnoindata) {
        this.mulbeginconoutnoindata = mulbeginconoutnoindata;
    }

    public boolean isNoShowZero() {
        return noShowZero;
    }

    public void setNoShowZero(boolean noShowZero) {
        this.noShowZero = noShowZero;
    }

    /**
     * In detail mode the cal_bal rows are also grouped by cost element and sub-element, so each
     * sub-element keeps a row of its own.
     */
    public boolean isShowdetail() {
        return showdetail;
    }

    public void setShowdetail(boolean showdetail) {
        this.showdetail = showdetail;
    }
}
