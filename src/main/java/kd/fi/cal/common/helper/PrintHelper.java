package kd.fi.cal.common.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.TextField;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Print helpers of the costing reports: the default template of a report and the values a print
 * row takes.
 * <p>
 * Reads {@code bos_printtpl}: the print templates, {@code id}, {@code formid} (the form number the
 * template prints) and {@code isdefault} (the form's default template).
 */
public class PrintHelper {

    private static final String TEMPLATE = "bos_printtpl";

    private PrintHelper() {
    }

    /** The id of the form's default print template, or null when the form has none. */
    public static Object getDefaultTemplateId(String formId) {
        if (formId == null) {
            return null;
        }
        for (DynamicObject tpl : BusinessDataServiceHelper.load(TEMPLATE, "id,formid,isdefault",
            new QFilter("formid", "=", formId).toArray())) {
            // When several templates are flagged default, the first one loaded wins.
            if (tpl.getBoolean("isdefault")) {
                return tpl.getPkValue();
            }
        }
        return null;
    }

    /**
     * Puts the filter's values of the fields into the print row as text: base data by name (or
     * number), multi base data as names joined by commas, dates as yyyy-MM-dd, an empty value as
     * an empty text.
     */
    public static void setFilterValueToPrint(FilterInfo filter, DataRowSet row, String[] fields) {
        if (filter == null || row == null || fields == null) {
            return;
        }
        for (String field : fields) {
            // Every requested field is added, as empty text when the filter has no value for it.
            row.add(field, new TextField(displayText(filter.getValue(field))));
        }
    }

    /** The fields of the current list that the print template asks for, in the list's order. */
    public static String[] getExistFromPrintAndCurrent(List<String> printFields, String[] currentFields) {
        List<String> exist = new ArrayList<>();
        if (printFields != null && currentFields != null) {
            for (String field : currentFields) {
                if (printFields.contains(field)) {
                    exist.add(field);
                }
            }
        }
        return exist.toArray(new String[0]);
    }

    /** The keys that the row holds a property of, in the keys' order; a new list the caller may extend. */
    public static List<String> existProperty(DynamicObject row, String[] keys) {
        List<String> exist = new ArrayList<>();
        if (row != null && keys != null) {
            for (String key : keys) {
                if (row.containsProperty(key)) {
                    exist.add(key);
                }
            }
        }
        return exist;
    }

    private static String displayText(Object value) {
        if (value == null) {
            return "";
        } else if (value instanceof DynamicObject) {
            return baseDataText((DynamicObject) value);
        } else if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object item : (Collection<?>) value) {
                // Items are rendered the same way, so a list of multi base data rows prints their
                // names.
                String text = displayText(item);
                // Empty items are skipped so no doubled or leading commas appear.
                if (!text.isEmpty()) {
                    sb.append(sb.length() > 0 ? "," : "").append(text);
                }
            }
            return sb.toString();
        } else if (value instanceof Date) {
            // A new SimpleDateFormat for each value; the class is not thread-safe and must not be
            // shared as a static.
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value.toString();
    }

    private static String baseDataText(DynamicObject obj) {
        // A multi base data row carries its base data under fbasedataid; any other object is used
        // as it is.
        DynamicObject data = obj.containsProperty("fbasedataid") && obj.getDynamicObject("fbasedataid") != null ? obj.getDynamicObject("fbasedataid") : obj;
        String name = data.getString("name");
        // Falls back from name to number to key, so a record without a name still prints
        // something.
        if (name != null && !name.isEmpty()) {
            return name;
        }
        String number = data.getString("number");
        if (number != null && !number.isEmpty()) {
            return number;
        }
        return data.getPkValue() == null ? "" : data.getPkValue().toString();
    }
}
