package kd.fi.cal.report.newreport.base;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

/**
 * Turns one column of the result into text, keeping its name and place, e.g. the period number
 * 202401 into "202401".
 */
public class ToCharFieldDataTransform implements IDataTransform {

    private final String field;

    public ToCharFieldDataTransform(String field) {
        this.field = field;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        List<String> selects = new ArrayList<>();
        for (String name : srcData.getRowMeta().getFieldNames()) {
            // Concatenating onto a string literal turns the value into text, and the alias keeps
            // the column's name. If the field is not in the result, every column passes through
            // unchanged.
            selects.add(name.equals(field) ? "'' + " + name + " as " + name : name);
        }
        return srcData.select(selects.toArray(new String[0]));
    }
}
