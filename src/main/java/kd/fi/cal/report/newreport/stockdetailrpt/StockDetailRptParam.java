/*
 * Carries the stock detail report's query settings between the code that fills them and the code
 * that reads them. Each setter stores the given reference and each getter returns that same
 * reference, with no checks, copies or derived values. It extends CalBaseRptParam and is
 * Serializable with a fixed serialVersionUID. Fields that are never set keep Java defaults: null
 * for objects and the boxed Long, 0 for int and long, and false for boolean, so readers must
 * handle those.
 */
package kd.fi.cal.report.newreport.stockdetailrpt;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.report.newreport.base.CalBaseRptParam;

public class StockDetailRptParam extends CalBaseRptParam implements Serializable {
    /**
     * Fixed stream version: changing it makes instances serialized under the old value fail to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 5691366775880314724L;

    /**
     * Fields from here down to costAccountAndCurrency are package-private, so classes in this
     * package can read or assign them directly without the accessors. The fields after them are
     * private.
     */
    DynamicObjectCollection costAccountObject;
    DynamicObject startPeriodObject;
    DynamicObject endPeriodObject;
    /**
     * Period numbers are kept as plain ints beside the period objects above, and nothing here
     * keeps the two in step. A value that is never set reads as 0.
     */
    int startPeriodValue;
    int endPeriodValue;
    /**
     * Dates are kept apart from the period fields and stay null until set.
     */
    Date beginDate;
    Date endDate;
    String ownerType;
    // 货主
    DynamicObjectCollection ownerFrom = null;
    // 核算范围
    DynamicObjectCollection calRange;
    // 库存组织
    DynamicObjectCollection storageOrgs;
    // 仓库组
    Set<Long> warehouseGroupIds;
    // 仓库
    DynamicObjectCollection warehouses;
    // 库位
    DynamicObjectCollection locations;
    // 物料批号
    String[] lotIds;
    // 项目
    DynamicObjectCollection projects;

    //   追踪号
    DynamicObjectCollection tracknumbers;
    // 库存类型
    DynamicObjectCollection invTypes;
    // 库存状态
    DynamicObjectCollection invStatuss;

    //  显示条件
    String qtyShowCondition;
    /**
     * Pairs with qtyShowCondition. Both are plain strings that nothing in this class interprets.
     */
    String amountShowCondition;
    // 分录排序顺序
    String orderType;
    // 科目类型
    String accountTypes;
    /**
     * Set form kept beside the accountTypes string. The two are independent fields, so code that
     * sets one must also set the other if readers use both.
     */
    Set<String> accountTypeContainer;

    // 物料
    Set<Long> materialIdContainer;
    /**
     * Defaults to false when never set.
     */
    boolean onlyqueryemptygroup;

    /**
     * These display flags all default to false, so a reader sees a flag as off unless its setter
     * was called.
     */
    boolean topsumrow;
    boolean onlyshowsumrow;
    boolean noshowzeroinout;
    boolean showyeartotal;
    boolean showtotal;
    /**
     * Held by reference. Adding to the list returned by getPeriodNumber changes the stored list.
     */
    List<Integer> periodNumber;
    List<String> accountAndStartPeriod;

    // 核算币
    long currencyId;
    // 物料id与单位id映射关系
    Map<Long, Long> materialIdAndUnitId;
    /**
     * String form of material ids, kept apart from materialIdContainer and materialIdAndUnitId. No
     * code here parses it or keeps it in step with them.
     */
    String materialIds;
    /**
     * Read and written through getIsNewBalance and setIsNewBalance, not an isX getter. Under
     * JavaBeans naming that pair maps to a property called isNewBalance.
     */
    boolean isNewBalance;
    /**
     * The getter hands back this same list, so a reader that adds to it changes the stored
     * filters.
     */
    List<QFilter> valueFilter;
    /**
     * Has a setter but no getter in this class, so only same-package code can read it, directly
     * through the field.
     */
    Map<Long, Long> costAccountAndCurrency;

    private String mulnojoinsumrange;
    /**
     * Both sets are stored as given. A null set stays null; it is not replaced by an empty one.
     */
    private Set<Long> mulnosumbiztypeIdSet;
    private boolean mulbeginconoutnoindata;
    private Set<String> mulbizbillstrSet;
    private Set<Long> costaccountIdSet;
    private Set<Long> calorgIdSet;
    /**
     * Private date field, reached only through getFilter_endStartDate and setFilter_endStartDate.
     */
    private Date filter_endStartDate;
    /**
     * The id list, the single id and the info maps are three separate fields, and setting one does
     * not update the others.
     */
    private List<Object> auxptyIds;
    /**
     * Boxed Long, so getAuxptyId can return null, unlike the primitive currencyId, which reads as
     * 0.
     */
    private Long auxptyId;
    private List<Map<String, Object>> auxptyInfos;
    /**
     * Separate from noshowzeroinout. Each flag has its own setter and defaults to false.
     */
    private boolean noShowZero;
    private DynamicObject materialgroupstandard;
    private DynamicObjectCollection mulmaterialgroup;
    /**
     * The lower bound is a collection, while the upper bound is a single object.
     */
    private DynamicObjectCollection materialFrom;
    private DynamicObject materialTo;
    /**
     * Stored as given and returned by getCondition with no copy.
     */
    private FilterCondition condition;
    private boolean showDetail;

