// Stand-in for the host platform's report runtime: the start, which plays the host for one report.
package host;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.Table;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;

/**
 * Plays the host for one report: opens its filter panel, works it step by step and prints what
 * happened.
 *
 * <h2>Start</h2>
 * {@code java host.ReportHost <request.json>} prints the run to stdout. A request:
 * <pre>
 * {"form": "cal_caloutrpt_dtl_rpt", "data": "example/data.json",
 *  "customParam": {"class": "a.b.SomeParam", "values": {"x": 1}},
 *  "showParams": {"cus_costaccount": 200},
 *  "rows": [{"billno": "PI-1", "costaccount": 200, "qty": 5}],
 *  "steps": [{"set": {"mulcostaccountfilter": [100], "starttimefilter": "2024-01-01"}},
 *            {"set": {"intervaldays": 30}, "row": 1},
 *            {"f7": "mulcostaccountfilter"},
 *            {"f7": {"field": "billtypeentry", "row": 0}},
 *            {"query": true},
 *            {"click": {"field": "billno", "row": 0}},
 *            {"print": true},
 *            {"follow": true}]}
 * </pre>
 * {@code data} is the entity store's data file (see {@link EntityStore}), relative to the working
 * directory or else to the request's directory. {@code customParam} (optional) goes into every
 * query's custom parameters: with "class", an object of that class filled from "values", under
 * the class name (a QFilter in "values" is written as its expression text, base data as an object
 * of its fields, e.g. {@code {"id": 902}}); without, each key as it is. {@code showParams}
 * (optional) are the custom params the form is opened with, as a caller outside this project
 * passes them. {@code rows} (optional, only for a report with no query plug-in or handle here)
 * are the rows its list shows, from the rest of the platform: base data by id, typed by the data
 * file's refs.
 *
 * <h2>What runs</h2>
 * Opening loads the settings, builds the panel's model and view, creates the form plug-in by
 * reflection and runs registerListener, afterCreateNewData and afterBindData; fields start with
 * the settings' designed defaults. Then the steps:
 * <ul>
 * <li>{@code set}: beforeFieldPostBack, then setValue (so propertyChanged runs), per key; "row"
 * picks the entry row of entry fields, the row after the last adding a row (afterAddRow runs).
 * Prints the panel after the step.</li>
 * <li>{@code f7}: beforeF7Select on the field's listeners; prints the list filter the plug-in set
 * and the ids of the rows the list would show.</li>
 * <li>{@code query}: builds the FilterInfo from the panel (one item per head field; multi base
 * data as a collection of the base data objects, null when none is chosen), then verifyQuery
 * (false or a business exception stops the step), beforeQuery (the panel fields these two
 * changed go into the FilterInfo), setTreeReportList (a tree list is
 * printed as such), and the report list's query: the plain query plug-in
 * ({@link AbstractReportListDataPlugin#query}, then getColumns with the designed columns), or
 * for engine reports the report engine under the query plug-in (a plain AbstractReportQuery where
 * the settings name only a handle, or no plug-in but source blocks); where the settings name
 * none of these, the custom parameters the panel handed over and the request's rows. Prints the
 * shown and hidden columns and the rows.</li>
 * <li>{@code click}: the hyperlink event on a result row; prints the forms and URLs opened. An
 * empty cell shows no link: nothing runs.</li>
 * <li>{@code print}: clicks toolbar item "printview"; prints the URLs opened and the print
 * attachment.</li>
 * <li>{@code follow}: opens the last form a click opened, as the host does (see
 * {@link #follow()}); the later steps work on it.</li>
 * </ul>
 * Tips and errors the plug-ins showed are printed after each step ("tip: …", "error: …"); a
 * business exception prints as an error; any other exception in a request's step prints as
 * "exception: …" and the next step runs.
 *
 * <h2>Report settings</h2>
 * One file per form on the classpath, {@code /report/<formId>.json}:
 * <pre>
 * {"formPlugin": "kd.fi.cal.report.formplugin.CalOutRptDtlRptFormPlugin",
 *  "queryPlugin": "kd.fi.cal.report.queryplugin.CalOutRptDtlRptQueryPlugin",
 *  "dataHandle": null,
 *  "printPlugin": "…PrintPlugin",
 *  "fields": {"mulcalorg": "bos_org[]", "startperiod": "bd_period", "showdetail": "boolean",
 *             "enddate": "date", "billno": "text", "sumkeycols": "combo", "level": "integer",
 *             "entry1": {"billtypeentry": "bos_billtype", "intervaldays": "integer"}},
 *  "controls": {"commonfs": "filtergrid:cal_caloutrpt_dtl", "fsap": "container"},
 *  "columns": {"billno": "text", "costaccount": "cal_bd_costaccount", "incost": "decimal"},
 *  "printSources": {"printhead": ["startperiod", "endperiod"], "entry": ["seq", "materialnumber"]}}
 * </pre>
 * <ul>
 * <li>{@code fields}: the panel's fields and types: boolean, date, text, combo, integer, long,
 * decimal; any other word is a base data entity, "entity[]" multi base data. An object is an
 * entry with its fields.</li>
 * <li>{@code controls}: controls besides the fields: "filtergrid" (":entity" fills its columns
 * from that entity), "container", "toolbar", "reportlist". Always present: "reportlistap" (the
 * report list), "toolbarap" (the toolbar) and "fsap" (the panel, holding the head fields'
 * controls). Base data fields get a BasedataEdit, combo fields a ComboEdit.</li>
 * <li>{@code columns}: the report list's designed columns, types as for fields; a base data
 * column shows the object and its id under "key_id" in the list's rows. Without it, the columns
 * are the query's fields, base data where the data file's refs name the field.</li>
 * <li>{@code printSources}: the print template's custom data sources and their fields.</li>
 * <li>{@code defaults}: the designed default values of head fields
 * ({@code {"showkeycols": "calorg,costaccount,material"}}).</li>
 * <li>{@code entryRows}: the rows an entry has when the panel opens ({@code {"entry2": 2}});
 * {@code entryOperations}: the entry an operation the plug-in invokes adds a row to
 * ({@code {"newentry": "entry2"}}; afterAddRow runs). Other operations are only recorded.</li>
 * <li>Engine reports also hold the engine's parts (repo entity, big-table columns, source
 * blocks), read by the engine through {@link ReportSettings#getJson()}.</li>
 * </ul>
 *
 * <h2>Java API</h2>
 * <pre>
 * ReportHost host = ReportHost.open("cal_caloutrpt_dtl_rpt", Paths.get("data.json"));
 * host.set("mulcostaccountfilter", new Object[] {100L});
 * ListShowParameter list = host.f7("mulcostaccountfilter");
 * DataSet rows = host.query();          // null when the query did not run
 * host.click("billno", 0);
 * ReportHost opened = host.follow();    // the form the click opened
 * String attachment = host.print();     // null when nothing printed
 * host.output();                        // all printed so far
 * host.view().getMessages();            // tips and errors
 * </pre>
 * {@link #run(Path)} runs a request file and returns its printed text.
 */
