/*
 * Supports a stock-age report built on distributed DataSetX jobs. It builds QFilters for balance,
 * cost-record and cost-adjust queries, and derives group-by and join key lists in which a chosen
 * storage level also pulls in every level above it (storageorg, group, warehouse, location). It
 * turns DataSetX pipelines into readable DataSets by committing the job, cuts cost records into
 * day windows counted back from the report end date and sums their quantities and amounts, and
 * loads standard cost prices per storage org. getCommonGroupBy and getFilterfields both add names
 * to the showKeyCols set they receive, so later callers see the enlarged set.
 */
package kd.fi.cal.report.newreport.stockagelrpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.report.newreport.stockagelrpt.function.CalrangeCopyGroupFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.CostInfoGroupReduceFunction;

/**
 * 库龄报表Util类
 */
public class StockAgeReportUtil {

    /**
     * Form type keys that choose the field path in each filter builder: balance fields sit at the
     * top level, costrecord entry fields under "entry." and costadjust entry fields under
     * "entryentity.".
     */
    private static final String COSTADJUST = "costadjust";
    private static final String COSTRECORD = "costrecord";
    private static final String BALANCE    = "balance";


    /**
     * Largest number of ids put in one set by getBatchIdList, for example 1,000,001 ids give sets
     * of 500000, 500000 and 1.
     */
    private static final int BATCH_SIZE = 500000;

    /**
      * @Description 是否需要分组该值

     * @param showKeyCols
     * @param keyName
     * @return boolean
     */
    public static boolean hasGroupByName(Set<String> showKeyCols,String keyName){
        // True only when the set is non-null and non-empty, keyName is not blank, and the set
        // holds it, so a null set or a blank key always yields false.
        boolean hasGroupName = false;
        if(showKeyCols != null && showKeyCols.size() > 0){
            if(!StringUtils.isBlank(keyName)){
                if(showKeyCols.contains(keyName)){
                    hasGroupName = true;
                }
            }

        }
        return hasGroupName;
    }

    /**
     * Returns a comma-separated column list for groupBy. Lower storage levels pull in all higher
     * ones, so showKeyCols {location} with isHashStor false gives storageorg, group, warehouse and
     * location. Every show column is then added as well. showKeyCols must be non-null and mutable,
     * because "ownertype" is written back into it when owner is shown. If no name is collected,
     * the final substring gets a negative end index and throws, so callers need at least one show
     * column or isHashStor true.
     */
    public static String getCommonGroupBy(boolean isHashStor,Set<String> showKeyCols) {
        StringBuilder select = new StringBuilder();
        Set<String> groupStr = new HashSet<>(16);
        if(hasGroupByName(showKeyCols,"owner")){
            groupStr.add("owner");
            //有货主，一定要有ownertype
            groupStr.add("ownertype");
            //显示列中也要添加
            showKeyCols.add("ownertype");
        }
        // isHashStor forces storageorg into the grouping even when it is not a show column.
        if(hasGroupByName(showKeyCols,"storageorg") || isHashStor){
            groupStr.add("storageorg");
        }
        if(hasGroupByName(showKeyCols,"group")){
            // groupStr is a set, so these guards only skip names already added above; in every
            // case a shown group brings storageorg with it.
            if(!hasGroupByName(showKeyCols,"storageorg") && !isHashStor){
                groupStr.add("storageorg");
            }
            groupStr.add("group");
        }
         // A shown warehouse always ends up grouped with storageorg and group, whichever of them
         // the user picked.
         if(hasGroupByName(showKeyCols,"warehouse")){
             if(   !hasGroupByName(showKeyCols,"storageorg") &&
                     ! hasGroupByName(showKeyCols,"group") &&  !isHashStor
             ){
                 groupStr.add("storageorg");
             }
             if(!hasGroupByName(showKeyCols,"group") ){
                 groupStr.add("group");
             }
            groupStr.add("warehouse");
        }
         // A shown location always ends up grouped with storageorg, group and warehouse.
         if(hasGroupByName(showKeyCols,"location")){
             if(   !hasGroupByName(showKeyCols,"storageorg") &&
                     !hasGroupByName(showKeyCols,"group")  &&
                     !hasGroupByName(showKeyCols,"warehouse")  &&  !isHashStor
             ){
                 groupStr.add("storageorg");
             }
             if( !hasGroupByName(showKeyCols,"group")  &&
                     !hasGroupByName(showKeyCols,"warehouse")
             ){
                 groupStr.add("group");
             }
             if(!hasGroupByName(showKeyCols,"warehouse") ){
                 groupStr.add("warehouse");
             }
            groupStr.add("location");
        }
        // Show columns outside the storage hierarchy, such as lot or material, become group
        // columns here unchanged.
        for (String group : showKeyCols) {
            groupStr.add(group);
        }

        // Names come out in HashSet iteration order, not the order added, and the trailing comma
        // is cut off on return. groupBy and select take names rather than positions, so the order
        // does not matter.
        for (String group : groupStr) {
            select.append(group).append(",");
        }

        //去掉末尾逗号
        return select.substring(0, select.length() - 1);

    }

    /**
     * Writes srcData to a DataSetOutput, commits the context's current job with a 60-minute wait,
     * then reads the result back by the output id. The output must be registered before the
     * commit, or the job would not write it and the id would have nothing to read.
     */
    public static DataSet createDataSet(ReportDataCtx ctx,
                                        DataSetX srcData) {
        // 结果输出到临时文件
        DataSetOutput resultSet = new DataSetOutput(srcData.getRowMeta());
        // Must come before the commit below so that this output is part of the job that runs.
        srcData.output(resultSet);
        String resultId = resultSet.getId();
        //提交job并等待执行结束
        ctx.getCurrentJob().commit(60, TimeUnit.MINUTES);
        //返回可读的DataSet
        return ctx.getCurrentJob().readDataSet(resultId);
    }
    /**
     * Same as the ReportDataCtx overload, but for a JobSession the caller passes in directly.
     */
    public static DataSet createDataSet(JobSession session,
                                        DataSetX srcData) {
        // 结果输出到临时文件
        DataSetOutput resultSet = new DataSetOutput(srcData.getRowMeta());
        srcData.output(resultSet);
        String resultId = resultSet.getId();
        //提交job并等待执行结束
        session.commit(60, TimeUnit.MINUTES);
        //返回可读的DataSet
        return session.readDataSet(resultId);
    }

