// Stand-in for the host platform's report engine: runs one report from its settings through its data
// handle: blocks, union, grouping, transforms and columns (DESIGN.md, "kd.bplat.scmc.report").
package kd.bplat.scmc.report.core;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.Table;
import kd.bos.algo.Values;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupbyDataSetX;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;

/**
 * Settings of an engine report (the report's JSON settings file):
 * <pre>
 * "dataHandle": "class of the IReportDataHandle" (optional),
 * "repoEntity": "the report's entity",
 * "bigTableCols": [{"col": "material", "calType": "A", "type": "bd_material"}, ...],
 * "srcBlocks": [{"srcEntity": "...", "type": "...", "enable": true,
 *                "repoColFullSrcColMap": {"col": "path"}, "repoColSrcColMap": {"col": "field"},
 *                "defVals": {"col": "expression"}, "dataFs": "expression",
 *                "transforms": ["IDataXTransform class", ...]}],
 * "afterUnion": ["IDataXTransform class", ...], "afterGroup": [...], "result": ["IDataTransform class", ...],
 * "columns": {"periodbeginprice": "decimal", ...}
 * </pre>
 * The report list's designed columns are the big-table columns and the repo entity's other fields
 * named in "columns" (types as below); the handle's buildShowColumn gets those the result holds, in
 * its order. Key columns of calc type "A" are always fetched; the others when the filter asks.
 * A big-table column's optional "type" (decimal, integer, long, date, boolean, text; any other word
 * is a base data entity, held as its id) is the type of the repo entity's field: every block's rows
 * carry the column in that type, also where the block leaves it null, and a base data column is
 * shown as a base data column of that entity. A default value in double quotes is a text constant.
 * Transform classes named here are built with the constructor whose parameters the engine can fill:
 * the ctx, a custom param of the parameter's type, and the block's source entity for a String.
 */
public class ReportEngine {

    private final JSONObject settings;
    private final IReportDataHandle handle;
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private final Map<String, DataType> colTypes = new HashMap<>();
    private final Map<String, String> colEntities = new HashMap<>();
    private final Set<String> designed = new HashSet<>();

    public ReportEngine(JSONObject settings) {
        this.settings = settings;
        String handleClass = settings.getString("dataHandle");
        this.handle = handleClass == null ? new IReportDataHandle() { } : (IReportDataHandle) newInstance(handleClass);
    }

