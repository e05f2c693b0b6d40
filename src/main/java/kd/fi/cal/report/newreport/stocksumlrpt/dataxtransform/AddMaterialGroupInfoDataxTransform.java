/*
 * Adds one material group id column per hierarchy level (mgid1, mgid2 …) to each stock summary
 * row, then appends one subtotal row per group at each level. It first collects the materials in
 * the incoming rows and reads their group paths under the chosen group standard. It also builds a
 * map from group number to group id. The path depth fixes how many levels are built, and that
 * level count is written back into the report parameter. Per-level id tables are joined on
 * material id into one table, which is joined onto the detail rows. Grouped sums per level are
 * then unioned in and the whole set is sorted.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * 添加物料组信息字段：mgid1、mgid2等
 */
public class AddMaterialGroupInfoDataxTransform implements IDataTransform {

    /**
     * Prefix for the per-level id columns; level i becomes mgid + i.
     */
    private String mgIdField = "mgid";

    /**
     * Level columns built so far, in level order; serves as the select list for the chained joins
     * and as the column list added to the detail rows.
     */
    private List<String> fieldList = new ArrayList<>(16);

    /**
     * Supplies the requested level and the group standard, and receives the clamped level.
     */
    private StockGatherSumReportParam reportParam;

    public AddMaterialGroupInfoDataxTransform(StockGatherSumReportParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        int hierarchylevel = this.reportParam.getHierarchylevel();
        String splitSign = "!";
        String groupFields = "costaccount,calorg,periodnumber,year,month";

        String select = "costaccount,calorg,year,month,periodnumber,group,material,baseunit,qtyprecision,currency";
        select += ",periodbeginqty,periodbeginamount," + BplatReportUtil.getPriceSelect("periodbeginamount", "periodbeginqty") + " as periodbeginprice," +
                "periodinqty,periodinamount," + BplatReportUtil.getPriceSelect("periodinamount", "periodinqty") + " as periodinprice," +
                "periodoutqty,periodoutamount," + BplatReportUtil.getPriceSelect("periodoutamount", "periodoutqty") + " as periodoutprice," +
                "periodendqty,periodendamount," + BplatReportUtil.getPriceSelect("periodendamount", "periodendqty") + " as periodendprice";

        // Shape of subtotal rows: material and currency forced to 0 and group to null, so later
        // steps can tell group subtotals from material rows.
        String select1 = "costaccount,calorg,year,month,periodnumber,null as group,0 as material,baseunit,qtyprecision,0 as currency," +
                "periodbeginqty,periodbeginamount," + BplatReportUtil.getPriceSelect("periodbeginamount", "periodbeginqty") + " as periodbeginprice," +
                "periodinqty,periodinamount," + BplatReportUtil.getPriceSelect("periodinamount", "periodinqty") + " as periodinprice," +
                "periodoutqty,periodoutamount," + BplatReportUtil.getPriceSelect("periodoutamount", "periodoutqty") + " as periodoutprice," +
                "periodendqty,periodendamount," + BplatReportUtil.getPriceSelect("periodendamount", "periodendqty") + " as periodendprice";

        Set<Long> materialSet = new HashSet<>(1024);
        // Iterating a copy keeps dataSet itself available for the joins below; the set holds each
        // material id once for the in filter.
        for (Row row: dataSet.copy()) {
            materialSet.add(row.getLong("material"));
        }
        // Default standard key used when the parameter carries no standard; both group queries
        // filter on this same value.
        Object pkValue = 730148448254487552L;
        DynamicObject materialgroupstandard = this.reportParam.getMaterialgroupstandard();
        if (materialgroupstandard != null) {
            pkValue = materialgroupstandard.getPkValue();
        }
        QFilter q = new QFilter("standard", "=", pkValue);
        q.and("material", "in", materialSet);
        // 取物料对应的物料组信息
        Map<String, Long> mgMap = new HashMap<>(1024);
        try (DataSet mgdDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialgroupdetail",
                "material,group.number,group.longnumber", q.toArray(), null)) {
            // 取物料组对应的物料组ID信息
            try (DataSet mgAllDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialgroup",
                    "id,number", new QFilter("standard", "=", pkValue).toArray(), null)) {
                // Every group in the standard is mapped, so any segment of a material's long
                // number can be turned into an id.
                for (Row row : mgAllDataSet) {
                    mgMap.put(row.getString("number"), row.getLong("id"));
                }
                DataSet finalMgDataSet = null;
                // 取最大物料组层级
                int maxLevel = 0;
                for (Row row : mgdDataSet.copy()) {
                    // Depth is the segment count of the long number split on "!", e.g.
                    // "01!0102!010203" gives 3.
                    String[] longNums = row.getString("group.longnumber").split(splitSign);
                    maxLevel = Math.max(maxLevel, longNums.length);
                }
                // Out-of-range requests fall back to the deepest level found, e.g. requested 5
                // with a deepest path of 3 gives 3, and 0 also gives 3. With no group detail rows
                // maxLevel stays 0, no level is built, and dataSet is returned without group
                // columns.
                if (hierarchylevel > maxLevel || hierarchylevel <= 0) {
                    hierarchylevel = maxLevel;
                }
                // AddMaterialGroupTotalDataxTransform reads this value to emit the same number of
                // zero mgid columns.
                this.reportParam.setHierarchylevel(hierarchylevel);
                for (int i = 1; i <= hierarchylevel; i++) {
                    String fieldName = mgIdField + i;
                    RowMeta rowMeta = new RowMeta(new Field[]{new Field("materialid", DateType.LongType),
                            new Field(fieldName, DateType.LongType)});
                    DataSetBuilder mgDataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
                    for (Row row : mgdDataSet.copy()) {
                        long materialId = row.getLong("material");
                        String[] longNums = row.getString("group.longnumber").split(splitSign);
                        String mgNumber = "";
                        // A path shorter than i has no segment at this level, so the lookup below
                        // finds no id and the column gets 0.
                        if (longNums.length >= i) {
                            mgNumber = longNums[i-1];
                        }
                        // 取当前物料该层级的物料组ID，没有层级的物料组id取0
                        Long mgId = mgMap.get(mgNumber);
                        mgDataSetBuilder.append(new Object[] {materialId, mgId!= null ? mgId : 0L});
                    }
                    DataSet mgDataSet = mgDataSetBuilder.build();
                    if (finalMgDataSet == null) {
                        finalMgDataSet = mgDataSet;
                    } else {
                        // The left side keeps the columns already joined and the right side adds
                        // the new level, so after level 3 the table has materialid, mgid1, mgid2,
                        // mgid3.
                        finalMgDataSet = finalMgDataSet.join(mgDataSet).on("materialid", "materialid")
                                .select(fieldList.toArray(new String[0]), new String[]{"materialid", fieldName}).finish();
                    }
                    // Added only after the join, because the join's left select must list the
                    // earlier levels alone.
                    fieldList.add(fieldName);
                }

                if (finalMgDataSet != null) {
                    dataSet = dataSet.join(finalMgDataSet).on("material", "materialid").select(select.split(","),
                            fieldList.toArray(new String[0])).finish();
                    List<DataSet> mgList = new ArrayList<>(fieldList.size());
                    for (int i = 0; i < fieldList.size(); i++) {
                        // groupFields grows by one level per pass, so level i is grouped by its
                        // own id and every ancestor id.
                        groupFields += "," + fieldList.get(i);
                        // Rows with 0 at this level are left out. The unit is taken from the row
                        // with the largest quantity precision.
                        DataSet mgDataSet = dataSet.copy().where(fieldList.get(i) + " <> 0").groupBy(groupFields.split(",")).sum("periodbeginqty")
                                .sum("periodbeginamount").sum("periodinqty").sum("periodinamount").sum("periodoutqty")
                                .sum("periodoutamount").sum("periodendqty").sum("periodendamount").max("qtyprecision").maxP("qtyprecision", "baseunit").finish();

                        // For fieldList index 0 this passes 1, keeping mgid1 and setting mgid2 up
                        // to the top level to 0.
                        mgDataSet = mgDataSet.select(select1 + getMaterialGroupSelects(i+1, hierarchylevel));
                        mgList.add(mgDataSet);
                    }
                    // By this point groupFields holds the period keys and every mgid column.
                    // Sorting material descending puts the material-0 subtotal row after rows with
                    // positive material ids that share the same keys.
                    dataSet = dataSet.union(mgList.toArray(new DataSet[0])).orderBy((groupFields + ",material desc").split(","));
                }
            }
        }
        return dataSet;
    }

    /**
     * Builds the trailing mgid select, e.g. (2, 4) gives ",mgid1,mgid2,0L as mgid3,0L as mgid4".
     */
    private String getMaterialGroupSelects(int i, int level) {
        StringBuilder select = new StringBuilder();
        for (int j = 1; j <= i; j++) {
            select.append(",").append(mgIdField).append(j);
        }
        for (int j = i + 1; j <= level; j++) {
            select.append(",").append("0L as ").append(mgIdField).append(j);
        }
        return select.toString();
    }
}