    /**
     * Null until setSubElements is called.
     */
    private DynamicObjectCollection subElements;

    public DynamicObjectCollection getTracknumbers() {
        return tracknumbers;
    }

    public void setTracknumbers(DynamicObjectCollection tracknumbers) {
        this.tracknumbers = tracknumbers;
    }

    public boolean isShowDetail() {
        return showDetail;
    }

    public void setShowDetail(boolean showDetail) {
        this.showDetail = showDetail;
    }

    public List<String> getAccountAndStartPeriod() {
        return accountAndStartPeriod;
    }

    public void setAccountAndStartPeriod(List<String> accountAndStartPeriod) {
        this.accountAndStartPeriod = accountAndStartPeriod;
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

    /**
     * Stores the caller's map itself, so later changes the caller makes to it show through here.
     */
    public void setCostAccountAndCurrency( Map<Long, Long> costAccountAndCurrency) {
        this.costAccountAndCurrency = costAccountAndCurrency;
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

    public List<QFilter> getValueFilter() {
        return valueFilter;
    }

    public void setValueFilter(List<QFilter> valueFilter) {
        this.valueFilter = valueFilter;
    }

    /**
     * Returns false when setIsNewBalance was never called.
     */
    public boolean getIsNewBalance() {
        return isNewBalance;
    }

    public void setIsNewBalance(boolean newBalance) {
        isNewBalance = newBalance;
    }

    public DynamicObjectCollection getCostAccountObject() {
        return costAccountObject;
    }

    public void setCostAccountObject(DynamicObjectCollection costAccountObject) {
        this.costAccountObject = costAccountObject;
    }

    public DynamicObject getStartPeriodObject() {
        return startPeriodObject;
    }

    public void setStartPeriodObject(DynamicObject startPeriodObject) {
        this.startPeriodObject = startPeriodObject;
    }

    public DynamicObject getEndPeriodObject() {
        return endPeriodObject;
    }

    public void setEndPeriodObject(DynamicObject endPeriodObject) {
        this.endPeriodObject = endPeriodObject;
    }

    /**
     * Returns 0 when no start period value was set.
     */
    public int getStartPeriodValue() {
        return startPeriodValue;
    }

    public void setStartPeriodValue(int startPeriodValue) {
        this.startPeriodValue = startPeriodValue;
    }

    public int getEndPeriodValue() {
        return endPeriodValue;
    }

    public void setEndPeriodValue(int endPeriodValue) {
        this.endPeriodValue = endPeriodValue;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(String ownerType) {
        this.ownerType = ownerType;
    }

    public DynamicObjectCollection getOwnerFrom() {
        return ownerFrom;
    }

    public void setOwnerFrom(DynamicObjectCollection ownerFrom) {
        this.ownerFrom = ownerFrom;
    }

    public DynamicObjectCollection getCalRange() {
        return calRange;
    }

    public void setCalRange(DynamicObjectCollection calRange) {
        this.calRange = calRange;
    }

    public DynamicObjectCollection getStorageOrgs() {
        return storageOrgs;
    }

    public void setStorageOrgs(DynamicObjectCollection storageOrgs) {
        this.storageOrgs = storageOrgs;
    }

    /**
     * Returns the stored set itself, which may be null.
     */
    public Set<Long> getWarehouseGroupIds() {
        return warehouseGroupIds;
    }

    public void setWarehouseGroupIds(Set<Long> warehouseGroupIds) {
        this.warehouseGroupIds = warehouseGroupIds;
    }

    public DynamicObjectCollection getWarehouses() {
        return warehouses;
    }

    public void setWarehouses(DynamicObjectCollection warehouses) {
        this.warehouses = warehouses;
    }

    public DynamicObjectCollection getLocations() {
        return locations;
    }

    public void setLocations(DynamicObjectCollection locations) {
        this.locations = locations;
    }

    /**
     * Returns the stored array itself, so writes into it change this parameter's lot ids.
     */
    public String[] getLotIds() {
        return lotIds;
    }

    public void setLotIds(String[] lotIds) {
        this.lotIds = lotIds;
    }

    public DynamicObjectCollection getProjects() {
        return projects;
    }

    public void setProjects(DynamicObjectCollection projects) {
        this.projects = projects;
    }

    public DynamicObjectCollection getInvTypes() {
        return invTypes;
    }

    public void setInvTypes(DynamicObjectCollection invTypes) {
        this.invTypes = invTypes;
    }

    public DynamicObjectCollection getInvStatuss() {
        return invStatuss;
    }

    public void setInvStatuss(DynamicObjectCollection invStatuss) {
        this.invStatuss = invStatuss;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getAccountTypes() {
        return accountTypes;
    }

    public void setAccountTypes(String accountTypes) {
        this.accountTypes = accountTypes;
    }

    public Set<String> getAccountTypeContainer() {
        return accountTypeContainer;
    }

    public void setAccountTypeContainer(Set<String> accountTypeContainer) {
        this.accountTypeContainer = accountTypeContainer;
    }

    public boolean isOnlyqueryemptygroup() {
        return onlyqueryemptygroup;
    }

    public void setOnlyqueryemptygroup(boolean onlyqueryemptygroup) {
        this.onlyqueryemptygroup = onlyqueryemptygroup;
    }

    /**
     * Returns 0 when no currency was set, because the field is a primitive long.
     */
    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public Map<Long, Long> getMaterialIdAndUnitId() {
        return materialIdAndUnitId;
    }

    public void setMaterialIdAndUnitId(Map<Long, Long> materialIdAndUnitId) {
        this.materialIdAndUnitId = materialIdAndUnitId;
    }

    public String getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(String materialIds) {
        this.materialIds = materialIds;
    }

    public Set<Long> getMaterialIdContainer() {
        return materialIdContainer;
    }

    public void setMaterialIdContainer(Set<Long> materialIdContainer) {
        this.materialIdContainer = materialIdContainer;
    }

    public List<Integer> getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(List<Integer> periodNumber) {
        this.periodNumber = periodNumber;
    }

    public boolean isTopsumrow() {
        return topsumrow;
    }

    public void setTopsumrow(boolean topsumrow) {
        this.topsumrow = topsumrow;
    }

    public boolean isOnlyshowsumrow() {
        return onlyshowsumrow;
    }

    public void setOnlyshowsumrow(boolean onlyshowsumrow) {
        this.onlyshowsumrow = onlyshowsumrow;
    }

    public boolean isNoshowzeroinout() {
        return noshowzeroinout;
    }

    public void setNoshowzeroinout(boolean noshowzeroinout) {
        this.noshowzeroinout = noshowzeroinout;
    }

    public FilterCondition getCondition() {
        return condition;
    }

    public void setCondition(FilterCondition condition) {
        this.condition = condition;
    }

    public boolean isShowyeartotal() {
        return showyeartotal;
    }

    public void setShowyeartotal(boolean showyeartotal) {
        this.showyeartotal = showyeartotal;
    }

    public boolean isShowtotal() {
        return showtotal;
    }

    public void setShowtotal(boolean showtotal) {
        this.showtotal = showtotal;
    }

    public String getMulnojoinsumrange() {
        return mulnojoinsumrange;
    }

    public void setMulnojoinsumrange(String mulnojoinsumrange) {
        this.mulnojoinsumrange = mulnojoinsumrange;
    }

    public Set<Long> getMulnosumbiztypeIdSet() {
        return mulnosumbiztypeIdSet;
    }

    public void setMulnosumbiztypeIdSet(Set<Long> mulnosumbiztypeIdSet) {
        this.mulnosumbiztypeIdSet = mulnosumbiztypeIdSet;
    }

    public boolean isMulbeginconoutnoindata() {
        return mulbeginconoutnoindata;
    }

    public void setMulbeginconoutnoindata(boolean mulbeginconoutnoindata) {
        this.mulbeginconoutnoindata = mulbeginconoutnoindata;
    }

    public Set<String> getMulbizbillstrSet() {
        return mulbizbillstrSet;
    }

    public void setMulbizbillstrSet(Set<String> mulbizbillstrSet) {
        this.mulbizbillstrSet = mulbizbillstrSet;
    }

    public Set<Long> getCostaccountIdSet() {
        return costaccountIdSet;
    }

    public void setCostaccountIdSet(Set<Long> costaccountIdSet) {
        this.costaccountIdSet = costaccountIdSet;
    }

    public Set<Long> getCalorgIdSet() {
        return calorgIdSet;
    }

    public void setCalorgIdSet(Set<Long> calorgIdSet) {
        this.calorgIdSet = calorgIdSet;
    }

    public Date getFilter_endStartDate() {
        return filter_endStartDate;
    }

    public void setFilter_endStartDate(Date filter_endStartDate) {
        this.filter_endStartDate = filter_endStartDate;
    }

    public List<Object> getAuxptyIds() {
        return auxptyIds;
    }

    public void setAuxptyIds(List<Object> auxptyIds) {
        this.auxptyIds = auxptyIds;
    }

    /**
     * May return null, because the field is a boxed Long with no default.
     */
    public Long getAuxptyId() {
        return auxptyId;
    }

    public void setAuxptyId(Long auxptyId) {
        this.auxptyId = auxptyId;
    }

    public List<Map<String, Object>> getAuxptyInfos() {
        return auxptyInfos;
    }

    public void setAuxptyInfos(List<Map<String, Object>> auxptyInfos) {
        this.auxptyInfos = auxptyInfos;
    }

    public boolean isNoShowZero() {
        return noShowZero;
    }

    public void setNoShowZero(boolean noShowZero) {
        this.noShowZero = noShowZero;
    }

    public DynamicObjectCollection getSubElements() {
        return subElements;
    }

    public void setSubElements(DynamicObjectCollection subElements) {
        this.subElements = subElements;
    }
}