public final class ReportHost {

    private static final String ENGINE_QUERY = "kd.bplat.scmc.report.core.tpl.AbstractReportQuery";
    private static final AtomicInteger PAGES = new AtomicInteger();

    private final ReportSettings settings;
    private final PanelModel model;
    private final ReportView view;
    private final AbstractReportFormPlugin plugin;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final StringBuilder out;
    private int messagesSeen;
    private int formsSeen;
    private int urlsSeen;
    private int operationsSeen;
    private ReportQueryParam lastQueryParam;
    private DataSet listRows;

    private ReportHost(String formId) {
        this(showParameter(formId), new StringBuilder());
    }

    /** A form opened with the given show parameter, printing to the given output. */
    private ReportHost(FormShowParameter showParameter, StringBuilder out) {
        this.out = out;
        settings = ReportSettings.load(showParameter.getFormId());
        model = new PanelModel(settings);
        view = new ReportView(settings.getFormId(), "page-" + PAGES.incrementAndGet(), model, showParameter);
        addControls();
        SessionManager.getCurrent().addView(view);
        plugin = createFormPlugin(settings.getFormPlugin());
        plugin.setView(view);
        model.setPlugin(plugin);
    }

    private static ReportShowParameter showParameter(String formId) {
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId(formId);
        return showParameter;
    }

    /** Loads the data file into the entity store and opens the report. */
    public static ReportHost open(String formId, Path dataFile) throws IOException {
        EntityStore.load(dataFile);
        return open(formId);
    }

    /** Opens the report on the entity store as loaded. */
    public static ReportHost open(String formId) {
        ReportHost host = new ReportHost(formId);
        host.start();
        return host;
    }

    private void start() {
        line("open " + settings.getFormId());
        try {
            EventObject e = new EventObject(view);
            plugin.registerListener(e);
            plugin.afterCreateNewData(e);
            FormShowParameter shown = view.getFormShowParameter();
            if (shown instanceof ReportShowParameter && ((ReportShowParameter) shown).getReportQueryParam() != null) {
                // A report opened with a query shows the passed filter in its panel.
                model.beginInit();
                for (FilterItemInfo item : ((ReportShowParameter) shown).getReportQueryParam().getFilter().getFilterItems()) {
                    if (settings.getFields().containsKey(item.getPropName())) {
                        model.setValue(item.getPropName(), item.getValue());
                    }
                }
                model.endInit();
            }
            plugin.afterBindData(e);
        } catch (KDBizException e) {
            line("error: " + e.getMessage());
        }
        flush();
    }

