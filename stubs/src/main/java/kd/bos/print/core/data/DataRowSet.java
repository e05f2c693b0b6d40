// Stand-in for the host platform's print data: one row of values a template prints.
package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.print.core.data.field.TextField;

public class DataRowSet {

    private final Map<String, TextField> fields = new LinkedHashMap<>();

    /** Sets a field's value; a field set again keeps its place and takes the new value. */
    public void add(String key, TextField field) {
        fields.put(key, field);
    }

    public Map<String, TextField> getFields() {
        return fields;
    }
}
