// Stand-in for the host platform's distributed algo engine: one mutable row.
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Values;

public class RowX {

    private final Object[] values;

    public RowX(int fieldCount) {
        this.values = new Object[fieldCount];
    }

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object[] values() {
        return values;
    }

    public int size() {
        return values.length;
    }

    public Object get(int i) {
        return values[i];
    }

    public void set(int i, Object value) {
        values[i] = value;
    }

    public String getString(int i) {
        return Values.toStr(values[i]);
    }

    public Long getLong(int i) {
        return Values.toLong(values[i]);
    }

    public Integer getInteger(int i) {
        return Values.toInteger(values[i]);
    }

    public BigDecimal getBigDecimal(int i) {
        return Values.toBigDecimal(values[i]);
    }

    public Boolean getBoolean(int i) {
        return Values.toBoolean(values[i]);
    }

    public Date getDate(int i) {
        return Values.toDate(values[i]);
    }

    public RowX copy() {
        return new RowX(values.clone());
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