    /** The columns of the last run, as the handle built them. */
    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    /**
     * Runs the report: the custom params, the key columns ({@code ",a,b,"} texts) and the user's
     * filter on report columns come from the query.
     */
    public DataSet run(Map<String, Object> customParam, String showKeyCols, String sumKeyCols, String showQtyCols,
        QFilter commonFs) {
        ReportConf conf = conf();
        ReportDataCtx ctx = new ReportDataCtx(customParam, conf);
        ctx.getShowKeyCols().addAll(split(showKeyCols));
        ctx.getSumKeyCols().addAll(split(sumKeyCols));
        ctx.getShowQtyCols().addAll(split(showQtyCols));
        ctx.setCommonFs(commonFs);
        for (int i = 0; i < conf.getSrcBlockConf().size(); i++) {
            SrcBlockConf block = conf.getSrcBlockConf().get(i);
            for (Object t : array(settings.getJSONArray("srcBlocks").getJSONObject(i), "transforms")) {
                block.getDataTransform().add((IDataXTransform) build((String) t, ctx, customParam, block.getSrcEntity()));
            }
        }

        handle.setupCtx(ctx);
        handle.modifyBlocks(conf.getSrcBlockConf(), ctx);
        List<SrcBlockConf> blocks = ctx.getReportConf().getSrcBlockConf();
        Set<String> repoColFilter = new LinkedHashSet<>(ctx.getShowKeyCols());
        if (ctx.getSumKeyCols() != null) {
            repoColFilter.addAll(ctx.getSumKeyCols());
        }
        repoColFilter.addAll(ctx.getShowQtyCols());
        handle.handleBigtableCols(repoColFilter, ctx);
        List<String> cols = new ArrayList<>();
        for (BigTableColConf col : conf.getBigTableColConf()) {
            if (repoColFilter.isEmpty() || repoColFilter.contains(col.getCol()) || "A".equals(col.getCalType())) {
                cols.add(col.getCol());
            }
        }
        for (String col : repoColFilter) {
            if (!cols.contains(col)) {
                cols.add(col);
            }
        }

        DataSetX union = null;
        for (SrcBlockConf block : blocks) {
            if (!block.isEnbale()) {
                continue;
            }
            DataSetX data = queryBlock(block, cols, ctx);
            for (IDataXTransform t : block.getDataTransform()) {
                data = t.doTransform(data);
            }
            union = union == null ? data : union.union(data);
        }
        if (union == null) {
            Field[] fields = new Field[cols.size()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(cols.get(i), DataType.StringType);
            }
            union = new DataSetX(new Table(new RowMeta(fields), new ArrayList<>()));
        }

        List<IDataXTransform> afterUnion = new ArrayList<>();
        handle.transFormAfterUnion(afterUnion, ctx);
        for (Object t : array(settings, "afterUnion")) {
            afterUnion.add((IDataXTransform) build((String) t, ctx, customParam, null));
        }
        for (IDataXTransform t : afterUnion) {
            union = t.doTransform(union);
        }

        handle.beforeGroupData(ctx);
        if (ctx.getGroupPlans() != null && !ctx.getGroupPlans().isEmpty()) {
            DataSetX grouped = null;
            for (GroupPlan plan : ctx.getGroupPlans()) {
                GroupbyDataSetX g = union.groupBy(plan.getKeyCols().toArray(new String[0]));
                for (String qty : plan.getQtyCols()) {
                    g = g.sum(qty);
                }
                grouped = grouped == null ? g.finish() : grouped.union(g.finish());
            }
            union = grouped;
        }

        List<IDataXTransform> afterGroup = new ArrayList<>();
        handle.transFormAfterGroup(afterGroup, ctx);
        for (Object t : array(settings, "afterGroup")) {
            afterGroup.add((IDataXTransform) build((String) t, ctx, customParam, null));
        }
        for (IDataXTransform t : afterGroup) {
            union = t.doTransform(union);
        }

        DataSet result = new DataSet(union.table());
        List<IDataTransform> resultTransforms = new ArrayList<>();
        handle.transformResult(resultTransforms, ctx);
        for (Object t : array(settings, "result")) {
            resultTransforms.add((IDataTransform) build((String) t, ctx, customParam, null));
        }
        for (IDataTransform t : resultTransforms) {
            result = t.doTransform(result);
        }

        List<AbstractReportColumn> built = new ArrayList<>();
        RowMeta meta = result.getRowMeta();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            if (!designed.contains(meta.getFieldName(i))) {
                continue;
            }
            ReportColumn col = new ReportColumn();
            col.setFieldKey(meta.getFieldName(i));
            col.setCaption(new LocaleString(meta.getFieldName(i)));
            col.setFieldType(fieldType(meta.getDataType(i)));
            if (colEntities.containsKey(meta.getFieldName(i))) {
                col.setFieldType("basedata");
                col.setEntityId(colEntities.get(meta.getFieldName(i)));
            }
            built.add(col);
        }
        columns = handle.buildShowColumn(built, ctx);
        return result;
    }

    private static String fieldType(DataType type) {
        if (type == DataType.BigDecimalType) {
            return "decimal";
        } else if (type == DataType.LongType || type == DataType.IntegerType) {
            return "integer";
        } else if (type == DataType.DateType) {
            return "date";
        } else if (type == DataType.BooleanType) {
            return "boolean";
        }
        return "text";
    }

    /** Queries a block's source entity: each column through its source path, else its default, else null. */
    private DataSetX queryBlock(SrcBlockConf block, List<String> cols, ReportDataCtx ctx) {
        Map<String, String> full = block.getRepoColFullSrcColMap();
        List<String> select = new ArrayList<>();
        for (String col : cols) {
            if (full.containsKey(col)) {
                select.add(full.get(col) + " as " + col);
            } else if (block.getDefVals().containsKey(col)) {
                select.add(defVal(block.getDefVals().get(col)) + " as " + col);
            } else {
                select.add("null as " + col);
            }
        }
        List<QFilter> repoFilters = new ArrayList<>();
        if (ctx.getFixedFs() != null) {
            repoFilters.addAll(ctx.getFixedFs());
        }
        repoFilters.add(ctx.getCommonFs());
        repoFilters.add(block.getUserFs());
        Function<String, String> rename = name -> {
            String[] segs = name.split("\\.", 2);
            String path = full.get(segs[0]);
            if (path == null) {
                return name;
            }
            if (segs.length == 1) {
                return path;
            }
            return (path.endsWith(".id") ? path.substring(0, path.length() - 3) : path) + "." + segs[1];
        };
        QFilter[] dataFs = block.getDataFs() == null ? new QFilter[0] : block.getDataFs().toArray();
        DataSet rows = EntityStore.get().query(block.getSrcEntity(), String.join(",", select), dataFs,
            repoFilters.toArray(new QFilter[0]), rename);
        return new DataSetX(typed(rows.table()));
    }

    /** A default value as an expression; a text in double quotes, e.g. "\"initbalance\"", is that text. */
    private static String defVal(Object v) {
        if (v instanceof String) {
            String s = (String) v;
            return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")
                ? kd.bos.algo.Expr.literal(s.substring(1, s.length() - 1)) : s;
        }
        return kd.bos.algo.Expr.literal(v);
    }

    /** The block's rows with the typed big-table columns in their types. */
    private Table typed(Table table) {
        Field[] fields = table.meta.getFields().clone();
        for (int i = 0; i < fields.length; i++) {
            DataType type = colTypes.get(fields[i].getName());
            if (type != null) {
                fields[i] = new Field(fields[i].getName(), type);
            }
        }
        List<Object[]> rows = new ArrayList<>(table.rows.size());
        for (Object[] r : table.rows) {
            Object[] v = new Object[r.length];
            for (int i = 0; i < v.length; i++) {
                v[i] = Values.convert(r[i], fields[i].getDataType());
            }
            rows.add(v);
        }
        return new Table(new RowMeta(fields), rows);
    }

    private ReportConf conf() {
        ReportConf conf = new ReportConf();
        conf.setRepoEntity(settings.getString("repoEntity"));
        for (Object o : array(settings, "bigTableCols")) {
            JSONObject c = (JSONObject) o;
            conf.getBigTableColConf().add(new BigTableColConf(c.getString("col"), c.getString("calType")));
            designed.add(c.getString("col"));
            String type = c.getString("type");
            if (type != null) {
                DataType dataType = dataType(type);
                colTypes.put(c.getString("col"), dataType == null ? DataType.LongType : dataType);
                if (dataType == null) {
                    colEntities.put(c.getString("col"), type);
                }
            }
        }
        JSONObject columns = settings.getJSONObject("columns");
        if (columns != null) {
            for (String col : columns.keySet()) {
                designed.add(col);
                if (dataType(columns.getString(col)) == null) {
                    colEntities.put(col, columns.getString(col));
                }
            }
        }
        List<SrcBlockConf> blocks = new ArrayList<>();
        for (Object o : array(settings, "srcBlocks")) {
            JSONObject b = (JSONObject) o;
            SrcBlockConf block = new SrcBlockConf();
            block.setSrcEntity(b.getString("srcEntity"));
            block.setType(b.getString("type"));
            block.setEnbale(!Boolean.FALSE.equals(b.getBoolean("enable")));
            JSONObject full = b.getJSONObject("repoColFullSrcColMap");
            JSONObject src = b.getJSONObject("repoColSrcColMap");
            JSONObject defs = b.getJSONObject("defVals");
            if (full != null) {
                full.forEach((k, v) -> block.getRepoColFullSrcColMap().put(k, String.valueOf(v)));
            }
            if (src != null) {
                src.forEach((k, v) -> block.getRepoColSrcColMap().put(k, String.valueOf(v)));
            }
            if (defs != null) {
                block.getDefVals().putAll(defs);
            }
            if (b.getString("dataFs") != null) {
                block.setDataFs(QFilter.of(b.getString("dataFs")));
            }
            blocks.add(block);
        }
        conf.setSrcBlockConf(blocks);
        return conf;
    }

    /** The data type of a plain type word; null for a base data entity. */
    private static DataType dataType(String type) {
        switch (type) {
            case "decimal":
                return DataType.BigDecimalType;
            case "integer":
                return DataType.IntegerType;
            case "long":
                return DataType.LongType;
            case "date":
                return DataType.DateType;
            case "boolean":
                return DataType.BooleanType;
            case "text":
                return DataType.StringType;
            default:
                return null;
        }
    }

    private static JSONArray array(JSONObject obj, String key) {
        JSONArray a = obj == null ? null : obj.getJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    private static Set<String> split(String cols) {
        Set<String> out = new LinkedHashSet<>();
        if (cols != null) {
            for (String c : cols.split(",")) {
                if (!c.trim().isEmpty()) {
                    out.add(c.trim());
                }
            }
        }
        return out;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    /** Builds a transform with the constructor whose parameters can all be filled. */
    private static Object build(String className, ReportDataCtx ctx, Map<String, Object> customParam, String srcEntity) {
        try {
            for (Constructor<?> c : Class.forName(className).getConstructors()) {
                Object[] args = new Object[c.getParameterCount()];
                boolean ok = true;
                for (int i = 0; i < args.length && ok; i++) {
                    Class<?> type = c.getParameterTypes()[i];
                    if (type == ReportDataCtx.class) {
                        args[i] = ctx;
                    } else if (type == String.class && srcEntity != null) {
                        args[i] = srcEntity;
                    } else {
                        args[i] = customParam.values().stream().filter(type::isInstance).findFirst().orElse(null);
                        ok = args[i] != null;
                    }
                }
                if (ok) {
                    return c.newInstance(args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
        throw new IllegalStateException("No constructor of " + className + " can be filled: " + Arrays.toString(
            customParam.keySet().toArray()));
    }
}