    private void addControls() {
        Container panel = new Container("fsap");
        for (Map.Entry<String, ReportSettings.FieldType> e : settings.getFields().entrySet()) {
            Control c = fieldControl(e.getKey(), e.getValue());
            panel.getItems().add(c);
            view.addControl(c);
        }
        for (Map.Entry<String, Map<String, ReportSettings.FieldType>> entry : settings.getEntries().entrySet()) {
            view.addControl(new Control(entry.getKey()));
            for (Map.Entry<String, ReportSettings.FieldType> e : entry.getValue().entrySet()) {
                view.addControl(fieldControl(e.getKey(), e.getValue()));
            }
        }
        view.addControl(panel);
        view.addControl(new Container("toolbarap"));
        view.addControl(new ReportList("reportlistap"));
        for (Map.Entry<String, String> e : settings.getControls().entrySet()) {
            String[] kind = e.getValue().split(":", 2);
            switch (kind[0]) {
                case "filtergrid":
                    FilterGrid grid = new FilterGrid(e.getKey());
                    if (kind.length > 1) {
                        grid.setEntityNumber(kind[1]);
                        grid.setFilterColumns(new EntityTypeUtil().getFilterColumns(
                            EntityMetadataCache.getDataEntityType(kind[1])));
                    }
                    view.addControl(grid);
                    break;
                case "container":
                case "toolbar":
                    view.addControl(e.getKey().equals("fsap") ? panel : new Container(e.getKey()));
                    break;
                case "reportlist":
                    view.addControl(new ReportList(e.getKey()));
                    break;
                default:
                    view.addControl(new Control(e.getKey()));
            }
        }
        view.getReportList().setQueryRunner(this::runQuery);
        view.setOperationRunner(this::runOperation);
    }

    /** Runs an entry operation the plug-in invoked: adds a row to the entry the settings name for it. */
    private void runOperation(String operationKey) {
        String entry = settings.getOperationEntry(operationKey);
        if (entry != null) {
            model.createNewEntryRow(entry);
        }
    }

    private static Control fieldControl(String key, ReportSettings.FieldType type) {
        if (type.isBasedata()) {
            return new BasedataEdit(key);
        }
        return type.getKind() == ReportSettings.Kind.COMBO ? new ComboEdit(key) : new Control(key);
    }

    private static AbstractReportFormPlugin createFormPlugin(String className) {
        if (className == null) {
            return new AbstractReportFormPlugin();
        }
        return (AbstractReportFormPlugin) newInstance(className);
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    // ---------------------------------------------------------------- accessors

    public ReportSettings settings() {
        return settings;
    }

    public PanelModel model() {
        return model;
    }

    public ReportView view() {
        return view;
    }

    public AbstractReportFormPlugin plugin() {
        return plugin;
    }

    /** The parameter of the last query step, or null. */
    public ReportQueryParam lastQueryParam() {
        return lastQueryParam;
    }

    /** Everything printed so far. */
    public String output() {
        return out.toString();
    }

    /** Puts a value into the custom parameters of every later query. */
    public ReportHost customParam(String key, Object value) {
        customParams.put(key, value);
        return this;
    }

    /**
     * Gives the rows the list of a report with no query side here shows: the rest of the
     * platform's part. Each row maps a field to its value (base data as its id).
     */
    public ReportHost listRows(List<Map<String, Object>> rows) {
        if (hasQuery()) {
            throw new IllegalArgumentException(settings.getFormId() + " queries its own rows");
        }
        Set<String> names = new LinkedHashSet<>();
        rows.forEach(r -> names.addAll(r.keySet()));
        List<Object[]> values = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            values.add(names.stream().map(r::get).toArray());
        }
        listRows = new DataSet(Table.of(names.toArray(new String[0]), values));
        return this;
    }

    // ---------------------------------------------------------------- steps

    /** Sets a field as the user would: beforeFieldPostBack, then setValue. */
    public ReportHost set(String key, Object value) {
        return set(key, value, 0);
    }

    /** Sets a field of an entry row (or a head field, ignoring the row). */
    public ReportHost set(String key, Object value, int row) {
        if (fieldType(key) == null) {
            throw new IllegalArgumentException("Not a field of " + settings.getFormId() + ": " + key);
        }
        line("set " + key + (row != 0 ? "[" + row + "]" : "") + " = " + describe(value));
        try {
            Control c = view.getControl(key);
            BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(c == null ? view : c, key);
            plugin.beforeFieldPostBack(e);
            if (e.isCancel()) {
                line("edit cancelled");
            } else {
                addEntryRow(key, row);
                model.setValue(key, value, row);
            }
        } catch (KDBizException e) {
            line("error: " + e.getMessage());
        }
        flush();
        return this;
    }

    /** The user adds an entry row before filling it: a set on the row after the last adds it. */
    private void addEntryRow(String key, int row) {
        for (Map.Entry<String, Map<String, ReportSettings.FieldType>> e : settings.getEntries().entrySet()) {
            if (e.getValue().containsKey(key) && row == model.getEntryRowCount(e.getKey())) {
                model.createNewEntryRow(e.getKey());
            }
        }
    }

