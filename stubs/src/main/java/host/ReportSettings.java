// Stand-in for the host platform's report design: one report's settings, read from /report/<formId>.json.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * The settings of one report form, the plain form of what the host's design screens hold. The
 * format is described in {@link ReportHost}.
 */
public final class ReportSettings {

    /** The kinds of value a field holds. */
    public enum Kind {
        BOOLEAN, DATE, TEXT, COMBO, INTEGER, LONG, DECIMAL, BASEDATA, MULBASEDATA
    }

    /** A field's type: its kind and, for base data, the entity it refers to. */
    public static final class FieldType {

        private final Kind kind;
        private final String entity;

        private FieldType(Kind kind, String entity) {
            this.kind = kind;
            this.entity = entity;
        }

        /**
         * Reads a type: boolean, date, text, combo, integer, long, decimal; any other word is a base
         * data entity, with "[]" after it a multi base data field.
         */
        public static FieldType parse(String text) {
            String t = text.trim();
            switch (t) {
                case "boolean":
                    return new FieldType(Kind.BOOLEAN, null);
                case "date":
                    return new FieldType(Kind.DATE, null);
                case "text":
                    return new FieldType(Kind.TEXT, null);
                case "combo":
                    return new FieldType(Kind.COMBO, null);
                case "integer":
                    return new FieldType(Kind.INTEGER, null);
                case "long":
                    return new FieldType(Kind.LONG, null);
                case "decimal":
                    return new FieldType(Kind.DECIMAL, null);
                default:
                    return t.endsWith("[]") ? new FieldType(Kind.MULBASEDATA, t.substring(0, t.length() - 2))
                        : new FieldType(Kind.BASEDATA, t);
            }
        }

        public Kind getKind() {
            return kind;
        }

        /** The referenced entity of a base data field, else null. */
        public String getEntity() {
            return entity;
        }

        public boolean isBasedata() {
            return kind == Kind.BASEDATA || kind == Kind.MULBASEDATA;
        }
    }

    private final String formId;
    private final JSONObject json;
    private final Map<String, FieldType> fields = new LinkedHashMap<>();
    private final Map<String, Map<String, FieldType>> entries = new LinkedHashMap<>();
    private final Map<String, String> controls = new LinkedHashMap<>();
    private final Map<String, FieldType> columns = new LinkedHashMap<>();
    private final Map<String, List<String>> printSources = new LinkedHashMap<>();

    private ReportSettings(String formId, JSONObject json) {
        this.formId = formId;
        this.json = json;
        JSONObject f = json.getJSONObject("fields");
        if (f != null) {
            for (String key : f.keySet()) {
                Object v = f.get(key);
                if (v instanceof JSONObject) {
                    Map<String, FieldType> entry = new LinkedHashMap<>();
                    JSONObject e = (JSONObject) v;
                    for (String field : e.keySet()) {
                        entry.put(field, FieldType.parse(e.getString(field)));
                    }
                    entries.put(key, entry);
                } else {
                    fields.put(key, FieldType.parse(String.valueOf(v)));
                }
            }
        }
        JSONObject c = json.getJSONObject("controls");
        if (c != null) {
            for (String key : c.keySet()) {
                controls.put(key, c.getString(key));
            }
        }
        JSONObject cols = json.getJSONObject("columns");
        if (cols != null) {
            for (String key : cols.keySet()) {
                columns.put(key, FieldType.parse(cols.getString(key)));
            }
        }
        JSONObject ps = json.getJSONObject("printSources");
        if (ps != null) {
            for (String name : ps.keySet()) {
                List<String> list = new ArrayList<>();
                JSONArray a = ps.getJSONArray(name);
                for (int i = 0; a != null && i < a.size(); i++) {
                    list.add(a.getString(i));
                }
                printSources.put(name, list);
            }
        }
    }

    /** Reads the settings of a form from the classpath, {@code /report/<formId>.json}. */
    public static ReportSettings load(String formId) {
        String resource = "/report/" + formId + ".json";
        try (InputStream in = ReportSettings.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException("No report settings on the classpath: " + resource);
            }
            return new ReportSettings(formId,
                JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
    }

    public String getFormId() {
        return formId;
    }

    /** The whole settings file, for the parts only the report engine reads. */
    public JSONObject getJson() {
        return json;
    }

    /** The form plug-in class, or null. */
    public String getFormPlugin() {
        return json.getString("formPlugin");
    }

    /** The query plug-in class, or null. */
    public String getQueryPlugin() {
        return json.getString("queryPlugin");
    }

    /** The report engine's data handle class, or null. */
    public String getDataHandle() {
        return json.getString("dataHandle");
    }

    /** The print plug-in class, or null. */
    public String getPrintPlugin() {
        return json.getString("printPlugin");
    }

    /** The filter panel's head fields and their types, in order. */
    public Map<String, FieldType> getFields() {
        return fields;
    }

    /** The filter panel's entries: entry key to its fields and their types. */
    public Map<String, Map<String, FieldType>> getEntries() {
        return entries;
    }

    /** Controls other than the fields: key to kind (filtergrid[:entity], container, toolbar, reportlist). */
    public Map<String, String> getControls() {
        return controls;
    }

    /** The report list's designed columns and their types; empty: the query's fields. */
    public Map<String, FieldType> getColumns() {
        return columns;
    }

    /** The print template's custom data sources: name to the fields it prints. */
    public Map<String, List<String>> getPrintSources() {
        return printSources;
    }

    /** The designed default of a head field ({@code "defaults": {"showkeycols": "material"}}), or null. */
    public Object getDefault(String key) {
        JSONObject defaults = json.getJSONObject("defaults");
        return defaults == null ? null : defaults.get(key);
    }

    /** The rows an entry has when the panel opens, as designed ({@code "entryRows": {"entry1": 1}}); 0 when not named. */
    public int getEntryRows(String entryKey) {
        JSONObject rows = json.getJSONObject("entryRows");
        return rows == null ? 0 : rows.getIntValue(entryKey);
    }

    /**
     * The entry an entry operation adds a row to ({@code "entryOperations": {"newentry": "entry2"}}),
     * or null when the operation is not named.
     */
    public String getOperationEntry(String operationKey) {
        JSONObject operations = json.getJSONObject("entryOperations");
        return operations == null ? null : operations.getString(operationKey);
    }

    /** The type of a head field or of an entry's field; null for an unknown key. */
    public FieldType typeOf(String key) {
        FieldType t = getFields().get(key);
        if (t == null) {
            for (Map<String, FieldType> entry : getEntries().values()) {
                if (entry.containsKey(key)) {
                    return entry.get(key);
                }
            }
        }
        return t;
    }
}
