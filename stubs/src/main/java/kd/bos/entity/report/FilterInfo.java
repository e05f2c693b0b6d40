// Stand-in for the host platform's report query: the filter panel's values at query time.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * One {@link FilterItemInfo} per filter field. Base data values are DynamicObjects, multi base
 * data values DynamicObjectCollections of the base data objects.
 */
public class FilterInfo implements Cloneable {

    private List<FilterItemInfo> filterItems = new ArrayList<>();
    private List<QFilter> headFilters = new ArrayList<>();
    private QFilter commonFilter;

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    /** The item of a field, or null. */
    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(propName)) {
                return item;
            }
        }
        return null;
    }

    /** Adds an item, or sets the value of the item already there. */
    public void addFilterItem(String propName, Object value) {
        FilterItemInfo item = getFilterItem(propName);
        if (item == null) {
            filterItems.add(new FilterItemInfo(propName, value));
        } else {
            item.setValue(value);
        }
    }

    /** The filters the user set on the list's column heads. */
    public List<QFilter> getHeadFilters() {
        return headFilters;
    }

    /** The common filter grid's condition as a filter, or null when it has none. */
    public QFilter getCommonFilter() {
        return commonFilter;
    }

    public void setCommonFilter(QFilter commonFilter) {
        this.commonFilter = commonFilter;
    }

    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public String getString(String propName) {
        return Values.toStr(getValue(propName));
    }

    public boolean getBoolean(String propName) {
        return Boolean.TRUE.equals(Values.toBoolean(getValue(propName)));
    }

    public DynamicObject getDynamicObject(String propName) {
        Object v = getValue(propName);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        Object v = getValue(propName);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    /** A copy with its own items; the values are shared. */
    @Override
    public FilterInfo clone() {
        FilterInfo copy = new FilterInfo();
        for (FilterItemInfo item : filterItems) {
            copy.filterItems.add(new FilterItemInfo(item.getPropName(), item.getValue()));
        }
        copy.headFilters = new ArrayList<>(headFilters);
        copy.commonFilter = commonFilter == null ? null : commonFilter.copy();
        return copy;
    }
}
