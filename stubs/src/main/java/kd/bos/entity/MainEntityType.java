// Stand-in for the host platform's metadata: an entity's name and properties, read from the entity
// store: fields named in refs are base data, fields with combo items in the meta are combos, date
// values make date fields, and the rest are text.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.EntityStore;

public class MainEntityType {

    private final String name;
    private final LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public MainEntityType(String name) {
        this.name = name;
        EntityStore store = EntityStore.get();
        JSONObject meta = store.meta(name);
        this.displayName = new LocaleString(meta.getString("name") == null ? name : meta.getString("name"));
        Map<String, Object> samples = new LinkedHashMap<>();
        for (Map<String, Object> row : store.rows(name)) {
            for (Map.Entry<String, Object> e : row.entrySet()) {
                if (samples.get(e.getKey()) == null) {
                    samples.put(e.getKey(), e.getValue());
                }
            }
        }
        JSONObject combos = meta.getJSONObject("combos");
        if (combos != null) {
            for (String field : combos.keySet()) {
                samples.putIfAbsent(field, null);
            }
        }
        for (Map.Entry<String, Object> e : samples.entrySet()) {
            String field = e.getKey();
            String ref = store.ref(name, field);
            if (combos != null && combos.containsKey(field)) {
                List<ValueMapItem> items = new ArrayList<>();
                JSONObject c = combos.getJSONObject(field);
                for (String value : c.keySet()) {
                    items.add(new ValueMapItem(value, c.getString(value)));
                }
                properties.add(new ComboProp(field, field, items));
            } else if (ref != null) {
                properties.add(new BasedataProp(field, field, ref));
            } else if (e.getValue() instanceof Date) {
                properties.add(new DateTimeProp(field, field));
            } else {
                properties.add(new TextProp(field, field));
            }
        }
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The fields by name; the primary key "id" is no field. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : properties) {
            if (!"id".equals(p.getName())) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** The property of a name; a dotted name gives its first segment's property. */
    public IDataEntityProperty findProperty(String property) {
        return property == null ? null : properties.get(property.split("\\.")[0]);
    }
}
