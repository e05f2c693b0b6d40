// Stand-in for the host platform's data entity: an object of named values, typed by its entity.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.Values;
import kd.bos.entity.MainEntityType;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    /** A value by name; a dotted name not held as such walks through the objects it names. */
    public Object get(String name) {
        if (values.containsKey(name) || !name.contains(".")) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        Object head = values.get(name.substring(0, dot));
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(name.substring(dot + 1));
        }
        return "id".equals(name.substring(dot + 1)) ? head : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    private Object scalar(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public String getString(String name) {
        Object v = scalar(name);
        return v == null ? "" : Values.toStr(v);
    }

    public long getLong(String name) {
        Long v = Values.toLong(scalar(name));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        Integer v = Values.toInteger(scalar(name));
        return v == null ? 0 : v;
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = Values.toBigDecimal(scalar(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(Values.toBoolean(scalar(name)));
    }

    public Date getDate(String name) {
        return Values.toDate(scalar(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** An entry's rows; a missing entry is created empty. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection coll = new DynamicObjectCollection();
        values.put(name, coll);
        return coll;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
