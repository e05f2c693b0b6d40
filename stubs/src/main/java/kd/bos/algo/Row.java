// Stand-in for the host platform's algo engine: one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    public Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public Object[] values() {
        return values;
    }

    public Object get(int i) {
        return values[i];
    }

    public Object get(String name) {
        return values[rowMeta.getFieldIndex(name)];
    }

    public String getString(int i) {
        return Values.toStr(get(i));
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public Long getLong(int i) {
        return Values.toLong(get(i));
    }

    public Long getLong(String name) {
        return Values.toLong(get(name));
    }

    public Integer getInteger(int i) {
        return Values.toInteger(get(i));
    }

    public Integer getInteger(String name) {
        return Values.toInteger(get(name));
    }

    public BigDecimal getBigDecimal(int i) {
        return Values.toBigDecimal(get(i));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    public Boolean getBoolean(int i) {
        return Values.toBoolean(get(i));
    }

    public Boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(int i) {
        return Values.toDate(get(i));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
