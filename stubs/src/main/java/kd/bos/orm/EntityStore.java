// Stand-in for the host platform's database: one in-memory store of entities loaded from a JSON data
// file ({"refs": {field: entity}, "meta": {entity: {...}}, "data": {entity: [rows]}}). Queries read
// dotted paths: a list field gives one row per entry row, a field named in refs continues in the
// referenced entity's row with that id, and x.id is the id that x holds.
package kd.bos.orm;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Expr;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.Table;
import kd.bos.algo.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class EntityStore {

    private static EntityStore current = new EntityStore(new JSONObject());

    private final Map<String, String> refs = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> data = new LinkedHashMap<>();
    private final Map<String, Map<Object, Map<String, Object>>> byId = new HashMap<>();
    private final JSONObject meta;
    private final JSONObject settings;

    private EntityStore(JSONObject json) {
        JSONObject r = json.getJSONObject("refs");
        if (r != null) {
            for (String k : r.keySet()) {
                refs.put(k, r.getString(k));
            }
        }
        JSONObject d = json.getJSONObject("data");
        if (d != null) {
            for (String entity : d.keySet()) {
                List<Map<String, Object>> rows = new ArrayList<>();
                Map<Object, Map<String, Object>> index = new HashMap<>();
                for (Object o : d.getJSONArray(entity)) {
                    Map<String, Object> row = normalizeRow((JSONObject) o);
                    rows.add(row);
                    if (row.get("id") != null) {
                        index.put(Values.key(row.get("id")), row);
                    }
                }
                data.put(entity, rows);
                byId.put(entity, index);
            }
        }
        JSONObject m = json.getJSONObject("meta");
        meta = m == null ? new JSONObject() : m;
        settings = json;
    }

    /** The store every service reads. */
    public static EntityStore get() {
        return current;
    }

    public static EntityStore load(Path file) throws IOException {
        return load(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    public static EntityStore load(String json) {
        current = new EntityStore(JSON.parseObject(json));
        return current;
    }

    /** A top-level section of the data file other than refs, meta and data, e.g. the permission lists. */
    public JSONObject section(String name) {
        return settings.getJSONObject(name);
    }

    /** The meta of an entity: its name and its combo items; an empty object when the file has none. */
    public JSONObject meta(String entity) {
        JSONObject m = meta.getJSONObject(entity);
        return m == null ? new JSONObject() : m;
    }

    /** The entity a field refers to, or null. */
    public String ref(String entity, String field) {
        String r = refs.get(entity + "." + field);
        return r != null ? r : refs.get(field);
    }

    public boolean hasEntity(String entity) {
        return data.containsKey(entity);
    }

    public List<Map<String, Object>> rows(String entity) {
        List<Map<String, Object>> rows = data.get(entity);
        return rows == null ? new ArrayList<>() : rows;
    }

    public Map<String, Object> row(String entity, Object id) {
        Map<Object, Map<String, Object>> index = byId.get(entity);
        return index == null || id == null ? null : index.get(Values.key(id));
    }

    private static Map<String, Object> normalizeRow(JSONObject o) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : o.entrySet()) {
            row.put(e.getKey(), normalize(e.getValue()));
        }
        return row;
    }

    private static Object normalize(Object v) {
        if (v instanceof JSONObject) {
            return normalizeRow((JSONObject) v);
        } else if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object o : (JSONArray) v) {
                list.add(normalize(o));
            }
            return list;
        } else if (v instanceof Integer || v instanceof Long || v instanceof java.math.BigInteger) {
            return ((Number) v).longValue();
        } else if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        } else if (v instanceof String) {
            Date d = Values.parseDate((String) v);
            return d == null ? v : d;
        }
        return v;
    }

    // ---------------------------------------------------------------- queries

    /**
     * Runs a query: select items ({@code a, b.c as x, entry.material.number}), filters on the same
     * paths, an order ({@code "a desc, b"}) and a row limit (-1: all).
     */
    public DataSet query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return query(entity, selectFields, filters, null, null, orderBy, top);
    }

    /** A query with more filters whose names are first renamed, e.g. report columns to source paths. */
    public DataSet query(String entity, String selectFields, QFilter[] filters, QFilter[] renamedFilters,
        Function<String, String> rename) {
        return query(entity, selectFields, filters, renamedFilters, rename, null, -1);
    }

    private DataSet query(String entity, String selectFields, QFilter[] filters, QFilter[] renamedFilters,
        Function<String, String> rename, String orderBy, int top) {
        List<String> items = Table.items(selectFields);
        Expr[] exprs = new Expr[items.size()];
        String[] names = new String[items.size()];
        for (int i = 0; i < exprs.length; i++) {
            String[] item = Expr.selectItem(items.get(i));
            exprs[i] = Expr.parse(item[0]);
            names[i] = item[1];
        }
        List<Expr> conditions = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    conditions.add(Expr.parse(f.toString()));
                }
            }
        }
        int plain = conditions.size();
        if (renamedFilters != null) {
            for (QFilter f : renamedFilters) {
                if (f != null) {
                    conditions.add(Expr.parse(f.toString()));
                }
            }
        }
        List<String[]> orders = new ArrayList<>();
        List<Expr> orderExprs = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String o : Table.items(orderBy)) {
                String[] parts = o.trim().split("\\s+");
                orders.add(parts);
                orderExprs.add(Expr.parse(parts[0]));
            }
        }
        Set<String> used = new LinkedHashSet<>();
        for (Expr e : exprs) {
            e.names(used);
        }
        for (int i = 0; i < conditions.size(); i++) {
            Set<String> condNames = new LinkedHashSet<>();
            conditions.get(i).names(condNames);
            for (String n : condNames) {
                used.add(i < plain ? n : rename.apply(n));
            }
        }
        for (Expr e : orderExprs) {
            e.names(used);
        }
        List<Object[]> result = new ArrayList<>();
        List<Object[]> sortKeys = new ArrayList<>();
        for (Map<String, Object> row : rows(entity)) {
            for (Map<String, Map<String, Object>> ctx : contexts(row, used)) {
                Function<String, Object> resolver = name -> resolve(entity, row, ctx, name);
                Function<String, Object> renamed = rename == null ? resolver : name -> resolver.apply(rename.apply(name));
                boolean ok = true;
                for (int i = 0; i < conditions.size(); i++) {
                    if (!conditions.get(i).test(i < plain ? resolver : renamed)) {
                        ok = false;
                        break;
                    }
                }
                if (!ok) {
                    continue;
                }
                Object[] v = new Object[exprs.length];
                for (int i = 0; i < exprs.length; i++) {
                    v[i] = exprs[i].eval(resolver);
                }
                Object[] k = new Object[orderExprs.size()];
                for (int i = 0; i < k.length; i++) {
                    k[i] = orderExprs.get(i).eval(resolver);
                }
                result.add(v);
                sortKeys.add(k);
            }
        }
        if (!orders.isEmpty()) {
            List<Integer> idx = new ArrayList<>();
            for (int i = 0; i < result.size(); i++) {
                idx.add(i);
            }
            Comparator<Integer> cmp = (a, b) -> 0;
            for (int i = 0; i < orders.size(); i++) {
                int n = i;
                boolean desc = orders.get(i).length > 1 && "desc".equalsIgnoreCase(orders.get(i)[1]);
                Comparator<Integer> one = (a, b) -> Values.compare(sortKeys.get(a)[n], sortKeys.get(b)[n]);
                cmp = cmp.thenComparing(desc ? one.reversed() : one);
            }
            idx.sort(cmp);
            List<Object[]> sorted = new ArrayList<>();
            for (int i : idx) {
                sorted.add(result.get(i));
            }
            result = sorted;
        }
        if (top >= 0 && result.size() > top) {
            result = new ArrayList<>(result.subList(0, top));
        }
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], typeOf(entity, exprs[i], result, i));
        }
        return new DataSet(new Table(new RowMeta(fields), result));
    }

    /** A column's type: from its values, else from any row of the entity, else String. */
    private DataType typeOf(String entity, Expr expr, List<Object[]> result, int col) {
        for (Object[] r : result) {
            if (r[col] != null) {
                return DataType.of(r[col]);
            }
        }
        Set<String> used = new LinkedHashSet<>();
        expr.names(used);
        for (Map<String, Object> row : rows(entity)) {
            for (Map<String, Map<String, Object>> ctx : contexts(row, used)) {
                Object v = expr.eval(name -> resolve(entity, row, ctx, name));
                if (v != null) {
                    return DataType.of(v);
                }
            }
        }
        return expr.type(name -> DataType.StringType);
    }

    /** One context per combination of the entry rows that the names cross; an empty list gives one null entry. */
    private List<Map<String, Map<String, Object>>> contexts(Map<String, Object> row, Set<String> names) {
        Set<String> lists = new LinkedHashSet<>();
        for (String name : names) {
            Object cur = row;
            StringBuilder prefix = new StringBuilder();
            for (String seg : name.split("\\.")) {
                if (!(cur instanceof Map)) {
                    break;
                }
                Object v = get((Map<?, ?>) cur, seg);
                if (prefix.length() > 0) {
                    prefix.append('.');
                }
                prefix.append(seg);
                if (isEntryList(v)) {
                    lists.add(prefix.toString());
                    List<?> l = (List<?>) v;
                    cur = l.isEmpty() ? null : l.get(0);
                } else {
                    cur = v instanceof Map ? v : null;
                }
            }
        }
        List<Map<String, Map<String, Object>>> out = new ArrayList<>();
        out.add(new HashMap<>());
        for (String list : lists) {
            List<Map<String, Map<String, Object>>> next = new ArrayList<>();
            for (Map<String, Map<String, Object>> ctx : out) {
                int dot = list.lastIndexOf('.');
                Map<String, Object> parent = dot < 0 ? row : ctx.get(list.substring(0, dot));
                Object v = parent == null ? null : get(parent, list.substring(dot + 1));
                List<?> elems = v instanceof List ? (List<?>) v : new ArrayList<>();
                if (elems.isEmpty()) {
                    Map<String, Map<String, Object>> c = new HashMap<>(ctx);
                    c.put(list, null);
                    next.add(c);
                }
                for (Object e : elems) {
                    Map<String, Map<String, Object>> c = new HashMap<>(ctx);
                    c.put(list, castMap(e));
                    next.add(c);
                }
            }
            out = next;
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }

    private static boolean isEntryList(Object v) {
        return v instanceof List && (((List<?>) v).isEmpty() || ((List<?>) v).get(0) instanceof Map);
    }

    private static Object get(Map<?, ?> map, String key) {
        Object v = map.get(key);
        if (v == null && !map.containsKey(key)) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (key.equalsIgnoreCase(String.valueOf(e.getKey()))) {
                    return e.getValue();
                }
            }
        }
        return v;
    }

    /** Reads a dotted path from an entity row within the chosen entry rows. */
    private Object resolve(String entity, Map<String, Object> row, Map<String, Map<String, Object>> ctx, String path) {
        String[] segs = path.split("\\.");
        Map<String, Object> cur = row;
        String curEntity = entity;
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segs.length; i++) {
            if (cur == null) {
                return null;
            }
            String seg = segs[i];
            Object v = get(cur, seg);
            boolean last = i == segs.length - 1;
            if (prefix != null) {
                prefix.append(prefix.length() > 0 ? "." : "").append(seg);
            }
            if (isEntryList(v)) {
                if (last) {
                    return v;
                }
                cur = prefix == null ? null : ctx.get(prefix.toString());
                continue;
            }
            if (last) {
                return v instanceof Map ? get((Map<?, ?>) v, "id") : v;
            }
            if (v instanceof Map) {
                cur = castMap(v);
                continue;
            }
            String refEntity = ref(curEntity, seg);
            if (i + 2 == segs.length && "id".equalsIgnoreCase(segs[i + 1]) && (refEntity != null || v == null)) {
                return v;
            }
            if (refEntity == null) {
                return null;
            }
            cur = row(refEntity, v);
            curEntity = refEntity;
            prefix = null;
        }
        return null;
    }

    // ---------------------------------------------------------------- objects

    /** The rows of an entity that pass the filters, as whole objects. */
    public List<DynamicObject> load(String entity, QFilter[] filters) {
        DataSet ids = query(entity, "id", filters, null, -1);
        Set<Object> seen = new LinkedHashSet<>();
        for (kd.bos.algo.Row r : ids) {
            seen.add(Values.key(r.get(0)));
        }
        List<DynamicObject> out = new ArrayList<>();
        for (Map<String, Object> row : rows(entity)) {
            if (seen.contains(Values.key(row.get("id")))) {
                out.add(toObject(entity, row, 3));
            }
        }
        return out;
    }

    /** An entity row as an object: referenced rows become objects too, down to the given depth. */
    public DynamicObject toObject(String entity, Map<String, Object> row, int depth) {
        DynamicObject obj = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(entity));
        for (Map.Entry<String, Object> e : row.entrySet()) {
            obj.set(e.getKey(), toValue(entity, e.getKey(), e.getValue(), depth));
        }
        return obj;
    }

    private Object toValue(String entity, String field, Object v, int depth) {
        if (isEntryList(v)) {
            DynamicObjectCollection coll = new DynamicObjectCollection();
            for (Object e : (List<?>) v) {
                coll.add(toObject(entity + "." + field, castMap(e), depth));
            }
            return coll;
        }
        String refEntity = ref(entity, field);
        if (refEntity != null && depth > 0) {
            if (v instanceof List) {
                DynamicObjectCollection coll = new DynamicObjectCollection();
                for (Object id : (List<?>) v) {
                    Map<String, Object> r = row(refEntity, id);
                    if (r != null) {
                        DynamicObject item = new DynamicObject();
                        item.set("fbasedataid", toObject(refEntity, r, depth - 1));
                        item.set("fbasedataid_id", id);
                        coll.add(item);
                    }
                }
                return coll;
            }
            Map<String, Object> r = row(refEntity, v);
            return r == null ? null : toObject(refEntity, r, depth - 1);
        }
        return v;
    }
}
