// Stand-in for the host platform's report query: the value of one filter panel field.
package kd.bos.entity.report;

import kd.bos.algo.Values;

public class FilterItemInfo {

    private final String propName;
    private Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    /**
     * The value: base data as a DynamicObject, multi base data as a DynamicObjectCollection of the
     * base data objects, other fields as they are.
     */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean getBoolean() {
        return Boolean.TRUE.equals(Values.toBoolean(value));
    }
}