    /**
     * The panel's values, e.g. {@code mulcalorg=[1], startperiod=202401, showdetail=false}, then
     * the keys the plug-ins disabled or hid ({@code | disabled: … | invisible: …}).
     */
    public String panel() {
        List<String> parts = new ArrayList<>();
        for (String key : settings.getFields().keySet()) {
            parts.add(key + "=" + describe(model.getValue(key)));
        }
        for (Map.Entry<String, Map<String, ReportSettings.FieldType>> entry : settings.getEntries().entrySet()) {
            List<String> rows = new ArrayList<>();
            for (DynamicObject row : model.getEntryEntity(entry.getKey())) {
                List<String> cells = new ArrayList<>();
                for (String field : entry.getValue().keySet()) {
                    cells.add(field + "=" + describe(row.get(field)));
                }
                rows.add("{" + String.join(", ", cells) + "}");
            }
            parts.add(entry.getKey() + "=[" + String.join(", ", rows) + "]");
        }
        String text = String.join(", ", parts);
        List<String> disabled = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : view.getEnabled().entrySet()) {
            if (Boolean.FALSE.equals(e.getValue())) {
                disabled.add(e.getKey());
            }
        }
        List<String> invisible = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : view.getVisible().entrySet()) {
            if (Boolean.FALSE.equals(e.getValue())) {
                invisible.add(e.getKey());
            }
        }
        if (!disabled.isEmpty()) {
            text += " | disabled: " + String.join(", ", disabled);
        }
        if (!invisible.isEmpty()) {
            text += " | invisible: " + String.join(", ", invisible);
        }
        return text;
    }

    /** Opens the pick list of a head base data field. */
    public ListShowParameter f7(String key) {
        return f7(key, 0);
    }

    /**
     * Opens the pick list of a base data field: runs beforeF7Select and prints the list filter
     * and the ids of the rows it lets through. Returns the list's parameter, or null when the
     * plug-in refused with a business exception.
     */
    public ListShowParameter f7(String key, int row) {
        Control c = view.getControl(key);
        ReportSettings.FieldType type = fieldType(key);
        if (!(c instanceof BasedataEdit) || type == null) {
            throw new IllegalArgumentException("Not a base data field of " + settings.getFormId() + ": " + key);
        }
        ListShowParameter list = new ListShowParameter();
        list.setFormId(type.getEntity());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, new BasedataProp(key, key, type.getEntity()), row, list);
        try {
            ((BasedataEdit) c).fireBeforeF7Select(e);
        } catch (KDBizException ex) {
            line("f7 " + key + ": error: " + ex.getMessage());
            flush();
            return null;
        }
        List<QFilter> filters = listFilters(list.getListFilterParameter());
        List<String> texts = new ArrayList<>();
        for (QFilter f : filters) {
            texts.add(f.toString());
        }
        line("f7 " + key + ": " + (texts.isEmpty() ? "no filter" : String.join(" and ", texts)));
        try {
            DataSet ids = EntityStore.get().query(type.getEntity(), "id", filters.toArray(new QFilter[0]), null, -1);
            List<String> shown = new ArrayList<>();
            for (Row r : ids) {
                shown.add(describe(r.get(0)));
            }
            line("list " + type.getEntity() + ": " + String.join(", ", shown));
        } catch (RuntimeException ex) {
            line("list " + type.getEntity() + ": cannot evaluate: " + ex.getMessage());
        }
        if (list.getCaption() != null) {
            line("caption: " + list.getCaption());
        }
        if (!list.getCustomParams().isEmpty()) {
            line("customParams: " + describe(list.getCustomParams()));
        }
        flush();
        return list;
    }

    private static List<QFilter> listFilters(ListFilterParameter p) {
        List<QFilter> filters = new ArrayList<>();
        if (p.getFilter() != null) {
            filters.add(p.getFilter());
        }
        for (QFilter f : p.getQFilters()) {
            if (f != null) {
                filters.add(f);
            }
        }
        return filters;
    }

    private ReportSettings.FieldType fieldType(String key) {
        return settings.typeOf(key);
    }

    /**
     * Runs the query as the Query button does and prints the columns and rows. Returns the
     * query's rows, or null when the query did not run or gave no DataSet.
     */
    public DataSet query() {
        line("query");
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filterFromPanel());
        FilterInfo built = param.getFilter().clone();
        param.getCustomParam().putAll(customParams);
        lastQueryParam = param;
        view.setQueryParam(param);
        ReportCacheManager.getInstance().getCache().setReportQueryParam(view.getPageId(), param);
        ReportList list = view.getReportList();
        ReportListModel listModel = (ReportListModel) list.getReportModel();
        try {
            if (!plugin.verifyQuery(param)) {
                line("query stopped: verifyQuery returned false");
                flush();
                return null;
            }
            plugin.beforeQuery(param);
            for (FilterItemInfo item : filterFromPanel().getFilterItems()) {
                // What verifyQuery and beforeQuery changed on the panel reaches this query.
                if (!describe(item.getValue()).equals(describe(built.getValue(item.getPropName())))) {
                    param.getFilter().addFilterItem(item.getPropName(), item.getValue());
                }
            }
            TreeReportListEvent tree = new TreeReportListEvent();
            plugin.setTreeReportList(tree);
            if (tree.isTreeReportList()) {
                line("tree list: rows hang under their pid by rowid");
            }
            listModel.setPageId(view.getPageId());
            list.submitTask(param, null);
        } catch (KDBizException e) {
            line("error: " + e.getMessage());
            flush();
            return null;
        }
        if (!hasQuery()) {
            line("no query plug-in; the panel handed over:");
            for (Map.Entry<String, Object> e : param.getCustomParam().entrySet()) {
                line("customParam " + e.getKey() + " = " + describe(e.getValue()));
            }
            if (param.getCustomParam().isEmpty()) {
                line("customParam: none");
            }
            line("filter: " + describe(param.getFilter()));
            if (listRows == null) {
                flush();
                return null;
            }
        }
        printResult(listModel);
        flush();
        return listModel.getDataSet();
    }

    private boolean hasQuery() {
        return settings.getQueryPlugin() != null || settings.getDataHandle() != null || hasBlocks();
    }

    /** Whether the settings hold the engine's source blocks (a report whose handle is not there). */
    private boolean hasBlocks() {
        return settings.getJson().containsKey("srcBlocks");
    }

    /**
     * The filter at query time: one item per head field of the panel, and the common filter
     * grid's ("commonfs") condition as the common filter.
     */
    private FilterInfo filterFromPanel() {
        FilterInfo filter = new FilterInfo();
        for (Map.Entry<String, ReportSettings.FieldType> e : settings.getFields().entrySet()) {
            Object v = model.getValue(e.getKey());
            if (e.getValue().getKind() == ReportSettings.Kind.MULBASEDATA && v instanceof DynamicObjectCollection) {
                DynamicObjectCollection objects = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject obj = row.getDynamicObject("fbasedataid");
                    if (obj != null) {
                        objects.add(obj);
                    }
                }
                v = objects.isEmpty() ? null : objects;
            }
            filter.addFilterItem(e.getKey(), v);
        }
        Control grid = view.getControl("commonfs");
        if (grid instanceof FilterGrid && ((FilterGrid) grid).getEntityNumber() != null) {
            FilterGrid g = (FilterGrid) grid;
            FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(g.getEntityNumber()),
                g.getFilterGridState().getFilterCondition());
            builder.buildFilter();
            filter.setCommonFilter(builder.getQFilter());
        }
        return filter;
    }

    /** The report list's query: the plain query plug-in, the engine, or nothing. */
    private void runQuery(ReportQueryParam param, Object selectedObj, ReportListModel listModel) throws Throwable {
        String queryPlugin = settings.getQueryPlugin();
        if (settings.getDataHandle() != null || (queryPlugin != null ? isEngineQuery(queryPlugin) : hasBlocks())) {
            AbstractReportQuery query = queryPlugin == null ? new AbstractReportQuery() { }
                : (AbstractReportQuery) newInstance(queryPlugin);
            query.setSettings(settings.getJson());
            DataSet data = query.query(param, selectedObj);
            listModel.setData(data, query.getColumns(designedColumns(data)));
        } else if (queryPlugin != null) {
            AbstractReportListDataPlugin query = (AbstractReportListDataPlugin) newInstance(queryPlugin);
            DataSet data = query.query(param, selectedObj);
            List<AbstractReportColumn> columns = query.getColumns(designedColumns(data));
            listModel.setData(data, columns);
        } else {
            listModel.setData(listRows, listRows == null ? new ArrayList<>() : designedColumns(listRows));
        }
    }

    private static boolean isEngineQuery(String className) {
        try {
            for (Class<?> c = Class.forName(className); c != null; c = c.getSuperclass()) {
                if (c.getName().equals(ENGINE_QUERY)) {
                    return true;
                }
            }
            return false;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No query plug-in class " + className, e);
        }
    }

    /** The report list's columns as designed: from the settings, else one per field of the rows. */
    private List<AbstractReportColumn> designedColumns(DataSet data) {
        List<AbstractReportColumn> cols = new ArrayList<>();
        if (!settings.getColumns().isEmpty()) {
            for (Map.Entry<String, ReportSettings.FieldType> e : settings.getColumns().entrySet()) {
                ReportColumn col = column(e.getKey());
                switch (e.getValue().getKind()) {
                    case BASEDATA:
                    case MULBASEDATA:
                        col.setFieldType("basedata");
                        col.setEntityId(e.getValue().getEntity());
                        break;
                    case DATE:
                        col.setFieldType("date");
                        break;
                    case BOOLEAN:
                        col.setFieldType("boolean");
                        break;
                    case INTEGER:
                    case LONG:
                        col.setFieldType("integer");
                        break;
                    case DECIMAL:
                        col.setFieldType("decimal");
                        break;
                    default:
                        col.setFieldType("text");
                }
                cols.add(col);
            }
            return cols;
        }
        if (data == null) {
            return cols;
        }
        RowMeta meta = data.getRowMeta();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            String key = meta.getFieldName(i);
            ReportColumn col = column(key);
            String ref = EntityStore.get().ref("", key);
            if (ref != null) {
                col.setFieldType("basedata");
                col.setEntityId(ref);
            } else if (meta.getDataType(i) instanceof BigDecimalType) {
                col.setFieldType("decimal");
            } else if (meta.getDataType(i) instanceof LongType || meta.getDataType(i) instanceof IntegerType) {
                col.setFieldType("integer");
            } else if (meta.getDataType(i) instanceof DateType) {
                col.setFieldType("date");
            } else if (meta.getDataType(i) instanceof BooleanType) {
                col.setFieldType("boolean");
            } else {
                col.setFieldType("text");
            }
            cols.add(col);
        }
        return cols;
    }

    private static ReportColumn column(String key) {
        ReportColumn col = new ReportColumn();
        col.setFieldKey(key);
        col.setCaption(new LocaleString(key));
        return col;
    }

    private void printResult(ReportListModel listModel) {
        List<String> shown = new ArrayList<>();
        List<String> hidden = new ArrayList<>();
        List<String> shownText = new ArrayList<>();
        for (AbstractReportColumn col : listModel.getColumns()) {
            shownText.add(columnText(col, shown, hidden));
        }
        shownText.removeIf(String::isEmpty);
        line("columns: " + String.join(", ", shownText));
        if (!hidden.isEmpty()) {
            line("hidden: " + String.join(", ", hidden));
        }
        List<SortAndFilterEvent> events = new ArrayList<>();
        for (String key : shown) {
            events.add(new SortAndFilterEvent(key));
        }
        plugin.setSortAndFilter(events);
        DataSet data = listModel.getDataSet();
        if (data == null) {
            line("rows: none");
            return;
        }
        RowMeta meta = data.getRowMeta();
        List<String> keys = new ArrayList<>();
        for (String key : listModel.getColumns().isEmpty() ? Arrays.asList(meta.getFieldNames()) : shown) {
            if (meta.getFieldIndex(key, false) >= 0) {
                keys.add(key);
            }
        }
        int i = 0;
        for (Row row : data.copy()) {
            List<String> cells = new ArrayList<>();
            for (String key : keys) {
                cells.add(key + "=" + describe(row.get(key)));
            }
            line("row " + i++ + ": " + String.join("; ", cells));
        }
        line("rows: " + i);
    }

    /** A column as printed: its key, a group as key(children); hidden columns go to the hidden list. */
    private static String columnText(AbstractReportColumn col, List<String> shown, List<String> hidden) {
        if (col instanceof ReportColumnGroup) {
            List<String> children = new ArrayList<>();
            for (AbstractReportColumn child : ((ReportColumnGroup) col).getChildren()) {
                children.add(columnText(child, shown, hidden));
            }
            children.removeIf(String::isEmpty);
            return col.getFieldKey() + "(" + String.join(", ", children) + ")";
        }
        if (col instanceof ReportColumn && ((ReportColumn) col).isHide()) {
            hidden.add(col.getFieldKey());
            return "";
        }
        shown.add(col.getFieldKey());
        return col.getFieldKey();
    }

    /**
     * Opens the last form a plug-in showed, as the host would: with that show parameter (its
     * custom params) and, for a report opened with a query, the query's filter in its panel.
     * Returns the opened form, on which later steps work; this form when nothing can be opened.
     */
    public ReportHost follow() {
        List<FormShowParameter> forms = view.getShownForms();
        FormShowParameter shown = forms.isEmpty() ? null : forms.get(forms.size() - 1);
        if (shown == null || ReportHost.class.getResource("/report/" + shown.getFormId() + ".json") == null) {
            line("follow: " + (shown == null ? "no form opened" : shown.getFormId() + " is no report here"));
            return this;
        }
        ReportHost next = new ReportHost(shown, out);
        next.start();
        next.line("panel: " + next.panel());
        return next;
    }

    /** Clicks the hyperlink of a column in a result row and prints what the plug-in opened. */
    public ReportHost click(String field, int row) {
        line("click " + field + " row " + row);
        Object cell = ((ReportListModel) view.getReportList().getReportModel()).getRowData(row).get(field);
        if (cell == null || cell.toString().trim().isEmpty()) {
            line("nothing opened: an empty cell shows no link");
            return this;
        }
        int before = out.length();
        try {
            view.getReportList().fireHyperLinkClick(field, row);
        } catch (KDBizException e) {
            line("error: " + e.getMessage());
        }
        flush();
        if (out.length() == before) {
            line("nothing opened");
        }
        return this;
    }

    /**
     * Clicks toolbar item "printview" and prints the URLs opened and the print attachment.
     * Returns the attachment's text, or null when nothing was printed.
     */
    public String print() {
        line("print");
        int urlsBefore = view.getOpenedUrls().size();
        try {
            Control toolbar = view.getControl("toolbarap");
            if (toolbar instanceof Container) {
                ((Container) toolbar).fireItemClick("printview");
            }
        } catch (KDBizException e) {
            line("error: " + e.getMessage());
        }
        flush();
        StringBuilder attachments = new StringBuilder();
        Pattern attachId = Pattern.compile("attachId=([^&]+)");
        for (String url : view.getOpenedUrls().subList(urlsBefore, view.getOpenedUrls().size())) {
            Matcher m = attachId.matcher(url);
            Path file = m.find() ? BosPrintServiceHelper.getAttachFile(m.group(1)) : null;
            if (file != null) {
                try {
                    String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                    line("attachment " + m.group(1) + ":");
                    out.append(text);
                    attachments.append(text);
                } catch (IOException e) {
                    line("attachment " + m.group(1) + ": cannot read: " + e.getMessage());
                }
            }
        }
        if (attachments.length() == 0) {
            line("no attachment");
            return null;
        }
        return attachments.toString();
    }

    // ---------------------------------------------------------------- printing

    private void line(String text) {
        out.append(text).append('\n');
    }

    /** Prints the tips, forms, URLs and operations that appeared since the last time. */
    private void flush() {
        List<String> messages = view.getMessages();
        for (; messagesSeen < messages.size(); messagesSeen++) {
            line(messages.get(messagesSeen));
        }
        List<FormShowParameter> forms = view.getShownForms();
        for (; formsSeen < forms.size(); formsSeen++) {
            line("opened form " + describeForm(forms.get(formsSeen)));
        }
        List<String> urls = view.getOpenedUrls();
        for (; urlsSeen < urls.size(); urlsSeen++) {
            line("opened url " + urls.get(urlsSeen));
        }
        List<String> operations = view.getInvokedOperations();
        for (; operationsSeen < operations.size(); operationsSeen++) {
            line("invoked operation " + operations.get(operationsSeen));
        }
    }

    private static String describeForm(FormShowParameter p) {
        StringBuilder sb = new StringBuilder(String.valueOf(p.getFormId()));
        List<String> parts = new ArrayList<>();
        if (p instanceof BillShowParameter) {
            parts.add("pk=" + describe(((BillShowParameter) p).getPkId()));
        }
        if (p.getStatus() != null) {
            parts.add("status=" + p.getStatus());
        }
        if (p.getOpenStyle().getShowType() != null) {
            parts.add("show=" + p.getOpenStyle().getShowType());
        }
        if (!p.getCustomParams().isEmpty()) {
            parts.add("customParams=" + describe(p.getCustomParams()));
        }
        if (p instanceof ReportShowParameter && ((ReportShowParameter) p).getReportQueryParam() != null) {
            ReportQueryParam q = ((ReportShowParameter) p).getReportQueryParam();
            parts.add("filter=" + describe(q.getFilter()));
            if (!q.getCustomParam().isEmpty()) {
                parts.add("customParam=" + describe(q.getCustomParam()));
            }
        }
        if (!parts.isEmpty()) {
            sb.append(": ").append(String.join(", ", parts));
        }
        return sb.toString();
    }

    /**
     * A value as printed: base data as its id, multi base data as [ids], dates as yyyy-MM-dd (with
     * the time when there is one), decimals without trailing zeros, other objects by their fields.
     */
    public static String describe(Object v) {
        return describe(v, 0);
    }

    private static String describe(Object v, int depth) {
        if (v == null) {
            return "null";
        } else if (v instanceof String || v instanceof Boolean || v instanceof Character) {
            return v.toString();
        } else if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.signum() == 0 ? "0" : d.toPlainString();
        } else if (v instanceof Number || v instanceof Enum || v instanceof QFilter || v instanceof LocaleString) {
            return v.toString();
        } else if (v instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) v);
            boolean midnight = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0
                && c.get(Calendar.SECOND) == 0;
            return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) v);
        } else if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            if (o.containsProperty("fbasedataid")) {
                return describe(o.get("fbasedataid"), depth);
            }
            if (o.getPkValue() != null || depth > 2) {
                return describe(o.getPkValue(), depth);
            }
            return describe(o.values(), depth + 1);
        } else if (v instanceof FilterInfo) {
            List<String> items = new ArrayList<>();
            for (FilterItemInfo item : ((FilterInfo) v).getFilterItems()) {
                items.add(item.getPropName() + "=" + describe(item.getValue(), depth + 1));
            }
            return "{" + String.join(", ", items) + "}";
        } else if (v instanceof Map) {
            List<String> items = new ArrayList<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                items.add(e.getKey() + "=" + describe(e.getValue(), depth + 1));
            }
            return "{" + String.join(", ", items) + "}";
        } else if (v instanceof Collection) {
            List<String> items = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                items.add(describe(o, depth + 1));
            }
            return "[" + String.join(", ", items) + "]";
        } else if (v.getClass().isArray()) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                items.add(describe(Array.get(v, i), depth + 1));
            }
            return "[" + String.join(", ", items) + "]";
        } else if (v.getClass().getName().startsWith("java.") || depth > 3) {
            return v.toString();
        }
        List<String> fields = new ArrayList<>();
        for (Class<?> c = v.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    fields.add(f.getName() + "=" + describe(f.get(v), depth + 1));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    fields.add(f.getName() + "=?");
                }
            }
        }
        return v.getClass().getSimpleName() + "{" + String.join(", ", fields) + "}";
    }

    // ---------------------------------------------------------------- requests

    /** Runs a request file (see the class comment) and returns what it printed. */
    public static String run(Path request) throws IOException {
        JSONObject req = JSON.parseObject(new String(Files.readAllBytes(request), StandardCharsets.UTF_8),
            Feature.OrderedField);
        String data = req.getString("data");
        if (data != null) {
            Path file = Paths.get(data);
            if (!Files.exists(file) && request.toAbsolutePath().getParent() != null) {
                file = request.toAbsolutePath().getParent().resolve(data);
            }
            EntityStore.load(file);
        }
        ReportHost host = new ReportHost(req.getString("form"));
        JSONObject showParams = req.getJSONObject("showParams");
        if (showParams != null) {
            for (String key : showParams.keySet()) {
                host.view.getFormShowParameter().setCustomParam(key, toJava(showParams.get(key)));
            }
        }
        JSONObject custom = req.getJSONObject("customParam");
        if (custom != null) {
            if (custom.containsKey("class")) {
                String cls = custom.getString("class");
                JSONObject values = custom.getJSONObject("values");
                try {
                    com.alibaba.fastjson2.JSON.register(QFilter.class, (com.alibaba.fastjson2.reader.ObjectReader<QFilter>)
                        (reader, type, name, features) -> reader.nextIfNull() ? null : QFilter.of(reader.readString()));
                    com.alibaba.fastjson2.JSON.register(DynamicObject.class, (com.alibaba.fastjson2.reader.ObjectReader<DynamicObject>)
                        (reader, type, name, features) -> reader.nextIfNull() ? null : baseData(reader.readObject()));
                    Object param = JSON.parseObject(values == null ? "{}" : values.toJSONString(), Class.forName(cls));
                    host.customParam(cls, param);
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException("No custom param class " + cls, e);
                }
            } else {
                for (String key : custom.keySet()) {
                    host.customParam(key, toJava(custom.get(key)));
                }
            }
        }
        JSONArray rows = req.getJSONArray("rows");
        if (rows != null) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                @SuppressWarnings("unchecked")
                Map<String, Object> row = (Map<String, Object>) toJava(rows.getJSONObject(i));
                list.add(row);
            }
            host.listRows(list);
        }
        host.start();
        host.line("panel: " + host.panel());
        JSONArray steps = req.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            try {
                host = host.step(step);
            } catch (RuntimeException e) {
                host.line("exception: " + e + (e.getCause() != null ? " (cause: " + e.getCause() + ")" : ""));
                host.flush();
            }
        }
        return host.output();
    }

    /** Base data handed in a custom param: an object holding the given fields. */
    private static DynamicObject baseData(Map<String, Object> fields) {
        DynamicObject obj = new DynamicObject();
        fields.forEach(obj::set);
        return obj;
    }

    private ReportHost step(JSONObject step) {
        if (step.containsKey("follow")) {
            return follow();
        } else if (step.containsKey("set")) {
            int row = step.getIntValue("row");
            JSONObject values = step.getJSONObject("set");
            for (String key : values.keySet()) {
                set(key, toJava(values.get(key)), row);
            }
            line("panel: " + panel());
        } else if (step.containsKey("f7")) {
            Object f7 = step.get("f7");
            if (f7 instanceof JSONObject) {
                f7(((JSONObject) f7).getString("field"), ((JSONObject) f7).getIntValue("row"));
            } else {
                f7(String.valueOf(f7));
            }
        } else if (step.containsKey("query")) {
            query();
        } else if (step.containsKey("click")) {
            JSONObject click = step.getJSONObject("click");
            click(click.getString("field"), click.getIntValue("row"));
        } else if (step.containsKey("print")) {
            print();
        } else {
            line("unknown step: " + step.toJSONString());
        }
        return this;
    }

    /** A JSON value as setValue takes it: arrays as Object[], whole numbers as Long. */
    private static Object toJava(Object v) {
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            Object[] out = new Object[a.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = toJava(a.get(i));
            }
            return out;
        } else if (v instanceof JSONObject) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String key : ((JSONObject) v).keySet()) {
                out.put(key, toJava(((JSONObject) v).get(key)));
            }
            return out;
        } else if (v instanceof Integer || v instanceof Short || v instanceof BigInteger) {
            return ((Number) v).longValue();
        }
        return v;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: host.ReportHost <request.json>");
            System.exit(2);
        }
        PrintStream stdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        stdout.print(run(Paths.get(args[0])));
        stdout.flush();
    }
}
