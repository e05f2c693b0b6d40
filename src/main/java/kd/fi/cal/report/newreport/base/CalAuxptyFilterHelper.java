package kd.fi.cal.report.newreport.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;

/**
 * The auxiliary-property filter of the report panels: the entry {@code auxentry}, one row per
 * condition on the materials' auxiliary property ({@code assist}).
 * <p>
 * A row names a property ({@code auxproperty}, base data {@code bd_auxproperty}) and a value.
 * How the value is given depends on the property's {@code valuetype}:
 * <ul>
 * <li>"1" base data of the entity named in the property's {@code valuesource}: the numbers of
 * the objects, comma separated, in the text field {@code auxdetailbasebd}, typed or picked from
 * the entity's list (a click on the field opens it);</li>
 * <li>"2" assistant data ({@code bos_assistantdata_detail}: {@code id}, {@code number},
 * {@code group}) of the group whose id is the property's {@code valuesource}: the pick field
 * {@code auxdetailbd};</li>
 * <li>any other value type: the text itself, in {@code auxdetailbasebd}.</li>
 * </ul>
 * The field that does not fit the row's property is disabled. Rows on the same property are
 * alternatives; rows on different properties must all hold. {@link #getAuxptyIds(IDataModel)}
 * turns the rows into the ids of the property combinations ({@code bd_auxptycombo}: {@code id},
 * entry {@code entry} with {@code auxproperty} and {@code value}, the value being the object's id
 * for types 1 and 2 and the text otherwise) that meet them: the values the queries filter
 * {@code assist} on.
 * <p>
 * Filter schemes save only head fields, so the rows go into a scheme as JSON in the head field
 * {@code <entry>scheme} (here {@code auxentryscheme}) and come back from the scheme's field of
 * that name.
 */
public class CalAuxptyFilterHelper {

    private static final String ENTRY = "auxentry";
    private static final String PROPERTY = "auxproperty";
    private static final String ASSIST_VALUE = "auxdetailbd";
    private static final String TEXT_VALUE = "auxdetailbasebd";
    private static final String PROPERTY_ENTITY = "bd_auxproperty";
    private static final String COMBO_ENTITY = "bd_auxptycombo";
    private static final String SCHEME_SUFFIX = "scheme";
    private static final String TYPE_BASEDATA = "1";
    private static final String TYPE_ASSISTANT = "2";

    private CalAuxptyFilterHelper() {
    }

    /** Makes a click on the rows' text value field reach the plug-in's click handler. */
    public static void addAuxdetailbasebdRegister(AbstractReportFormPlugin plugin) {
        Control control = plugin.getControl(TEXT_VALUE);
        // A panel without the text value field gets no listener.
        if (control != null) {
            control.addClickListener(plugin::click);
        }
    }

    /** Offers the audited, enabled auxiliary properties. */
    public static void beforeAuxProperty(ListShowParameter showParameter) {
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("enable", "=", Boolean.TRUE);
        showParameter.getListFilterParameter().setFilter(filter);
    }

    /**
     * Offers the assistant data of the current row's property; nothing when the row has no
     * property or one whose values are not assistant data.
     */
    public static void beforeAuxpropertydetail(ListShowParameter showParameter, IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject property = property(model, model.getEntryCurrentRowIndex(ENTRY));
        // The condition id = -1 makes the list empty unless the property takes assistant data.
        QFilter filter = new QFilter("id", "=", -1L);
        if (property != null && TYPE_ASSISTANT.equals(property.getString("valuetype"))) {
            // For assistant data, valuesource holds the group id.
            filter = new QFilter("group", "=", property.get("valuesource"));
        }
        showParameter.getListFilterParameter().setFilter(filter);
    }

    /** A row's property changed: its value no longer fits, so it is cleared and the row re-enabled. */
    public static void handleAuxpropertyChangeEvent(Object newValue, int rowIndex, IFormView view) {
        IDataModel model = view.getModel();
        // Both value fields are cleared, because the new property may take the other one.
        model.setValue(ASSIST_VALUE, null, rowIndex);
        model.setValue(TEXT_VALUE, null, rowIndex);
        setRowEnable(model, view, rowIndex);
    }

    /**
     * A row's text value changed. For a base data property it keeps the numbers that name an
     * object of the property's entity, each once, e.g. " B01,,X, B01" gives "B01" when only B01
     * exists; otherwise it is trimmed. Empty becomes null.
     */
    public static void handleAuxdetailBdChagneEvent(Object newValue, int rowIndex, IDataModel model) {
        String text = newValue == null ? "" : newValue.toString().trim();
        DynamicObject property = property(model, rowIndex);
        if (property != null && TYPE_BASEDATA.equals(property.getString("valuetype")) && !text.isEmpty()) {
            // Unknown numbers drop out and a repeated number stays once, at its first position.
            text = String.join(",", numbersToIds(property, splitNumbers(text)).values());
        }
        Object value = text.isEmpty() ? null : text;
        // The value is written only when the cleaned text differs. The change event this raises
        // then comes back with an equal value and stops.
        if (!String.valueOf(value).equals(String.valueOf(newValue))) {
            model.setValue(TEXT_VALUE, value, rowIndex);
        }
    }

