// Stand-in for the host platform's serialization of data entities: objects to text and back.
package kd.bos.servicehelper.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Writes objects as JSON that keeps their types: nested objects and collections, dates, decimals
 * and longs come back as they went in.
 */
public final class DynamicObjectSerializeUtil {

    private DynamicObjectSerializeUtil() {
    }

    /**
     * entityType is ignored when writing, unlike the platform, which writes the properties by the
     * given type; each object here records its own entity name instead.
     */
    public static String serialize(Object[] objects, MainEntityType entityType) {
        JSONArray out = new JSONArray();
        for (Object o : objects) {
            out.add(encode(o));
        }
        return out.toJSONString();
    }

    /** The objects back; the top-level ones get the given type. */
    public static Object[] deserialize(String text, MainEntityType entityType) {
        JSONArray in = JSON.parseArray(text);
        Object[] out = new Object[in.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = decode(in.get(i), entityType);
        }
        return out;
    }

    private static Object encode(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Integer) {
            return v;
        } else if (v instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            for (DynamicObject o : (DynamicObjectCollection) v) {
                rows.add(encode(o));
            }
            return tagged("$rows", rows);
        } else if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) v;
            JSONObject values = new JSONObject();
            for (Map.Entry<String, Object> e : obj.values().entrySet()) {
                values.put(e.getKey(), encode(e.getValue()));
            }
            JSONObject o = tagged("$object", values);
            o.put("$entity", obj.getDataEntityType() == null ? null : obj.getDataEntityType().getName());
            return o;
        } else if (v instanceof Collection) {
            JSONArray items = new JSONArray();
            for (Object o : (Collection<?>) v) {
                items.add(encode(o));
            }
            return tagged("$list", items);
        } else if (v instanceof Date) {
            return tagged("$date", ((Date) v).getTime());
        } else if (v instanceof BigDecimal) {
            return tagged("$decimal", ((BigDecimal) v).toPlainString());
        } else if (v instanceof Long) {
            return tagged("$long", v.toString());
        }
        return v.toString();
    }

    private static JSONObject tagged(String tag, Object value) {
        JSONObject o = new JSONObject();
        o.put(tag, value);
        return o;
    }

    private static Object decode(Object v, MainEntityType type) {
        if (!(v instanceof JSONObject)) {
            return v;
        }
        JSONObject o = (JSONObject) v;
        if (o.containsKey("$rows")) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object r : o.getJSONArray("$rows")) {
                rows.add((DynamicObject) decode(r, null));
            }
            return rows;
        } else if (o.containsKey("$object")) {
            String entity = o.getString("$entity");
            MainEntityType t = type != null ? type : entity == null ? null : EntityMetadataCache.getDataEntityType(entity);
            DynamicObject obj = new DynamicObject(t);
            JSONObject values = o.getJSONObject("$object");
            for (String key : values.keySet()) {
                obj.set(key, decode(values.get(key), null));
            }
            return obj;
        } else if (o.containsKey("$list")) {
            List<Object> items = new ArrayList<>();
            for (Object i : o.getJSONArray("$list")) {
                items.add(decode(i, null));
            }
            return items;
        } else if (o.containsKey("$date")) {
            return new Date(o.getLongValue("$date"));
        } else if (o.containsKey("$decimal")) {
            return new BigDecimal(o.getString("$decimal"));
        } else if (o.containsKey("$long")) {
            return Long.valueOf(o.getString("$long"));
        }
        return o;
    }
}
