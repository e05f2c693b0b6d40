// Stand-in for the host platform's algo engine: the columns of a data set.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

public class RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = fields.length - 1; i >= 0; i--) {
            index.put(fields[i].getName().toLowerCase(), i);
        }
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public String getFieldName(int i) {
        return fields[i].getName();
    }

    public DataType getDataType(int i) {
        return fields[i].getDataType();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /** The column's index; an unknown name throws. */
    public int getFieldIndex(String name) {
        int i = getFieldIndex(name, true);
        return i;
    }

    /** The column's index; an unknown name throws when {@code mustExist}, else gives -1. */
    public int getFieldIndex(String name, Boolean mustExist) {
        Integer i = name == null ? null : index.get(name.trim().toLowerCase());
        if (i == null) {
            if (Boolean.TRUE.equals(mustExist)) {
                throw new IllegalArgumentException("Field not found: " + name);
            }
            return -1;
        }
        return i;
    }
}