    /**
     * @param formType 表单簡稱
     * @param reportParam 報表参数实体
     * @Description 较为通用的filter
     */
    public static QFilter buildCommonFilter(String formType, StockAgeReportBplatParam reportParam) {
        // Builds the base filter for balance, costrecord or costadjust. It always limits
        // costaccount and adds material range, owner, storage org, warehouse group, warehouse,
        // location and track number conditions when those parameters hold values. Material,
        // warehouse group, warehouse, location and track number conditions are added only for the
        // three known form types.
        QFilter q = new QFilter("costaccount", "in", reportParam.getCostaccountIdSet());

        // Each element of these multi-select collections holds the chosen record under
        // "fbasedataid".
        DynamicObjectCollection filter_materialFrom = reportParam.getMaterialFrom();
        if (filter_materialFrom != null && filter_materialFrom.size() > 0) {
            // With several start materials the range turns into an id list; with exactly one, its
            // number becomes a lower bound. For example, picking materials A and B gives
            // material.id in {A,B}, and any materialTo still adds a number upper bound.
            if (filter_materialFrom.size() > 1) {
                Set<Long> materialSet = new HashSet<>();
                for (DynamicObject materialFrom : filter_materialFrom) {
                    materialSet.add(materialFrom.getDynamicObject("fbasedataid").getLong("id"));
                }
                if(BALANCE.equals(formType)){
                    q.and("material.id", "in", materialSet);
                }else if(COSTRECORD.equals(formType)){
                    q.and("entry.material.id", "in", materialSet);
                }else if(COSTADJUST.equals(formType)){
                    q.and("entryentity.material.id", "in", materialSet);
                }
            } else if (filter_materialFrom.size() == 1) {
                if(BALANCE.equals(formType)){
                    q.and("material.number", ">=", filter_materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
                }else if(COSTRECORD.equals(formType)){
                    q.and("entry.material.number", ">=", filter_materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
                }else if(COSTADJUST.equals(formType)){
                    q.and("entryentity.material.number", ">=", filter_materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
                }
            }
        }
        // The upper bound applies whatever the count of start materials, including none.
        if(reportParam.getMaterialTo() != null){
            if(BALANCE.equals(formType)){
                q.and("material.number", "<=", reportParam.getMaterialTo().getString("number"));
            }else if(COSTRECORD.equals(formType)){
                q.and("entry.material.number", "<=", reportParam.getMaterialTo().getString("number"));
            }else if(COSTADJUST.equals(formType)){
                q.and("entryentity.material.number", "<=", reportParam.getMaterialTo().getString("number"));
            }
        }
       //货主查询
        if (StringUtils.isNotEmpty(reportParam.getOwnertype())) {
                // Balance fields have no entry prefix, so the empty string leaves ownertype and
                // owner at the top level.
                String entry = "";
                if (COSTRECORD.equals(formType)) {
                    entry = "entry.";
                } else if (COSTADJUST.equals(formType)) {
                    entry = "entryentity.";
                }

                q.and(entry + "ownertype", "=", reportParam.getOwnertype());
                // Owner ids are filtered only inside the owner-type branch, so owners chosen
                // without an owner type are ignored here, unlike in buildShowDataFilter.
                if (reportParam.getOwner() != null && reportParam.getOwner()
                    .size() > 0) {
                    Set<Object> set = new HashSet<>();
                    for (DynamicObject info : reportParam.getOwner()) {
                        set.add(info.getDynamicObject("fbasedataid").getPkValue());
                    }
                    q.and(entry + "owner", "in", set);
                }
           }
           //库存组织查询
            if(reportParam.getStorageOrg() != null && reportParam.getStorageOrg().size() > 0){
                Set<Object> set = new HashSet<>();
                for(DynamicObject info : reportParam.getStorageOrg()){
                    set.add(info.getDynamicObject("fbasedataid").getPkValue());
                }
                // Only cost adjustments carry storageorgunit on their entries; balance and cost
                // records use the header field.
                if(COSTADJUST.equals(formType)){
                    q.and("entryentity.storageorgunit","in", set);
                }else {
                    q.and("storageorgunit","in", set);
                }
            }
           //仓库组查询
            if(!reportParam.getWarehsGroupSet().isEmpty()){
                    if(BALANCE.equals(formType)){
                        q.and("warehouse.group","in",reportParam.getWarehsGroupSet());
                    }else if(COSTRECORD.equals(formType)){
                        q.and("entry.warehouse.group","in",reportParam.getWarehsGroupSet());
                    }else if(COSTADJUST.equals(formType)){
                        q.and("entryentity.warehouse.group","in",reportParam.getWarehsGroupSet());
                    }
            }
            //仓库查询
            if(reportParam.getWarehouse() != null && reportParam.getWarehouse().size() > 0){
                Set<Object> set = new HashSet<>();
                for(DynamicObject info : reportParam.getWarehouse()){
                    set.add(info.getDynamicObject("fbasedataid").getPkValue());
                }
                    if(BALANCE.equals(formType)){
                        q.and("warehouse","in",set);
                    }else if(COSTRECORD.equals(formType)){
                        q.and("entry.warehouse","in",set);
                    }else if(COSTADJUST.equals(formType)){
                        q.and("entryentity.warehouse","in",set);
                    }
            }
            //库位查询
            if(reportParam.getLocation() != null && reportParam.getLocation().size() > 0){
                Set<Object> set = new HashSet<>();
                for(DynamicObject info : reportParam.getLocation()){
                    set.add(info.getDynamicObject("fbasedataid").getPkValue());
                }
                    if(BALANCE.equals(formType)){
                        q.and("location","in",set);
                    }else if(COSTRECORD.equals(formType)){
                        q.and("entry.location","in",set);
                    }else if(COSTADJUST.equals(formType)){
                        q.and("entryentity.location","in",set);
                    }

            }

            // Track numbers are filtered by primary key, using the same prefix rule as the other
            // entry fields.
            DynamicObjectCollection filter_tracknumber = reportParam.getMultracknumber();
            //跟踪号查询
            if(filter_tracknumber != null && filter_tracknumber.size() > 0){
                Set<Object> set = new HashSet<>();
                for(DynamicObject info : filter_tracknumber){
                    set.add(info.getDynamicObject("fbasedataid").getPkValue());
                }
                    if(BALANCE.equals(formType)){
                        q.and("tracknumber","in",set);
                    }else if(COSTRECORD.equals(formType)){
                        q.and("entry.tracknumber","in",set);
                    }else if(COSTADJUST.equals(formType)){
                        q.and("entryentity.tracknumber","in",set);
                    }
            }
        return q;
    }
    /**
     *@Description  获取调整单filter

     * @param reportParam
     * @return kd.bos.orm.query.QFilter
     */
    public static QFilter getCostAdjustFilter(StockAgeReportBplatParam reportParam){

        // Adds the cost-adjust-specific conditions on top of the common filter: calorg among the
        // report's cal orgs, bill status C, and only entries whose invtype has isforwardamount
        // set.
        QFilter q = buildCommonFilter(COSTADJUST, reportParam);
        q.and("calorg", "in", reportParam.getCalOrgIdSet());
        q.and("billstatus", "=", BillStatus.C);
        q.and("entryentity.invtype.isforwardamount", "=", Boolean.TRUE);
            return q;

    }

    /**
     * @Description 构建单据数据遍历通用filter  （只过滤物料）


     * @param reportParam
     * @return kd.bos.orm.query.QFilter
     */
    public static QFilter buildFilterOnlyMaterial(String formType, StockAgeReportBplatParam reportParam) {
        // A lighter variant of buildCommonFilter: it keeps costaccount, adds calorg, and applies
        // only the material range and owner type. Owner ids, storage org, warehouse group,
        // warehouse, location and track number are not filtered.
        QFilter q = new QFilter("costaccount", "in", reportParam.getCostaccountIdSet());

        q.and("calorg", "in", reportParam.getCalOrgIdSet());


        DynamicObjectCollection filter_materialFrom = reportParam.getMaterialFrom();

        if (filter_materialFrom != null && filter_materialFrom.size() > 0) {
            if (filter_materialFrom.size() > 1) {
                Set<Long> materialSet = new HashSet<>();
                for (DynamicObject materialFrom : filter_materialFrom) {
                    materialSet.add(materialFrom.getDynamicObject("fbasedataid").getLong("id"));
                }
                if(BALANCE.equals(formType)){
                    q.and("material.id", "in", materialSet);
                }else if(COSTRECORD.equals(formType)){
                    q.and("entry.material.id", "in", materialSet);
                }else if(COSTADJUST.equals(formType)){
                    q.and("entryentity.material.id", "in", materialSet);
                }
            } else if (filter_materialFrom.size() == 1) {
                if(BALANCE.equals(formType)){
                    q.and("material.number", ">=", filter_materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
                }else if(COSTRECORD.equals(formType)){
                    q.and("entry.material.number", ">=", filter_materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
                }else if(COSTADJUST.equals(formType)){
                    q.and("entryentity.material.number", ">=", filter_materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
                }
            }
        }
        DynamicObject filter_materialTo = reportParam.getMaterialTo();
        if(filter_materialTo != null){
            if(BALANCE.equals(formType)){
                q.and("material.number", "<=", filter_materialTo.getString("number"));
            }else if(COSTRECORD.equals(formType)){
                q.and("entry.material.number", "<=", filter_materialTo.getString("number"));
            }else if(COSTADJUST.equals(formType)){
                q.and("entryentity.material.number", "<=", filter_materialTo.getString("number"));
            }
        }
        //货主查询
        String filter_ownertype =  reportParam.getOwnertype();
        if (StringUtils.isNotEmpty(filter_ownertype)){
            String entry = "";
            if(COSTRECORD.equals(formType)){
                entry = "entry.";
            }else if(COSTADJUST.equals(formType)){
                entry = "entryentity.";
            }

            q.and(entry + "ownertype", "=", filter_ownertype);

        }

        return q;
    }

    /**
     * @Description 用于过滤显示的数据

     * @param reportParam
     * @return kd.bos.orm.query.QFilter
     */
    public static QFilter buildShowDataFilter(String formType, StockAgeReportBplatParam reportParam) {

        // Builds the filter for the rows to be shown. Material, owner, storage org, warehouse
        // group, warehouse and location conditions are added only for balance and costrecord;
        // every other form type gets just costaccount, calorg and owner type.
        QFilter q = new QFilter("costaccount", "in", reportParam.getCostaccountIdSet());
        q.and("calorg", "in", reportParam.getCalOrgIdSet());

        DynamicObjectCollection filter_materialFrom = reportParam.getMaterialFrom();
        if (filter_materialFrom != null && filter_materialFrom.size() > 0) {
            if (filter_materialFrom.size() > 1) {
                Set<Long> materialSet = new HashSet<>();
                for (DynamicObject materialFrom : filter_materialFrom) {
                    materialSet.add(materialFrom.getDynamicObject("fbasedataid").getLong("id"));
                }
                if(BALANCE.equals(formType)){
                    q.and("material.id", "in", materialSet);
                }else if(COSTRECORD.equals(formType)){
                    q.and("entry.material.id", "in", materialSet);
                }
            } else if (filter_materialFrom.size() == 1) {
                if(BALANCE.equals(formType)){
                    q.and("material.number", ">=", filter_materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
                }else if(COSTRECORD.equals(formType)){
                    q.and("entry.material.number", ">=", filter_materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
                }
            }
        }
        DynamicObject filter_materialTo = reportParam.getMaterialTo();
        if(filter_materialTo != null){
            if(BALANCE.equals(formType)){
                q.and("material.number", "<=", filter_materialTo.getString("number"));
            }else if(COSTRECORD.equals(formType)){
                q.and("entry.material.number", "<=", filter_materialTo.getString("number"));
            }
        }
        //货主查询
        String filter_ownertype =  reportParam.getOwnertype();
        if (StringUtils.isNotEmpty(filter_ownertype)){
            String entry = "";
            if(COSTRECORD.equals(formType)){
                entry = "entry.";
            }
            // For any form type other than costrecord the prefix stays empty, so ownertype is
            // matched at the top level.
            q.and(entry + "ownertype", "=", filter_ownertype);
        }
        // Here owner ids are applied on their own, even when no owner type was chosen.
        DynamicObjectCollection filter_owner = reportParam.getOwner();
        if(filter_owner != null && filter_owner.size() > 0){
            Set<Object> set = new HashSet<>();
            for(DynamicObject info : filter_owner){
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            if(BALANCE.equals(formType)){
                q.and("owner", "in", set);
            }else if(COSTRECORD.equals(formType)){
                q.and("entry.owner", "in", set);
            }

        }
        DynamicObjectCollection filter_storageOrg = reportParam.getStorageOrg();
        if(filter_storageOrg != null && filter_storageOrg.size() > 0){
            Set<Object> set = new HashSet<>();
            for(DynamicObject info : filter_storageOrg){
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            // Both form types filter the header storageorgunit, so the two branches give the same
            // condition.
            if(BALANCE.equals(formType)){
                q.and("storageorgunit","in", set);
            }else if(COSTRECORD.equals(formType)){
                q.and("storageorgunit","in", set);
            }
        }
        Set<Long> warehsGroupSet = reportParam.getWarehsGroupSet();
        if(!warehsGroupSet.isEmpty()){
            if(BALANCE.equals(formType)){
                q.and("warehouse.group","in",warehsGroupSet);
            }else if(COSTRECORD.equals(formType)){
                q.and("entry.warehouse.group","in",warehsGroupSet);
            }
        }
        DynamicObjectCollection filter_warehouse = reportParam.getWarehouse();
        if(filter_warehouse != null && filter_warehouse.size() > 0){
            Set<Object> set = new HashSet<>();
            for(DynamicObject info : filter_warehouse){
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            if(BALANCE.equals(formType)){
                q.and("warehouse","in",set);
            }else if(COSTRECORD.equals(formType)){
                q.and("entry.warehouse","in",set);
            }
        }

        DynamicObjectCollection filter_location = reportParam.getLocation();
        if(filter_location != null && filter_location.size() > 0){
            Set<Object> set = new HashSet<>();
            for(DynamicObject info : filter_location){
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            if(BALANCE.equals(formType)){
                q.and("location","in",set);
            }else if(COSTRECORD.equals(formType)){
                q.and("entry.location","in",set);
            }
        }

        return q;
    }

    /**
     * @Description 获取目标连接后的结果集
     * @param joinDataSet
     * @param showKeyCols
     * @param reportParam
     * @return kd.bos.algox.JoinDataSetX
     */
    public static JoinDataSetX getTargetJoinDataSet(JoinDataSetX joinDataSet,Set<String> showKeyCols,StockAgeReportBplatParam reportParam,boolean isNeedFilterFields) {

        // Chains an equi-join on same-named columns for each key. It uses the same storage
        // hierarchy as getCommonGroupBy, though without a forced storageorg, and adds ownertype
        // when owner is shown. Unlike getCommonGroupBy it does not write into showKeyCols. lot,
        // assist, tracknumber and project would also arrive through the addAll below.
        Set<String> JoinDataSetOnFields = new HashSet<>(16);

        if(hasGroupByName(showKeyCols,"owner")){
            JoinDataSetOnFields.add("owner");
            //有货主，一定要有ownertype
            JoinDataSetOnFields.add("ownertype");
        }

        if (hasGroupByName(showKeyCols, "storageorg")) {
            JoinDataSetOnFields.add("storageorg");
        }
        if (hasGroupByName(showKeyCols, "group")) {
            if (!hasGroupByName(showKeyCols, "storageorg")) {
                JoinDataSetOnFields.add("storageorg");
            }
            JoinDataSetOnFields.add("group");
        }
        if (hasGroupByName(showKeyCols, "warehouse")) {
            if (!hasGroupByName(showKeyCols, "storageorg") &&
                    !hasGroupByName(showKeyCols, "group")) {
                JoinDataSetOnFields.add("storageorg");
            }
            if (!hasGroupByName(showKeyCols, "group")) {
                JoinDataSetOnFields.add("group");
            }
            JoinDataSetOnFields.add("warehouse");
        }
        if (hasGroupByName(showKeyCols, "location")) {
            if (!hasGroupByName(showKeyCols, "storageorg") &&
                    !hasGroupByName(showKeyCols, "group") &&
                    !hasGroupByName(showKeyCols, "warehouse")) {
                JoinDataSetOnFields.add("storageorg");
            }
            if (!hasGroupByName(showKeyCols, "group") &&
                    !hasGroupByName(showKeyCols, "warehouse")) {
                JoinDataSetOnFields.add("group");
            }
            if (!hasGroupByName(showKeyCols, "warehouse")) {
                JoinDataSetOnFields.add("warehouse");
            }
            JoinDataSetOnFields.add("location");
        }
        if (hasGroupByName(showKeyCols, "lot")) {
            JoinDataSetOnFields.add("lot");
        }
        if (hasGroupByName(showKeyCols, "assist")) {
            JoinDataSetOnFields.add("assist");
        }
        if (hasGroupByName(showKeyCols, "tracknumber")) {
            JoinDataSetOnFields.add("tracknumber");
        }
        if (hasGroupByName(showKeyCols, "project")) {
            JoinDataSetOnFields.add("project");
        }
        JoinDataSetOnFields.addAll(showKeyCols);
        for (String name : JoinDataSetOnFields
        ) {
            // Blank names are skipped so that no join is made on an empty column name.
            if(!StringUtils.isEmpty(name)){
                joinDataSet = joinDataSet.on(name, name);
            }
        }
        // Extra join keys come from the comma-separated string built by getFilterfields, for
        // example "owner,warehouse" adds two more on() calls. These names are not checked for
        // blanks.
        if(isNeedFilterFields){
            if(!StringUtils.isEmpty(reportParam.getFilterFields())){
                for (String name:reportParam.getFilterFields().split(",")
                ) {
                    joinDataSet = joinDataSet.on(name, name);
                }
            }
        }
        return joinDataSet;
    }
    /**
     * @Description 获取比较实体字段信息，而非balance字段
     *
     * @param showKeyCols
     * @return java.lang.String
     */
    public static String getFilterfields(Set<String> showKeyCols,StockAgeReportBplatParam stockAgeReportBplatParam)  {
        // Lists the columns that a chosen filter needs but the report does not show, so rows can
        // still be matched on them. Each listed name is also added to showKeyCols. For example,
        // with showKeyCols {material} and both a storage org and a warehouse filter, it returns
        // "storageorg,warehouse". A level is left out when it, or a lower level that already
        // carries it, is shown. The method returns null when showKeyCols is null or nothing is
        // added.
        String result = null;
        StringBuilder fields = new StringBuilder();

        DynamicObjectCollection filter_owner = stockAgeReportBplatParam.getOwner();
        if (showKeyCols != null) {
            if(filter_owner != null && filter_owner.size() > 0 && !hasGroupByName(showKeyCols,"owner")){
                fields.append("owner");
                fields.append(',');
                showKeyCols.add("owner");

            }
            DynamicObjectCollection filter_storageOrg = stockAgeReportBplatParam.getStorageOrg();
            // storageorg is not needed when group, warehouse or location is shown, because those
            // keys already bring it in through the hierarchy.
            if(filter_storageOrg != null && filter_storageOrg.size() > 0 && !hasGroupByName(showKeyCols,"storageorg")&&
                    !hasGroupByName(showKeyCols,"group")&&!hasGroupByName(showKeyCols,"warehouse")&&
                    !hasGroupByName(showKeyCols,"location")){
                fields.append("storageorg");
                fields.append(',');
                showKeyCols.add("storageorg");
            }
           // Names added by the earlier checks are higher levels, so they never block the
           // lower-level checks that follow.
           Set<Long> warehsGroupSet = stockAgeReportBplatParam.getWarehsGroupSet();
            if(!warehsGroupSet.isEmpty()&& !hasGroupByName(showKeyCols,"group")&&
                    !hasGroupByName(showKeyCols,"warehouse") && !hasGroupByName(showKeyCols,"location")){
                fields.append("group");
                fields.append(',');
                showKeyCols.add("group");
            }
            DynamicObjectCollection filter_warehouse = stockAgeReportBplatParam.getWarehouse();
            if(filter_warehouse != null && filter_warehouse.size() > 0 && !hasGroupByName(showKeyCols,"warehouse")&&
                    !hasGroupByName(showKeyCols,"location")){
                fields.append("warehouse");
                fields.append(',');
                showKeyCols.add("warehouse");
            }
            DynamicObjectCollection filter_location = stockAgeReportBplatParam.getLocation();
            if(filter_location != null && filter_location.size() > 0 && !hasGroupByName(showKeyCols,"location")){
                fields.append("location");
                fields.append(',');
                showKeyCols.add("location");
            }

        }

        if(fields.length() > 0){
           // Each name was followed by a comma, and the built string goes through
           // CommonUtils.trimComma before it is returned.
           return CommonUtils.trimComma(fields.toString());
        }

        return result;
    }
    /**
     * 获取不进行统计的过滤条件字符串
     *
     * @return
     */
    public static String getNoStatisticalFilterStr(StockAgeReportBplatParam reportParam) {
        // Turns the "nostatistical" setting, a comma list of billtype[:biztype[:invscheme]]
        // entries, into an expression string that starts with "1=1" so it stays valid when empty.
        // Each entry adds "and ( billtype <> X or biztype <> Y ...)", which removes only rows that
        // match every listed part. For example "10:20" gives "1=1 and ( billtype <> 10 or biztype
        // <> 20)".
        String nostatistical = reportParam.getNostatistical();
        StringBuilder filterStr = new StringBuilder("1=1");
        if(nostatistical !=null && !nostatistical.isEmpty()){
            String[] nostatisticalArray = nostatistical.split(",");
            for (int i = 0; i < nostatisticalArray.length; i++) {

                String tmp = nostatisticalArray[i];
                String[] tmps = tmp.split(":");
                if (tmps.length > 0) {
                    String billTypeId = tmps[0];
                    filterStr.append(" and ( billtype <> ").append(billTypeId);
                    if (tmps.length > 1) {
                        // The bill type id is appended as raw text, while biz type and inv scheme
                        // are parsed as longs, so a non-numeric value there throws
                        // NumberFormatException.
                        long biztypeId = Long.parseLong(tmps[1]);
                        filterStr.append(" or biztype <> ").append(biztypeId);
                        if (tmps.length > 2) {
                            long invschemeId = Long.parseLong(tmps[2]);
                            filterStr.append(" or invscheme <> ").append(invschemeId);
                        }
                    }

                    filterStr.append(')');
                }
            }
        }

        return filterStr.toString();
    }

    //需要过滤的场景
    public static List<QFilter> getBalanceHeadFilters(List<QFilter> headFilters){
        // Rewrites report header filters against the "cal_stock_age_col_repo" entity. Filters
        // whose property that entity lacks are dropped. Basedata properties get ".<display
        // property>" appended, and nested filters are rewritten by rebuildBalanceHeadFilter. A
        // null list gives an empty list.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_stock_age_col_repo");

        List<QFilter> newHeadFilters = new ArrayList<>(16);
        if(headFilters != null){

            for (QFilter q:headFilters){

                String property = q.getProperty();
                IDataEntityProperty p = entityType.findProperty(property);
                if(null == p){
                    continue;
                }
                if (p instanceof BasedataProp) {
                    String field = ((BasedataProp) p).getDisplayProp();
                    property = property + "." + field;
                }
                // __setProperty changes the caller's QFilter in place, so the objects in the input
                // list are altered as well as returned.
                q.__setProperty(property);
                List<QFilter.QFilterNest> nests = q.getNests(true);
                if (!nests.isEmpty()) {
                    for (QFilter.QFilterNest net : nests) {
                        QFilter netFilter = net.getFilter();
                        rebuildBalanceHeadFilter(netFilter,entityType);
                    }
                }
                newHeadFilters.add(q);
            }
        }

        return newHeadFilters;

    }

    /**
     * Rewrites one nested filter's property. Properties the entity does not have are left
     * unchanged. materialnumber and materialmodel map to fields of material, and any other
     * basedata property gets its display property appended, so a basedata property p with display
     * property d becomes "p.d".
     */
    private static void rebuildBalanceHeadFilter(QFilter filter,MainEntityType entityType){
        String property = filter.getProperty();
        IDataEntityProperty p = entityType.findProperty(property);
        if(null == p){
            return;
        }
        // rebuild property
        if ("materialnumber".equals(property)) {
            property = "material.number";
        } else if ("materialmodel".equals(property)) {
            property = "material.modelnum";
        }
        // rebuild basedata property
        else if (p instanceof BasedataProp) {
            String field = ((BasedataProp) p).getDisplayProp();
            property = property + "." + field;
        }
        filter.__setProperty(property);
    }

    /**
     *@Description 是否全部是差异核算为否的核算组织

     * @param reportParam
     * @return boolean
     */
    public static boolean isAllContainDifferFalseCalOrg(StockAgeReportBplatParam reportParam){

        // Returns true when getContainDifferFalseCalOrgIdSet is null or empty, and false as soon
        // as it holds any id. The range methods add the materialstandkeycol grouping when this
        // returns false.
        Set<Long> differFalseCalOrgIdSet = reportParam.getContainDifferFalseCalOrgIdSet();
        if(null!=differFalseCalOrgIdSet&&!differFalseCalOrgIdSet.isEmpty()){
            return false;
        }
        return true;

    }

    /**
     *@Description 获取按批次id查询余额结果

     * @param ids
     * @return java.util.List<java.util.Set<java.lang.Long>>
     */
    public static List<Set<Long>> getBatchIdList(Set<Long> ids){
        // Splits the ids into HashSets of at most BATCH_SIZE, in the input set's iteration order;
        // an empty input gives an empty list. Because index starts at 0, a set is created before
        // the first add, and a new one starts at each multiple of BATCH_SIZE.
        List<Set<Long>> balIdsArray = new ArrayList<Set<Long>>(16);
        Set<Long> balIds = null;
        long index = 0;
        for (Long id : ids) {
            if (index % BATCH_SIZE == 0) {
                balIds = new HashSet<>();
                balIdsArray.add(balIds);
            }
            if (balIds != null) {
                balIds.add(id);
            }
            index++;
        }

        return balIdsArray;
    }
    /**
     * 获取时间区间的某键值组合的数据集
     *
     * @param rangeCostRecordSet
     * @param sumDay             区间最大天数
     * @param prevDay            区间前统计天数
     * @param groupUnionStrSet   统计的group by
     * @param reportParam        参数类
     * @return kd.bos.algox.DataSetX
     */
    public static DataSetX getIntervalRangeDataSet(DataSetX rangeCostRecordSet,
                                                   int sumDay,
                                                   int prevDay,
                                                   Set<String> groupUnionStrSet,
                                                   StockAgeReportBplatParam reportParam) {

        // Copies the caller's group names so that the additions below, and getCommonGroupBy's
        // ownertype write-back, do not change groupUnionStrSet.
        Set<String> divGroupUninonStrs = new HashSet<>(groupUnionStrSet);

        divGroupUninonStrs.add("dividebasisvalue");
        divGroupUninonStrs.add("caldimensionvalue");
        divGroupUninonStrs.add("caldimension");
        divGroupUninonStrs.add("dividebasis");

        boolean isAllContainDifferFalseCalOrg = isAllContainDifferFalseCalOrg(reportParam);

        // materialstandkeycol becomes a grouping column only when getContainDifferFalseCalOrgIdSet
        // holds ids.
        if(!isAllContainDifferFalseCalOrg){
            divGroupUninonStrs.add("materialstandkeycol");
        }

        // The window runs from endDate minus (sumDay - 1) days to endDate minus prevDay days, both
        // ends inclusive. For example, prevDay 30 and sumDay 60 keep bookdates from D-59 through
        // D-30, thirty days, for end date D.
        Date endRangeDate = getTargetDateBySubDay(reportParam.getEndDate(),prevDay);
        Date startRangeDate = getTargetDateBySubDay(reportParam.getEndDate(), sumDay - 1);

        // Both bounds are formatted as yyyy-MM-dd in the JVM's default time zone and wrapped in
        // to_date. The filter rebuilds each side with date(year, month, day), so the time of day
        // in bookdate and in the bounds is ignored.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        //需要处理下时间
        String filterStr = "date(year(bookdate),month(bookdate),day(bookdate)) <= date(year(%1$s),month(%1$s),day(%1$s)) "
                + " and date(year(bookdate),month(bookdate),day(bookdate)) "
                + ">=  date(year(%2$s),month(%2$s),day(%2$s))";
        String endDateStr = "to_date('" + sdf.format(endRangeDate) + "','yyyy-MM-dd')";
        String startDateStr = "to_date('" + sdf.format(startRangeDate) + "','yyyy-MM-dd')";
        filterStr = String.format(filterStr,endDateStr,startDateStr);
        // Passing true forces storageorg into the grouping, and the window's rows are then summed
        // into one row per key for the five quantity and amount measures.
        String[] groupStrs = getCommonGroupBy(true,divGroupUninonStrs).split(",");

        rangeCostRecordSet = rangeCostRecordSet
                .filter(filterStr);

        rangeCostRecordSet = rangeCostRecordSet.groupBy(groupStrs)
                .sum("baseqty")
                .sum("standardamount")
                .sum("standardbaseqty")
                .sum("actualqty")
                .sum("actualamount")
                ;

        return rangeCostRecordSet;

    }

    /**
     *@Description 通过endDate以及区间天数，获取区间开始日期
     * @param endDate 结束日期
     * @param sumIntervalDay 区间日期
     * @return java.util.Date
     */
    public static Date getTargetDateBySubDay(Date endDate,int sumIntervalDay){
        //减去相应天数返回给用户
        long endDateTime = endDate.getTime();
        //减去s天的毫秒值
        long endPeriodDateTime = endDateTime - (24 * 60 * 60 * 1000 * (long)sumIntervalDay);

        // endPeriodDateTime is endDate minus sumIntervalDay times 86,400,000 ms. The long cast
        // matters: for 30 days the product is 2,592,000,000, which is beyond the int maximum of
        // 2,147,483,647. A negative day count moves the date forward.
        return new Date(endPeriodDateTime);
    }


    /**
     * @Description 获取标准成本价格信息
     *
     * @param reportParam
     * @param ctx
     * @return kd.bos.algox.DataSetX
     */
    public static DataSetX getStandardPriceDataSetX(StockAgeReportBplatParam reportParam, ReportDataCtx ctx){

        // Loads the cost type assigned to each storage org for the report's cost accounts:
        // bizstatus "1", effectdate on or before the end date, and invaliddate after it. Each row
        // is tagged newcopy "0" and passed through CalrangeCopyGroupFunction, and the result is
        // split by the flag. Rows with flag "0" are used for the join, and rows with flag "1"
        // supply the cost type ids.
        QFilter orgFilter = new QFilter("costaccount", "in", reportParam.getCostaccountIdSet());
        QFilter baseFilter = new QFilter("bizstatus", "=",
                "1");
        QFilter timeFilter = new QFilter("effectdate", "<=", reportParam.getEndDate());
        timeFilter.and("invaliddate", ">", reportParam.getEndDate());
        OrmInput billIO = new OrmInput(StockAgeReportUtil.class.getName(), "cal_bd_costtypeorg", "storageorgunit.id as storageorgunit,costtype.id as costtype", new QFilter[] { orgFilter, baseFilter,
                timeFilter});
        DataSetX costTypeOrgsX = ctx.getCurrentJob().fromInput(billIO);
        List<Field> newcopyfields = new ArrayList<>(16);
        List<Object> newcopyvalues = new ArrayList<>(16);

        newcopyfields.add(new Field("newcopy", DataType.StringType));
        newcopyvalues.add("0");

        costTypeOrgsX = costTypeOrgsX.addFields(newcopyfields.toArray(new Field[0]), newcopyvalues.toArray());

        costTypeOrgsX = costTypeOrgsX.reduceGroup(new CalrangeCopyGroupFunction(costTypeOrgsX.getRowMeta(),1));
        DataSetX costTypeOrgsX1 = costTypeOrgsX.filter("newcopy = '0'");
        DataSetX costTypeOrgsX2 = costTypeOrgsX.filter("newcopy = '1'");
        Set<Long> costTypeIds = new HashSet<>(16);
        // Cost type id 1 is always queried, whatever the org rows return.
        costTypeIds.add(1L);
        // Commits the current job and waits, so the cost type ids are known before the material
        // cost query's filter is built from them.
        DataSet costTypeOrgs = createDataSet(ctx,costTypeOrgsX2);
        for (Row costTypeOrg : costTypeOrgs) {
            costTypeIds.add(costTypeOrg.getLong("costtype"));
        }

        // Material cost records count only when enabled, in status "C", and valid on the end date
        // (effectdate on or before it, expdate on or after it).
        QFilter q = new QFilter("enable", "=", '1');
        q.and("effectdate", "<=", reportParam.getEndDate());
        q.and("expdate", ">=", reportParam.getEndDate());
        q.and("costtype", "in", costTypeIds);
        q.and("status", "=", "C");
        String field = "costtype.id as costtype,keycol,"
                + "effectdate,material.id as material,entryentity.standardcost as standardprice,entryentity.element as element,entryentity.subelement as subelement";
        OrmInput costInfobillIO = new OrmInput(StockAgeReportUtil.class.getName(), "cad_matcostinfo", field, new QFilter[] { q });

        DataSetX costInfoSet = ctx.getCurrentJob().fromInput(costInfobillIO);

        // The left join followed by the not-null filter keeps only cost-info rows whose cost type
        // matches some "0"-flagged org row, and attaches that row's storageorgunit. A cost type
        // listed for several orgs gives one row per org.
        JoinDataSetX joinDataSet = costInfoSet.leftJoin(costTypeOrgsX1).on("costtype", "costtype");

        // Every cost-info column is kept, plus storageorgunit from the org side.
        costInfoSet = joinDataSet.select(costInfoSet.getRowMeta().getFieldNames(),new String[]{"storageorgunit"}).
                filter("storageorgunit is not null");
        // 先按生效日期汇总标准价，再按组织、物料、成本类型、keycol分组处理
        costInfoSet = costInfoSet
                .groupBy(new String[] {  "storageorgunit", "material", "effectdate", "costtype",
                        "keycol" }).sum("standardprice");
        // The first groupBy sums standardprice over the element and subelement rows for each
        // effective date. CostInfoGroupReduceFunction then reduces each org, material, cost type
        // and keycol group, with the effective date still present in its input.
        costInfoSet = costInfoSet.groupBy(new String[] { "storageorgunit", "material", "costtype", "keycol" })
                .reduceGroup(new CostInfoGroupReduceFunction(costInfoSet.getRowMeta()));

        return costInfoSet;

    }


    /**
     * 获取时间区间的某键值组合的差异数据集
     *
     * @param rangestdcostdiffSet
     * @param sumDay             区间最大天数
     * @param prevDay            区间前统计天数
     * @param groupUnionStrSet   统计的group by
     * @param reportParam        参数类
     * @return kd.bos.algox.DataSetX
     */
    public static DataSetX getIntervalRangeDiffDataSet(DataSetX rangestdcostdiffSet,
                                                       int sumDay,
                                                       int prevDay,
                                                       Set<String> groupUnionStrSet,
                                                       StockAgeReportBplatParam reportParam) {
        // Works like getIntervalRangeDataSet over the same inclusive day window and grouping. It
        // sums baseqty, standardamount and actualamount, projects the group columns plus those
        // three, and keeps only rows whose calorg is in getContainDifferTrueCalOrgIdSet.
        Set<String> divGroupUninonStrs = new HashSet<>(groupUnionStrSet);

        divGroupUninonStrs.add("dividebasisvalue");
        divGroupUninonStrs.add("caldimensionvalue");
        divGroupUninonStrs.add("caldimension");
        divGroupUninonStrs.add("dividebasis");

        boolean isAllContainDifferFalseCalOrg = isAllContainDifferFalseCalOrg(reportParam);

        if(!isAllContainDifferFalseCalOrg){
            divGroupUninonStrs.add("materialstandkeycol");
        }
        Date endRangeDate = getTargetDateBySubDay(reportParam.getEndDate(),prevDay);
        Date startRangeDate = getTargetDateBySubDay(reportParam.getEndDate(), sumDay - 1);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        //需要处理下时间
        String filterStr = "date(year(bookdate),month(bookdate),day(bookdate)) <= date(year(%1$s),month(%1$s),day(%1$s)) "
                + " and date(year(bookdate),month(bookdate),day(bookdate)) "
                + ">=  date(year(%2$s),month(%2$s),day(%2$s))";

        String endDateStr = "to_date('" + sdf.format(endRangeDate) + "','yyyy-MM-dd')";
        String startDateStr = "to_date('" + sdf.format(startRangeDate) + "','yyyy-MM-dd')";

        filterStr = String.format(filterStr,endDateStr,startDateStr);

        // Names are joined and split again; groupBy, the field list and select below all use
        // names, so the HashSet order does not need to match across calls.
        String[] groupStrs = getCommonGroupBy(true,divGroupUninonStrs).split(",");
        Set<Long> differTrueCalOrgIdSet = reportParam.getContainDifferTrueCalOrgIdSet();

        // The QFilter is turned into an expression string for the DataSetX filter, so calorg must
        // be among the group columns for it to survive the select before this filter.
        QFilter qFilter = new QFilter("calorg", "in", differTrueCalOrgIdSet);
        String costAdjustField = getCommonGroupBy(true,divGroupUninonStrs) + ",baseqty,actualamount,standardamount";
        rangestdcostdiffSet = rangestdcostdiffSet
                .filter(filterStr)
                .groupBy(groupStrs)
                .sum("baseqty")
                .sum("standardamount")
                .sum("actualamount");

        // The select drops every column that is neither a group key nor one of the three summed
        // measures.
        rangestdcostdiffSet = rangestdcostdiffSet.select(costAdjustField.split(","));
        rangestdcostdiffSet = rangestdcostdiffSet.filter(qFilter.toString());

        return rangestdcostdiffSet;

    }


    /**
     * @param row
     * @param fieldAlias
     * @param rowMeta
     * @Description 按字段类型获取默认值
     */
    private static Object getDefaultVal(RowX row, String fieldAlias, RowMeta rowMeta) {
        // Returns a neutral value for the field's type: BigDecimal zero, a single-space string,
        // 0L, 0 or FALSE. For any other type, such as a date, it returns the row's current value
        // unchanged.
        int index = rowMeta.getFieldIndex(fieldAlias);
        Object value = row.get(index);
        // 处理金额，数量
        if (rowMeta.getDataType(index).equals(DataType.BigDecimalType)) {
            value = BigDecimal.ZERO;
        }
        if(rowMeta.getDataType(index).equals(DataType.StringType)){
            value = " ";
        }
        if(rowMeta.getDataType(index).equals(DataType.LongType)){
            value = 0L;
        }
        if(rowMeta.getDataType(index).equals(DataType.IntegerType)){
            value = 0;
        }
        if(rowMeta.getDataType(index).equals(DataType.BooleanType)){
            value = Boolean.FALSE;
        }
        return value;

    }
    /**
     * 将noupdatecalfields中setnull列出的字段重置为其类型的默认值
     *
     * @param rowMeta
     * @param row
     */
    public static void setNoUpdateCalFields(RowMeta rowMeta, RowX row) {
        // Reads the row's noupdatecalfields JSON, which must hold a "setnull" array when the text
        // is not empty. Each named field that exists in rowMeta is overwritten with its type
        // default, for example {"setnull":["actualamount"]} sets a BigDecimal actualamount to
        // zero. Null entries and unknown names are skipped.
        String noUpdateCalFields = row.getString(rowMeta.getFieldIndex("noupdatecalfields"));
        if (StringUtils.isNotEmpty(noUpdateCalFields)) {
            JSONObject jsonObject = JSON.parseObject(noUpdateCalFields);
            if (jsonObject != null) {
                JSONArray noupdateFields = jsonObject.getJSONArray("setnull");
                for (Object noupdateField : noupdateFields) {
                    if(null == noupdateField){
                        continue;
                    }
                    String field = noupdateField.toString();
                    // The two-argument lookup is tested for a negative index, so a name that is
                    // not in this row's meta is skipped rather than written.
                    if (rowMeta.getFieldIndex(field,Boolean.FALSE) < 0) {
                        continue;
                    }
                    Object value = getDefaultVal(row, field, rowMeta);
                    row.set(rowMeta.getFieldIndex(field), value);

                }
            }
        }
    }

}
