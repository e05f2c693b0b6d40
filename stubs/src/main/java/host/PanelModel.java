// Stand-in for the host platform's data model: the filter panel's values, typed by the report settings.
package host;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.EntityStore;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * The filter panel's values in one DynamicObject of the form's entity type. Base data fields hold
 * objects from the entity store; multi base data fields hold rows with {@code fbasedataid} (the
 * object) and {@code fbasedataid_id}; booleans start false, integers 0, fields with a designed default (the
 * settings' "defaults") start with it; a cleared integer holds 0 again; entries hold rows. A change raises
 * the plug-in's propertyChanged, outside beginInit/endInit.
 */
public class PanelModel implements IDataModel {

    private static final int DEPTH = 3;

    private final ReportSettings settings;
    private final MainEntityType entityType;
    private final DynamicObject data;
    private AbstractReportFormPlugin plugin;
    private int initDepth;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public PanelModel(ReportSettings settings) {
        this.settings = settings;
        this.entityType = new MainEntityType(settings.getFormId());
        for (Map.Entry<String, ReportSettings.FieldType> e : settings.getFields().entrySet()) {
            if (!entityType.getProperties().containsKey(e.getKey())) {
                entityType.getProperties().add(property(e.getKey(), e.getValue()));
            }
        }
        for (String entry : settings.getEntries().keySet()) {
            if (!entityType.getProperties().containsKey(entry)) {
                entityType.getProperties().add(new EntryProp(entry));
            }
        }
        this.data = new DynamicObject(entityType);
        for (Map.Entry<String, ReportSettings.FieldType> e : settings.getFields().entrySet()) {
            Object designed = settings.getDefault(e.getKey());
            data.set(e.getKey(), designed == null ? initial(e.getValue()) : convert(e.getValue(), designed));
        }
        for (String entry : settings.getEntries().keySet()) {
            data.set(entry, new DynamicObjectCollection());
            if (settings.getEntryRows(entry) > 0) {
                batchCreateNewEntryRow(entry, settings.getEntryRows(entry));
            }
        }
    }

    /** The plug-in whose change events this model raises. */
    public void setPlugin(AbstractReportFormPlugin plugin) {
        this.plugin = plugin;
    }

    /** The settings this model was built from. */
    public ReportSettings getSettings() {
        return settings;
    }

    private static IDataEntityProperty property(String name, ReportSettings.FieldType type) {
        switch (type.getKind()) {
            case BASEDATA:
            case MULBASEDATA:
                return new BasedataProp(name, name, type.getEntity());
            case DATE:
                return new DateTimeProp(name, name);
            case TEXT:
            case COMBO:
                return new TextProp(name, name);
            default:
                return new FieldProp(name, name);
        }
    }

    private static Object initial(ReportSettings.FieldType type) {
        switch (type.getKind()) {
            case BOOLEAN:
                return Boolean.FALSE;
            case INTEGER:
                return Integer.valueOf(0);
            case MULBASEDATA:
                return new DynamicObjectCollection();
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- reading

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return rows.isEmpty() ? null : rows.get(0).get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getEntryEntity(entry).get(rowIndex).get(key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, -1);
    }

    /** The entry a field belongs to, or null for a head field. */
    private String entryOf(String key) {
        if (settings.getFields().containsKey(key)) {
            return null;
        }
        for (Map.Entry<String, Map<String, ReportSettings.FieldType>> e : settings.getEntries().entrySet()) {
            if (e.getValue().containsKey(key)) {
                return e.getKey();
            }
        }
        return null;
    }

    private ReportSettings.FieldType typeOf(String key) {
        return settings.typeOf(key);
    }

    // ---------------------------------------------------------------- writing

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = entryOf(key);
        DynamicObject target = entry == null ? data : getEntryEntity(entry).get(rowIndex);
        if (entry != null) {
            currentRows.put(entry, rowIndex);
        }
        ReportSettings.FieldType type = typeOf(key);
        Object old = target.get(key);
        Object now = type == null ? value : convert(type, value);
        target.set(key, now);
        if (initDepth == 0 && plugin != null && !Objects.equals(identity(old), identity(now))) {
            IDataEntityProperty prop = type == null ? new FieldProp(key, key) : property(key, type);
            ChangeData change = new ChangeData(entry == null ? 0 : rowIndex, old, now);
            plugin.propertyChanged(new PropertyChangedArgs(prop, new ChangeData[] {change}));
        }
    }

    /** Turns a value given to setValue into what the field holds. */
    private static Object convert(ReportSettings.FieldType type, Object value) {
        switch (type.getKind()) {
            case BASEDATA:
                return basedata(type.getEntity(), value instanceof DynamicObject && ((DynamicObject) value)
                    .containsProperty("fbasedataid") ? ((DynamicObject) value).get("fbasedataid") : value);
            case MULBASEDATA:
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (Object item : items(value)) {
                    Object v = item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")
                        ? ((DynamicObject) item).get("fbasedataid") : item;
                    DynamicObject obj = basedata(type.getEntity(), v);
                    if (obj != null) {
                        DynamicObject row = new DynamicObject();
                        row.set("fbasedataid", obj);
                        row.set("fbasedataid_id", obj.getPkValue());
                        rows.add(row);
                    }
                }
                return rows;
            case BOOLEAN:
                return Boolean.TRUE.equals(Values.toBoolean(value));
            case DATE:
                return Values.toDate(value);
            case INTEGER:
                return value == null ? Integer.valueOf(0) : Values.toInteger(value);
            case LONG:
                return Values.toLong(value);
            case DECIMAL:
                return Values.toBigDecimal(value);
            default:
                return Values.toStr(value);
        }
    }

    /** The base data object of an id or an object, read from the entity store; null when absent. */
    private static DynamicObject basedata(String entity, Object value) {
        Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (id == null) {
            return null;
        }
        Map<String, Object> row = EntityStore.get().row(entity, id);
        if (row != null) {
            return EntityStore.get().toObject(entity, row, DEPTH);
        }
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    private static List<Object> items(Object value) {
        List<Object> out = new ArrayList<>();
        if (value == null) {
            return out;
        } else if (value instanceof Collection) {
            out.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                out.add(Array.get(value, i));
            }
        } else {
            out.add(value);
        }
        return out;
    }

    /** What makes two values of a field the same: ids for base data, the values otherwise. */
    private static Object identity(Object v) {
        if (v instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                Object o = row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row;
                ids.add(identity(o));
            }
            return ids;
        } else if (v instanceof DynamicObject) {
            return Values.key(((DynamicObject) v).getPkValue());
        }
        return Values.key(v);
    }

    // ---------------------------------------------------------------- entries

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        Map<String, ReportSettings.FieldType> fields = settings.getEntries().get(entryKey);
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = new DynamicObject();
            if (fields != null) {
                for (Map.Entry<String, ReportSettings.FieldType> f : fields.entrySet()) {
                    row.set(f.getKey(), initial(f.getValue()));
                }
            }
            rows.add(row);
            indexes[i] = rows.size() - 1;
            currentRows.put(entryKey, indexes[i]);
        }
        if (initDepth == 0 && plugin != null) {
            plugin.afterAddRow(new AfterAddRowEventArgs(new EntryProp(entryKey), indexes));
        }
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    /** An entry of the panel, as a property. */
    private static final class EntryProp implements IDataEntityProperty {

        private final String name;

        EntryProp(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public LocaleString getDisplayName() {
            return new LocaleString(name);
        }
    }
}
