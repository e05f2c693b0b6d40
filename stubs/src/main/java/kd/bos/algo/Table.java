// Stand-in for the host platform's algo engine: the in-memory table behind DataSet and DataSetX.
// Every operation computes for real and returns a new table.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class Table {

    public final RowMeta meta;
    public final List<Object[]> rows;

    public Table(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** The names resolver over one row. */
    public Function<String, Object> names(Object[] row) {
        return name -> row[meta.getFieldIndex(name)];
    }

    public Function<String, DataType> types() {
        return name -> meta.getDataType(meta.getFieldIndex(name));
    }

    public Table copy() {
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            out.add(r.clone());
        }
        return new Table(meta, out);
    }

    /** Flattens select items, each of which may itself be a comma list. */
    public static List<String> items(String... items) {
        List<String> out = new ArrayList<>();
        for (String item : items) {
            if (item != null) {
                for (String s : Expr.splitList(item)) {
                    if (!s.isEmpty()) {
                        out.add(s);
                    }
                }
            }
        }
        return out;
    }

    public Table select(String... selectItems) {
        List<String> items = items(selectItems);
        Expr[] exprs = new Expr[items.size()];
        Field[] fields = new Field[items.size()];
        for (int i = 0; i < exprs.length; i++) {
            String[] item = Expr.selectItem(items.get(i));
            exprs[i] = Expr.parse(item[0]);
            fields[i] = new Field(item[1], exprs[i].type(types()));
        }
        RowMeta out = new RowMeta(fields);
        List<Object[]> result = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] v = new Object[exprs.length];
            Function<String, Object> names = names(r);
            for (int i = 0; i < exprs.length; i++) {
                v[i] = Values.convert(exprs[i].eval(names), fields[i].getDataType());
            }
            result.add(v);
        }
        return new Table(out, result);
    }

    public Table filter(String expr) {
        Expr e = Expr.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (e.test(names(r))) {
                out.add(r);
            }
        }
        return new Table(meta, out);
    }

    public Table addFields(Field[] fields, Object[][] perRow) {
        Field[] all = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + fields.length);
        System.arraycopy(fields, 0, all, meta.getFieldCount(), fields.length);
        List<Object[]> out = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Object[] v = Arrays.copyOf(rows.get(i), all.length);
            System.arraycopy(perRow[i], 0, v, meta.getFieldCount(), fields.length);
            out.add(v);
        }
        return new Table(new RowMeta(all), out);
    }

    public Table addFields(String[] exprs, String[] names) {
        Expr[] parsed = new Expr[exprs.length];
        Field[] fields = new Field[exprs.length];
        for (int i = 0; i < exprs.length; i++) {
            parsed[i] = Expr.parse(exprs[i]);
            fields[i] = new Field(names[i], parsed[i].type(types()));
        }
        Object[][] values = new Object[rows.size()][];
        for (int r = 0; r < rows.size(); r++) {
            values[r] = new Object[exprs.length];
            for (int i = 0; i < exprs.length; i++) {
                values[r][i] = Values.convert(parsed[i].eval(names(rows.get(r))), fields[i].getDataType());
            }
        }
        return addFields(fields, values);
    }

    public Table removeFields(String... names) {
        List<String> keep = new ArrayList<>();
        List<String> drop = new ArrayList<>();
        for (String n : names) {
            drop.add(n.trim().toLowerCase());
        }
        for (String n : meta.getFieldNames()) {
            if (!drop.contains(n.toLowerCase())) {
                keep.add(n);
            }
        }
        return select(keep.toArray(new String[0]));
    }

    /**
     * Appends the rows of others, matched by field name; fields they lack stay null. A whole-number
     * field becomes decimal when another table holds it as decimal.
     */
    public Table union(Table... others) {
        List<Object[]> out = new ArrayList<>(rows);
        Field[] fields = meta.getFields().clone();
        for (int i = 0; i < fields.length; i++) {
            DataType type = fields[i].getDataType();
            for (Table t : others) {
                int j = t.meta.getFieldIndex(fields[i].getName(), false);
                if ((type == DataType.IntegerType || type == DataType.LongType) && j >= 0
                    && t.meta.getDataType(j) == DataType.BigDecimalType) {
                    fields[i] = new Field(fields[i].getName(), DataType.BigDecimalType);
                }
            }
        }
        for (Table t : others) {
            int[] map = new int[meta.getFieldCount()];
            for (int i = 0; i < map.length; i++) {
                map[i] = t.meta.getFieldIndex(meta.getFieldName(i), false);
            }
            for (Object[] r : t.rows) {
                Object[] v = new Object[map.length];
                for (int i = 0; i < map.length; i++) {
                    v[i] = map[i] < 0 ? null : r[map[i]];
                }
                out.add(v);
            }
        }
        return new Table(new RowMeta(fields), out);
    }

    public Table orderBy(String... orders) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String item : items(orders)) {
            String[] parts = item.trim().split("\\s+");
            int idx = meta.getFieldIndex(parts[0]);
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Object[]> one = (a, b) -> Values.compare(a[idx], b[idx]);
            cmp = cmp.thenComparing(desc ? one.reversed() : one);
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.sort(cmp);
        return new Table(meta, out);
    }

    /** The rows of each group, in the order each group first appears; a key may be {@code expr as alias}. */
    public Map<List<Object>, List<Object[]>> groups(String... keys) {
        Expr[] exprs = keyExprs(keys);
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : rows) {
            List<Object> key = new ArrayList<>(exprs.length);
            Function<String, Object> names = names(r);
            for (Expr e : exprs) {
                key.add(Values.key(e.eval(names)));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        return groups;
    }

    private static Expr[] keyExprs(String... keys) {
        List<String> items = items(keys);
        Expr[] exprs = new Expr[items.size()];
        for (int i = 0; i < exprs.length; i++) {
            exprs[i] = Expr.parse(Expr.selectItem(items.get(i))[0]);
        }
        return exprs;
    }

    /** Groups by keys and aggregates: each aggregate is {kind, field, payload-or-alias}. */
    public Table aggregate(String[] keys, List<String[]> aggs) {
        List<String> names = items(keys);
        Expr[] keyExprs = keyExprs(keys);
        List<Field> fields = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            fields.add(new Field(Expr.selectItem(names.get(i))[1], keyExprs[i].type(types())));
        }
        for (String[] a : aggs) {
            Field src = meta.getField("maxP".equals(a[0]) || "minP".equals(a[0]) ? a[2] : a[1]);
            String out = "maxP".equals(a[0]) || "minP".equals(a[0]) ? a[2] : a[2] != null ? a[2] : a[1];
            DataType type = "count".equals(a[0]) ? DataType.LongType
                : "sum".equals(a[0]) && src.getDataType() != DataType.LongType
                    && src.getDataType() != DataType.IntegerType ? DataType.BigDecimalType : src.getDataType();
            fields.add(new Field(out, type));
        }
        Map<List<Object>, List<Object[]>> groups = groups(keys);
        List<Object[]> result = new ArrayList<>();
        for (List<Object[]> group : groups.values()) {
            Object[] v = new Object[fields.size()];
            Function<String, Object> first = names(group.get(0));
            for (int i = 0; i < keyExprs.length; i++) {
                v[i] = keyExprs[i].eval(first);
            }
            for (int j = 0; j < aggs.size(); j++) {
                v[names.size() + j] = Values.convert(aggregateOne(aggs.get(j), group), fields.get(names.size() + j).getDataType());
            }
            result.add(v);
        }
        return new Table(new RowMeta(fields.toArray(new Field[0])), result);
    }

    private Object aggregateOne(String[] agg, List<Object[]> group) {
        int idx = meta.getFieldIndex(agg[1]);
        switch (agg[0]) {
            case "count":
                return (long) group.size();
            case "sum": {
                BigDecimal sum = BigDecimal.ZERO;
                for (Object[] r : group) {
                    if (r[idx] != null) {
                        sum = sum.add(Values.toBigDecimal(r[idx]));
                    }
                }
                return sum;
            }
            default: {
                boolean max = agg[0].startsWith("max");
                Object[] best = null;
                for (Object[] r : group) {
                    if (r[idx] != null && (best == null
                        || (max ? Values.compare(r[idx], best[idx]) > 0 : Values.compare(r[idx], best[idx]) < 0))) {
                        best = r;
                    }
                }
                if (best == null) {
                    return null;
                }
                return agg[0].endsWith("P") ? best[meta.getFieldIndex(agg[2])] : best[idx];
            }
        }
    }

    /**
     * Joins two tables on pairs of equal fields; a left join keeps unmatched left rows with nulls.
     * Each select item may carry {@code as alias}.
     */
    public static Table join(Table left, Table right, boolean leftJoin, List<String[]> on, String[] leftSelect,
        String[] rightSelect) {
        List<String> ls = items(leftSelect);
        List<String> rs = items(rightSelect);
        List<Field> fields = new ArrayList<>();
        int[] li = new int[ls.size()];
        int[] ri = new int[rs.size()];
        for (int i = 0; i < li.length; i++) {
            String[] item = Expr.selectItem(ls.get(i));
            li[i] = left.meta.getFieldIndex(item[0]);
            fields.add(new Field(item[1], left.meta.getDataType(li[i])));
        }
        for (int i = 0; i < ri.length; i++) {
            String[] item = Expr.selectItem(rs.get(i));
            ri[i] = right.meta.getFieldIndex(item[0]);
            fields.add(new Field(item[1], right.meta.getDataType(ri[i])));
        }
        String[] lk = new String[on.size()];
        String[] rk = new String[on.size()];
        for (int i = 0; i < on.size(); i++) {
            lk[i] = on.get(i)[0];
            rk[i] = on.get(i)[1];
        }
        Map<List<Object>, List<Object[]>> index = right.groups(rk);
        int[] lki = new int[lk.length];
        for (int i = 0; i < lk.length; i++) {
            lki[i] = left.meta.getFieldIndex(lk[i]);
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] l : left.rows) {
            List<Object> key = new ArrayList<>();
            boolean hasNull = false;
            for (int i : lki) {
                key.add(Values.key(l[i]));
                hasNull |= l[i] == null;
            }
            List<Object[]> matches = hasNull ? null : index.get(key);
            if (matches == null || matches.isEmpty()) {
                if (leftJoin) {
                    matches = new ArrayList<>();
                    matches.add(null);
                } else {
                    continue;
                }
            }
            for (Object[] r : matches) {
                Object[] v = new Object[fields.size()];
                for (int i = 0; i < li.length; i++) {
                    v[i] = l[li[i]];
                }
                for (int i = 0; i < ri.length; i++) {
                    v[li.length + i] = r == null ? null : r[ri[i]];
                }
                result.add(v);
            }
        }
        return new Table(new RowMeta(fields.toArray(new Field[0])), result);
    }

    /** Builds a table from rows, typing each field by its first non-null value. */
    public static Table of(String[] names, List<Object[]> rows) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            Object sample = null;
            for (Object[] r : rows) {
                if (r[i] != null) {
                    sample = r[i];
                    break;
                }
            }
            fields[i] = new Field(names[i], DataType.of(sample));
        }
        return new Table(new RowMeta(fields), rows);
    }
}