    /** Enables in each row only the value field its property takes. */
    public static void setAuxEntryEnable(IDataModel model, IFormView view) {
        for (int row = 0; row < model.getEntryRowCount(ENTRY); row++) {
            setRowEnable(model, view, row);
        }
    }

    private static void setRowEnable(IDataModel model, IFormView view, int row) {
        DynamicObject property = property(model, row);
        boolean assistant = property != null && TYPE_ASSISTANT.equals(property.getString("valuetype"));
        view.setEnable(assistant, row, ASSIST_VALUE);
        // A row without a property has both value fields disabled.
        view.setEnable(property != null && !assistant, row, TEXT_VALUE);
    }

    /**
     * A click on the text value field of a row whose property takes base data opens the list of
     * that entity; the pick comes back through {@link #closedCallBack}. Without a property the
     * user is asked for one first.
     */
    public static void click(EventObject evt, AbstractReportFormPlugin plugin, IFormView view) {
        // Only clicks on the text value field are handled; other controls reaching the same
        // handler are ignored.
        if (!(evt.getSource() instanceof Control) || !TEXT_VALUE.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        DynamicObject property = property(view.getModel(), view.getModel().getEntryCurrentRowIndex(ENTRY));
        if (property == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择辅助属性。", "CalAuxptyFilterHelper_0",
                "fi-cal-report"));
            return;
        }
        // Assistant data and plain text need no list.
        if (!TYPE_BASEDATA.equals(property.getString("valuetype"))) {
            return;
        }
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        // For base data, valuesource holds the entity's form id.
        list.setBillFormId(property.getString("valuesource"));
        list.setLookUp(true);
        list.setMultiSelect(true);
        list.setCaption(property.getString("name"));
        // The action id TEXT_VALUE is what closedCallBack checks for.
        list.setCloseCallBack(new CloseCallBack(plugin, TEXT_VALUE));
        view.showForm(list);
    }

    /** The list opened by {@link #click} closed: the picked objects' numbers go into the row. */
    public static void closedCallBack(ClosedCallBackEvent evt, IFormView view) {
        // Null return data means the list closed without a pick.
        if (!TEXT_VALUE.equals(evt.getActionId()) || evt.getReturnData() == null) {
            return;
        }
        IDataModel model = view.getModel();
        // The entry's current row when the list closes receives the numbers.
        int row = model.getEntryCurrentRowIndex(ENTRY);
        DynamicObject property = property(model, row);
        if (property == null) {
            return;
        }
        Object data = evt.getReturnData();
        // The return data may be a collection, an array or a single item, and each shape becomes a
        // collection.
        Collection<?> picked = data instanceof Collection ? (Collection<?>) data
            : data instanceof Object[] ? Arrays.asList((Object[]) data) : Arrays.asList(data);
        List<Object> ids = new ArrayList<>();
        for (Object o : picked) {
            // A pick may be a ListSelectedRow, a DynamicObject or a bare primary key.
            ids.add(o instanceof ListSelectedRow ? ((ListSelectedRow) o).getPrimaryKeyValue()
                : o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o);
        }
        List<String> numbers = new ArrayList<>();
        for (DynamicObject obj : QueryServiceHelper.query(property.getString("valuesource"), "number",
            new QFilter("id", "in", ids).toArray())) {
            numbers.add(obj.getString("number"));
        }
        // A pick replaces the row's text instead of adding to it. The numbers follow the query's
        // order, not the pick order.
        model.setValue(TEXT_VALUE, numbers.isEmpty() ? null : String.join(",", numbers), row);
    }

    /**
     * The ids of the property combinations that meet the rows; null when no row holds both a
     * property and a value (no filter), an empty list when none meets them (the query then finds
     * nothing).
     */
    public static List<Object> getAuxptyIds(IDataModel model) {
        Map<String, Set<String>> wanted = new LinkedHashMap<>();
        for (int row = 0; row < model.getEntryRowCount(ENTRY); row++) {
            DynamicObject property = property(model, row);
            Set<String> values = property == null ? null : rowValues(model, row, property);
            if (values != null) {
                // Rows on the same property merge into one set of alternative values.
                wanted.computeIfAbsent(property.getPkValue().toString(), k -> new LinkedHashSet<>()).addAll(values);
            }
        }
        if (wanted.isEmpty()) {
            return null;
        }
        Map<Object, Map<String, String>> combos = new LinkedHashMap<>();
        // Every combination is read without a filter. There is one result row per entry line, so a
        // combination appears once per property it holds.
        for (DynamicObject r : QueryServiceHelper.query(COMBO_ENTITY,
            "id, entry.auxproperty as auxproperty, entry.value as value", null)) {
            // A combination without entry lines still gets an empty map, and it meets no wanted
            // property.
            Map<String, String> values = combos.computeIfAbsent(r.get("id"), k -> new HashMap<>());
            if (r.get("auxproperty") != null) {
                // The value is compared as text against the row values, which are ids or texts.
                values.put(r.get("auxproperty").toString(), String.valueOf(r.get("value")));
            }
        }
        List<Object> ids = new ArrayList<>();
        for (Map.Entry<Object, Map<String, String>> combo : combos.entrySet()) {
            boolean meets = true;
            for (Map.Entry<String, Set<String>> w : wanted.entrySet()) {
                // Every wanted property must match. For example, with colour {red, blue} and size
                // {L}, red/L meets, red/M does not, and a combination without size fails.
                meets &= w.getValue().contains(combo.getValue().get(w.getKey()));
            }
            if (meets) {
                ids.add(combo.getKey());
            }
        }
        // An empty list differs from null here: it means no combination meets the rows, not that
        // there is no filter.
        return ids;
    }

    /**
     * The values a row accepts, as text; null when the row holds no value. Numbers that name no
     * object still make a condition, one that no combination meets.
     */
    private static Set<String> rowValues(IDataModel model, int row, DynamicObject property) {
        String type = property.getString("valuetype");
        Set<String> values = new LinkedHashSet<>();
        if (TYPE_ASSISTANT.equals(type)) {
            Object assist = model.getValue(ASSIST_VALUE, row);
            // An assistant row without a picked value sets no condition.
            if (!(assist instanceof DynamicObject)) {
                return null;
            }
            values.add(((DynamicObject) assist).getPkValue().toString());
            return values;
        }
        String text = (String) model.getValue(TEXT_VALUE, row);
        if (StringUtils.isEmpty(text) || text.trim().isEmpty()) {
            return null;
        }
        if (TYPE_BASEDATA.equals(type)) {
            // When no number is found, the set is empty but not null, so the row still sets a
            // condition that nothing meets.
            for (Object id : numbersToIds(property, splitNumbers(text)).keySet()) {
                values.add(id.toString());
            }
        } else {
            // Other types compare the trimmed text exactly with the combination's value.
            values.add(text.trim());
        }
        return values;
    }

    /**
     * The rows as maps of {@code auxproperty} (id), {@code auxdetailbd} (id or null) and
     * {@code auxdetailbasebd} (text or null), for rows that name a property; the form another
     * panel rebuilds them from ({@link #buildDetailAuxptyEntry}).
     */
    public static List<Map<String, Object>> getAuxptyInfos(IDataModel model) {
        List<Map<String, Object>> infos = new ArrayList<>();
        for (int row = 0; row < model.getEntryRowCount(ENTRY); row++) {
            DynamicObject property = property(model, row);
            if (property == null) {
                continue;
            }
            Object assist = model.getValue(ASSIST_VALUE, row);
            Map<String, Object> info = new LinkedHashMap<>();
            // Ids rather than objects are stored, so the maps can be serialised to JSON.
            info.put(PROPERTY, property.getPkValue());
            info.put(ASSIST_VALUE, assist instanceof DynamicObject ? ((DynamicObject) assist).getPkValue() : null);
            info.put(TEXT_VALUE, model.getValue(TEXT_VALUE, row));
            infos.add(info);
        }
        return infos;
    }

    /**
     * Fills the stock detail panel's rows from the parameter it was opened with: the rows of the
     * panel it came from, else the values of the one combination it was opened for; with
     * neither, the rows stay as they are.
     */
    public static void buildDetailAuxptyEntry(StockDetailRptParam param, IDataModel model, IFormView view) {
        List<Map<String, Object>> infos = param.getAuxptyInfos();
        // The source panel's rows take precedence over the combination id.
        if (infos == null && param.getAuxptyId() != null) {
            infos = comboInfos(param.getAuxptyId());
        }
        if (infos != null) {
            fillEntry(model, infos);
        }
        setAuxEntryEnable(model, view);
    }

    /** The rows that give exactly the values of one combination. */
    private static List<Map<String, Object>> comboInfos(Long comboId) {
        List<Map<String, Object>> infos = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query(COMBO_ENTITY,
            "entry.auxproperty as auxproperty, entry.value as value", new QFilter("id", "=", comboId).toArray())) {
            // Entry lines without a property, or with one that no longer exists, are skipped.
            DynamicObject property = r.get("auxproperty") == null ? null
                : QueryServiceHelper.queryOne(PROPERTY_ENTITY, "id,valuetype,valuesource",
                    new QFilter("id", "=", r.get("auxproperty")).toArray());
            if (property == null) {
                continue;
            }
            Map<String, Object> info = new LinkedHashMap<>();
            info.put(PROPERTY, property.get("id"));
            String type = property.getString("valuetype");
            Object value = r.get("value");
            if (TYPE_ASSISTANT.equals(type)) {
                // For assistant data, the stored value is the assistant data's id, which goes into
                // the pick field.
                info.put(ASSIST_VALUE, value);
            } else if (TYPE_BASEDATA.equals(type)) {
                // For base data, the stored id is turned back into its number, since the text
                // field holds numbers. A missing object leaves the text null.
                DynamicObject obj = QueryServiceHelper.queryOne(property.getString("valuesource"), "number",
                    new QFilter("id", "=", value).toArray());
                info.put(TEXT_VALUE, obj == null ? null : obj.getString("number"));
            } else {
                info.put(TEXT_VALUE, value);
            }
            infos.add(info);
        }
        return infos;
    }

    /** Restores the rows saved in a filter scheme by {@link #saveEntryFilter}; none when it has none. */
    @SuppressWarnings("unchecked")
    public static void loadOtherEntryFilter(DynamicObject scheme, IDataModel model, IFormView view) {
        if (scheme == null) {
            return;
        }
        // With the entry auxentry, this reads the field auxentryscheme.
        String json = scheme.getString(ENTRY + SCHEME_SUFFIX);
        List<Map<String, Object>> infos = new ArrayList<>();
        if (StringUtils.isNotEmpty(json)) {
            for (Object info : SerializationUtils.fromJsonString(json, List.class)) {
                infos.add((Map<String, Object>) info);
            }
        }
        // A scheme without saved rows still clears the current rows.
        fillEntry(model, infos);
        setAuxEntryEnable(model, view);
    }

    /** Puts the entry's rows into the head field that a saved filter scheme keeps. */
    public static void saveEntryFilter(IFormView view, String entryKey) {
        IDataModel model = view.getModel();
        // beginInit keeps the write to the scheme field from raising a change event.
        model.beginInit();
        // The rows are always read from auxentry; entryKey only names the target field.
        model.setValue(entryKey + SCHEME_SUFFIX, SerializationUtils.toJsonString(getAuxptyInfos(model)));
        model.endInit();
    }

    /** Replaces the rows, without raising change events (which would clear the values). */
    private static void fillEntry(IDataModel model, List<Map<String, Object>> infos) {
        model.beginInit();
        // The old rows go first, or the restored rows would be added to them.
        model.deleteEntryData(ENTRY);
        for (Map<String, Object> info : infos) {
            int row = model.createNewEntryRow(ENTRY);
            model.setValue(PROPERTY, info.get(PROPERTY), row);
            model.setValue(ASSIST_VALUE, info.get(ASSIST_VALUE), row);
            model.setValue(TEXT_VALUE, info.get(TEXT_VALUE), row);
        }
        model.endInit();
    }

    private static DynamicObject property(IDataModel model, int row) {
        // An index out of range, such as -1 when there is no current row, gives null instead of an
        // exception.
        if (row < 0 || row >= model.getEntryRowCount(ENTRY)) {
            return null;
        }
        Object property = model.getValue(PROPERTY, row);
        return property instanceof DynamicObject ? (DynamicObject) property : null;
    }

    private static List<String> splitNumbers(String text) {
        List<String> numbers = new ArrayList<>();
        // Empty pieces from ",," or from commas at the ends are dropped.
        for (String n : text.split(",")) {
            if (!n.trim().isEmpty()) {
                numbers.add(n.trim());
            }
        }
        return numbers;
    }

    /** The objects of the property's entity with these numbers: id to number, in the numbers' order. */
    private static Map<Object, String> numbersToIds(DynamicObject property, List<String> numbers) {
        Map<String, Object> byNumber = new HashMap<>();
        if (!numbers.isEmpty()) {
            for (DynamicObject obj : QueryServiceHelper.query(property.getString("valuesource"), "id,number",
                new QFilter("number", "in", numbers).toArray())) {
                // When several objects share a number, the last one the query returns wins.
                byNumber.put(obj.getString("number"), obj.get("id"));
            }
        }
        Map<Object, String> ids = new LinkedHashMap<>();
        // The order follows the input numbers, and a repeated number keeps its first position.
        for (String n : numbers) {
            if (byNumber.containsKey(n)) {
                ids.put(byNumber.get(n), n);
            }
        }
        return ids;
    }
}
