/*
 * Builds the query text and filters for a stock summary report from a StockGatherSumReportParam
 * and a ReportDataCtx. The string builders turn the context's show-key and sum-key column sets
 * into SELECT lists, GROUP BY lists and ORDER BY lists. In the SELECT lists, columns that are not
 * grouped at a given summary level get placeholder values (0, ' ', null, 9999/99 or
 * Long.MAX_VALUE). The QFilter builders turn the parameter's selections into conditions on cost
 * account, organisation, owner, storage org, warehouse, warehouse group, location, material,
 * calculation range and account type, and prefix field paths with "entry." or "entryentity." when
 * they target an entry entity. The remaining helpers expand comma-separated business-type codes
 * and run a DataSetX job to produce a DataSet.
 */
package kd.fi.cal.report.newreport.stocksumlrpt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;

/**
 * Only static methods, with no shared state. Each string builder copies ctx.getShowKeyCols() into
 * a temporary HashSet before removing entries, so the context is left alone. The one exception is
 * getGroupCols with sumType "0", which can also remove "group" from the context's own set.
 */
public class BplatReportUtil {
    /**
     * Returns true only when the set is non-null and non-empty, the key is not blank, and the set
     * contains the key. A null set or blank key therefore reads as "not grouped by" rather than
     * failing.
     */
    public static boolean hasGroupByName(Set<String> showKeyCols, String keyName) {
        boolean hasGroupName = false;
        if (showKeyCols != null && showKeyCols.size() > 0 && !StringUtils.isBlank(keyName) && showKeyCols.contains(keyName)) {
            hasGroupName = true;
        }
        return hasGroupName;
    }

    /**
     * Returns true as soon as one show key lies outside the fixed list of fourteen standard report
     * columns; for example {material, warehouse} gives true because of warehouse. An empty set
     * gives false. The set must not be null, because it is iterated directly.
     */
    public static boolean hasMaterialGroupOtherFlag(Set<String> showKeyCols) {
        for (String showKey : showKeyCols) {
            if (!"costaccount".equals(showKey) && !"calorg".equals(showKey) && !"material".equals(showKey) &&
                    !"baseunit".equals(showKey) && !"currency".equals(showKey) && !"year".equals(showKey) &&
                    !"month".equals(showKey) && !"qtyprecision".equals(showKey) && !"periodnumber".equals(showKey) &&
                    !"group".equals(showKey) && !"costelement".equals(showKey) && !"costelementnum".equals(showKey) &&
                    !"costsubelement".equals(showKey) && !"costsubelementnum".equals(showKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a divide-safe price expression, not a value. For example, ("a","q") yields "case when
     * q = 0 then 0 else a/q end ", so a zero quantity gives price 0 instead of a division error.
     * The arguments are inserted verbatim, so callers must pass plain column names.
     */
    public static String getPriceSelect(String amount, String qty){
        return "case when " + qty + " = 0 then 0 else " + amount + "/"+ qty +" end ";
    }

    /**
     * Returns the GROUP BY column list for summary level sumType "0" to "3". Any other sumType
     * yields an empty string. Only the "1" and "3" branches read the copied show keys; the "0"
     * branch groups by the context's sum keys instead.
     */
    public static String getGroupCols(String sumType, StockGatherSumReportParam reportParam, ReportDataCtx ctx){
        StringBuilder sql = new StringBuilder();
        Set<String> showKeyColsTemp = new HashSet<>(16);
        showKeyColsTemp.addAll(ctx.getShowKeyCols());
        // Level "0" groups by the sum-key columns plus the period and currency columns. The
        // removals from the temporary copy do not affect the returned text.
        if ("0".equals(sumType)) {
            showKeyColsTemp.remove("qtyprecision");
            showKeyColsTemp.remove("material");
            showKeyColsTemp.remove("baseunit");
            boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
            boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
            // When neither the notShowMaterialGroup flag nor the hasMaterialGroup flag is set,
            // "group" is also dropped from ctx.getShowKeyCols() itself. Every later builder that
            // reads the context in the same request will then no longer see it.
            if (!notShowMaterialGroup && !hasMaterialGroup) {
                showKeyColsTemp.remove("group");
                ctx.getShowKeyCols().remove("group");
            }
            // Because this is a set, a sum key that is already year, month, periodnumber or
            // currency is not repeated. The output order follows HashSet iteration, not the order
            // of the add calls.
            Set<String> sumKeyColsTemp = new HashSet<>(16);
            sumKeyColsTemp.addAll(ctx.getSumKeyCols());
            sumKeyColsTemp.add("month");
            sumKeyColsTemp.add("year");
            sumKeyColsTemp.add("periodnumber");
            sumKeyColsTemp.add("currency");
            for (String sumKeyCol : sumKeyColsTemp) {
                sql.append(sumKeyCol);
                sql.append(",");
            }
            // Strips the trailing comma. The set always holds at least the four added columns, so
            // the string is never empty here.
            return sql.substring(0,sql.length() - 1);
        }else {
            // Level "1": for example, show keys {costaccount, material} give
            // "costaccount,year,month,periodnumber,currency". Level "2" below drops month and
            // periodnumber and groups only by year and currency.
            if ("1".equals(sumType)) {
                if (hasGroupByName(showKeyColsTemp, "costaccount")) {
                    sql.append("costaccount");
                    sql.append(",");
                }
                if (hasGroupByName(showKeyColsTemp, "calorg")) {
                    sql.append("calorg");
                    sql.append(",");
                }
                sql.append("year,month,periodnumber,currency");
            }else if("2".equals(sumType)) {
                if (hasGroupByName(showKeyColsTemp, "costaccount")) {
                    sql.append("costaccount");
                    sql.append(",");
                }
                if (hasGroupByName(showKeyColsTemp, "calorg")) {
                    sql.append("calorg");
                    sql.append(",");
                }
                sql.append("year,currency");
            }else if("3".equals(sumType)) {
                sql.append("currency,");
                if (hasGroupByName(showKeyColsTemp, "costaccount")) {
                    sql.append("costaccount");
                    sql.append(",");
                }
                if (hasGroupByName(showKeyColsTemp, "calorg")) {
                    sql.append("calorg");
                    sql.append(",");
                }
                return sql.substring(0,sql.length() - 1);
            }
            return sql.toString();
        }
    }

    /**
     * 拼接通用字段，仓库、仓管员等等
     * @param sql
     * @param isSelectNullField
     * @param reportParam
     * @param showKeyCols
     */
    private static void appendCommonGroupCols(StringBuilder sql,boolean isSelectNullField, StockGatherSumReportParam reportParam, Set<String> showKeyCols) {
        // Appends ",col" for each shown column that has an entry in the parameter's property map;
        // columns with no entry are skipped entirely. When isSelectNullField is true, the column
        // becomes a typed placeholder: basedata columns become "0 as col", and text columns and
        // ownertype become "' ' as col". All other columns are copied as is.
        if (showKeyCols != null && showKeyCols.size() > 0) {
            Map<String, IDataEntityProperty> dataTypeMap = reportParam.getDataEntityPropertyMap();
            for (String showKeyCol : showKeyCols) {
                IDataEntityProperty dataProperty = dataTypeMap.get(showKeyCol);
                if (dataProperty != null) {
                    sql.append(",");
                    if (dataProperty instanceof BasedataProp) {
                        if(isSelectNullField){
                            sql.append("0 as ");
                            sql.append(showKeyCol);
                        }else{
                            sql.append(showKeyCol);
                        }
                    }else if(dataProperty instanceof TextProp){
                        if(isSelectNullField){
                            sql.append("' ' as ");
                            sql.append(showKeyCol);
                        }else{
                            sql.append(showKeyCol);
                        }
                    }else if("ownertype".equals(showKeyCol)){
                        if(isSelectNullField){
                            sql.append("' ' as ");
                            sql.append(showKeyCol);
                        }else{
                            sql.append(showKeyCol);
                        }
                    }else {
                        sql.append(showKeyCol);
                    }
                }
            }
        }
        //处理物料类别字段
        boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
        if(hasMaterialGroup){
            if(isSelectNullField){
                sql.append(",null as group");
            }else{
                sql.append(",group");
            }
        }

    }

    /**
     * select 表的所有合计字段，一共合计补零字段
     * @param reportParam
     * @return
     */
    public static String getSelectAllTotalCols(StockGatherSumReportParam reportParam, ReportDataCtx ctx){
        // Builds the SELECT list for the grand-total row. Every dimension becomes a constant (0,
        // null or ' ') except the currency. The currency becomes the parameter's default currency,
        // which is inserted verbatim into the text.
        StringBuilder sql = new StringBuilder();
        sql.append("0 as baseunit,0 as qtyprecision,").append(reportParam.getDefaultCurrency()).append(" as currency");
        Set<String> showKeyColsTemp = new HashSet<>(16);
        showKeyColsTemp.addAll(ctx.getShowKeyCols());
        showKeyColsTemp.remove("material");
        showKeyColsTemp.remove("baseunit");
        showKeyColsTemp.remove("qtyprecision");
        showKeyColsTemp.remove("currency");
        showKeyColsTemp.remove("group");

        //总合计
        boolean topSumRow = reportParam.isTopSumRow();
        // The ORDER BY strings built in this class start with year, month and periodnumber after
        // the optional costaccount and calorg columns. With year/month 0/0 the total row sorts
        // before every real period; with 9999/99 it sorts after all of them.
        if(topSumRow){
            //顶端显示
            sql.append(",0 as year,0 as month,null as periodnumber");
        }else{
            sql.append(",9999 as year,99 as month,null as periodnumber");
        }
        //物料 0
        sql.append(",0 as material");
        // These columns already got fixed constants above, so they are removed before the dynamic
        // step to keep them from appearing twice.
        showKeyColsTemp.remove("year");
        showKeyColsTemp.remove("month");
        showKeyColsTemp.remove("periodnumber");
        showKeyColsTemp.remove("costaccount");
        showKeyColsTemp.remove("calorg");
        sql.append(",0 as costaccount,0 as calorg");
        //动态分组字段
        appendCommonGroupCols(sql,true,reportParam,showKeyColsTemp);
        boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
        boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
        // A null group column is added only when neither material-group flag is set. If
        // hasMaterialGroup is set, appendCommonGroupCols has already emitted it.
        if (!notShowMaterialGroup && !hasMaterialGroup) {
            sql.append(",null as group");
        }
        // In cost-element detail mode, the total row carries zero and null placeholders for the
        // four cost-element columns.
        if(reportParam.isShowdetail()){
            sql.append(",0 as costelement,0 as costsubelement,null as costelementnum,null as costsubelementnum");
        }

        return  sql.toString();
    }

    /**
     * select 表的group by时动态带出的字段
     * @param sumType
     * @param reportParam
     * @param ctx
     * @return
     */
    public static String getSelectByGroupCols(String sumType, StockGatherSumReportParam reportParam, ReportDataCtx ctx){
        // Builds the SELECT list that goes with the GROUP BY from getGroupCols for the same
        // sumType. Level "0" builds a separate sqlZero string; levels "1" to "3" extend sql. Any
        // other sumType returns only the base columns plus the group and detail suffixes.
        Set<String> showKeyColsTemp = new HashSet<>(16);
        showKeyColsTemp.addAll(ctx.getShowKeyCols());
        StringBuilder sql = new StringBuilder();
        // This base prefix is used only by levels "1" to "3"; level "0" returns sqlZero and never
        // reads sql.
        sql.append("0 as baseunit,qtyprecision,").append("currency");
        showKeyColsTemp.remove("material");
        showKeyColsTemp.remove("baseunit");
        showKeyColsTemp.remove("qtyprecision");
        showKeyColsTemp.remove("currency");
        //汇总并顶端显示
        boolean topSumRow = reportParam.isTopSumRow();
        boolean showdetail = reportParam.isShowdetail();
        // Example for level "0": sum keys {material, warehouse} and show keys {material,
        // warehouse, location, year, month}. This gives "baseunit,qtyprecision,currency,material,0
        // as costaccount,0 as calorg,year,month,periodnumber,warehouse". If the property map holds
        // a BasedataProp for location, ",9223372036854775807 as location" follows.
        if("0".equals(sumType)){
            //汇总并且顶端显示
            Set<String> sumKeyColsTemp = new HashSet<>(16);
            sumKeyColsTemp.addAll(ctx.getSumKeyCols());
            Set<String> showKeyColsZero = new HashSet<>(16);
            showKeyColsZero.addAll(showKeyColsTemp);
            StringBuilder sqlZero = new StringBuilder();
            sqlZero.append("baseunit,qtyprecision,").append("currency");
            // Material is a real column only when it is a sum key; otherwise it is fixed at 0. It
            // has already been removed from the show-key copy, so it is never also treated as a
            // fill column.
            if (hasGroupByName(sumKeyColsTemp, "material")) {
                sqlZero.append(",material");
            }else{
                sqlZero.append(",0 as material");
            }
            sumKeyColsTemp.remove("material");
            if (hasGroupByName(sumKeyColsTemp, "costaccount")) {
                sqlZero.append(",costaccount");
            }else{
                sqlZero.append(",0 as costaccount");
            }
            // costaccount and calorg are removed from the fill set whether or not they were
            // summed, so each appears exactly once, either as itself or as 0.
            showKeyColsZero.remove("costaccount");
            sumKeyColsTemp.remove("costaccount");
            if (hasGroupByName(sumKeyColsTemp, "calorg")) {
                sqlZero.append(",calorg");
            }else{
                sqlZero.append(",0 as calorg");
            }
            sumKeyColsTemp.remove("calorg");
            showKeyColsZero.remove("calorg");
            // Level "0" always keeps the real period columns, because its GROUP BY includes them.
            sqlZero.append(",year,month,periodnumber");
            showKeyColsZero.remove("year");
            showKeyColsZero.remove("month");
            showKeyColsZero.remove("periodnumber");

            //物料类别单独拎出来拼，由于getSumKeyCols()中，group在每个分组的最后面的
            sumKeyColsTemp.remove("group");
            // storageorgunit, warehouse and location are emitted in this fixed order. Each one is
            // removed from both sets so that it is neither repeated nor filled.
            if(hasGroupByName(sumKeyColsTemp, "storageorgunit")){
                sqlZero.append(",storageorgunit");
                sumKeyColsTemp.remove("storageorgunit");
                showKeyColsZero.remove("storageorgunit");
            }
            if(hasGroupByName(sumKeyColsTemp, "warehouse")){
                sqlZero.append(",warehouse");
                sumKeyColsTemp.remove("warehouse");
                showKeyColsZero.remove("warehouse");
            }
            if(hasGroupByName(sumKeyColsTemp, "location")){
                sqlZero.append(",location");
                sumKeyColsTemp.remove("location");
                showKeyColsZero.remove("location");
            }
            // The other sum keys are appended as real columns, in HashSet order. With
            // isSelectNullField false, keys missing from the property map are still emitted.
            appendSumKeyGroupCols(sqlZero,false,reportParam,sumKeyColsTemp);

            boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
            boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
            if (!notShowMaterialGroup && !hasMaterialGroup) {
                sqlZero.append(",null as group");
            }

            //筛选出顶端显示下，需要补零的字段
            //去除已经合计到的字段,需要补零的字段
            showKeyColsZero.removeAll(sumKeyColsTemp);
            //有合计到物料类别，就去掉showKeyColsZero中的物料类别去补成9223372036854775807
            if(reportParam.isSumKeyhasMaterialGroup()){
                showKeyColsZero.remove("group");
            }
            // The cost-element columns are handled separately below with fixed values, so the
            // generic fill step must skip them.
            if(showdetail){
                showKeyColsZero.remove("costelementnum");
                showKeyColsZero.remove("costsubelementnum");
                showKeyColsZero.remove("costsubelement");
                showKeyColsZero.remove("costelement");
            }
            appendSumKeyZeroGroupCols(sqlZero,reportParam,showKeyColsZero);
            if(showdetail){
                // 9223372036854775807 is Long.MAX_VALUE; the two element id columns get it, and
                // the two number columns get null.
                sqlZero.append(",9223372036854775807 as costelement,9223372036854775807 as costsubelement,null as costelementnum,null as costsubelementnum");
            }
            return sqlZero.toString();
        }else{
            // Level "1" keeps the real period columns and fixes material at 0. costaccount and
            // calorg are real columns only if shown, and every other shown column becomes a typed
            // placeholder.
            if ("1".equals(sumType)) {
                sql.append(",0 as material");
                sql.append(",year,month,periodnumber");
                showKeyColsTemp.remove("year");
                showKeyColsTemp.remove("month");
                showKeyColsTemp.remove("periodnumber");

                // "group" is removed here so that appendCommonGroupCols only adds it through the
                // hasMaterialGroup flag, and the null fallback at the end covers the other case.
                showKeyColsTemp.remove("group");
                if (hasGroupByName(showKeyColsTemp, "costaccount")) {
                    sql.append(",");
                    sql.append("costaccount");
                    showKeyColsTemp.remove("costaccount");
                }
                if (hasGroupByName(showKeyColsTemp, "calorg")) {
                    sql.append(",");
                    sql.append("calorg");
                    showKeyColsTemp.remove("calorg");
                }

                appendCommonGroupCols(sql, true, reportParam, showKeyColsTemp);
            } else if ("2".equals(sumType)) {
                showKeyColsTemp.remove("group");
                if (topSumRow) {
                    sql.append(",year,0 as month,year as periodnumber");
                } else {
                    sql.append(",year,99 as month,year as periodnumber");
                }
                sql.append(",0 as material");

                showKeyColsTemp.remove("year");
                showKeyColsTemp.remove("month");
                showKeyColsTemp.remove("periodnumber");

                if (hasGroupByName(showKeyColsTemp, "costaccount")) {
                    sql.append(",");
                    sql.append("costaccount");
                    showKeyColsTemp.remove("costaccount");
                }
                if (hasGroupByName(showKeyColsTemp, "calorg")) {
                    sql.append(",");
                    sql.append("calorg");
                    showKeyColsTemp.remove("calorg");
                }

                appendCommonGroupCols(sql, true, reportParam, showKeyColsTemp);

            } else if ("3".equals(sumType)) {
                showKeyColsTemp.remove("group");
                if (topSumRow) {
                    sql.append(",0 as year,0 as month,null as periodnumber");
                } else {
                    sql.append(",9999 as year,99 as month,null as periodnumber");
                }
                sql.append(",0 as material");

                showKeyColsTemp.remove("year");
                showKeyColsTemp.remove("month");
                showKeyColsTemp.remove("periodnumber");

                if (hasGroupByName(showKeyColsTemp, "costaccount")) {
                    sql.append(",");
                    sql.append("costaccount");
                    showKeyColsTemp.remove("costaccount");
                }
                if (hasGroupByName(showKeyColsTemp, "calorg")) {
                    sql.append(",");
                    sql.append("calorg");
                    showKeyColsTemp.remove("calorg");
                }

                appendCommonGroupCols(sql, true, reportParam, showKeyColsTemp);
            }

            // This is the same rule as in the other builders: a null group column is added only
            // when neither material-group flag is set.
            boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
            boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
            if (!notShowMaterialGroup && !hasMaterialGroup) {
                sql.append(",null as group");
            }

            // In detail mode, the summary rows carry Long.MAX_VALUE for the element ids and null
            // for their numbers.
            if(showdetail){
                sql.append(",9223372036854775807 as costelement,9223372036854775807 as costsubelement,null as costelementnum,null as costsubelementnum");
            }
            return  sql.toString();
        }
    }

    public static String getFinalSelectFields(String sumType, StockGatherSumReportParam reportParam, ReportDataCtx ctx){
        // Appends the four measure groups (begin, in, out, end) to the level's column list. Each
        // group is quantity, amount and a guarded price; for example,
        // "periodbeginqty,periodbeginamount,case when periodbeginqty = 0 then 0 else
        // periodbeginamount/periodbeginqty end  as periodbeginprice".
        String select = getSelectByGroupCols(sumType,reportParam,ctx);
        //增加数量、金额四脚
        select += ",periodbeginqty,periodbeginamount," + getPriceSelect("periodbeginamount","periodbeginqty") + " as periodbeginprice,"
                + "periodinqty,periodinamount,"+ getPriceSelect("periodinamount","periodinqty") + " as periodinprice,"
                + "periodoutqty,periodoutamount,"+ getPriceSelect("periodoutamount","periodoutqty") + " as periodoutprice,";
        select += "periodendqty,periodendamount,"+ getPriceSelect("periodendamount","periodendqty") + " as periodendprice";
        return select;

    }

    /**
     * This is the grand-total counterpart of getFinalSelectFields. It has the same measure columns
     * on top of the constant dimension list from getSelectAllTotalCols.
     */
    public static String getAllTotalSelectFields(StockGatherSumReportParam reportParam, ReportDataCtx ctx){
        String select = getSelectAllTotalCols(reportParam,ctx);
        //增加数量、金额四脚
        select += ",periodbeginqty,periodbeginamount," + getPriceSelect("periodbeginamount","periodbeginqty") + " as periodbeginprice,"
                + "periodinqty,periodinamount,"+ getPriceSelect("periodinamount","periodinqty") + " as periodinprice,"
                + "periodoutqty,periodoutamount,"+ getPriceSelect("periodoutamount","periodoutqty") + " as periodoutprice,";
        select += "periodendqty,periodendamount,"+ getPriceSelect("periodendamount","periodendqty") + " as periodendprice";
        return select;
    }

    /**
     * 获取分组字段
     * @param reportParam
     * @param ctx
     * @return
     */
    public static String getGroupCols(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
        // Lists every shown column, each followed by a comma, and keeps the trailing comma, which
        // getFinalSelectFields(reportParam, ctx) needs to append measures directly. With no shown
        // columns it returns "". "group" is left out when neither material-group flag is set.
        boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
        boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
        StringBuilder sql = new StringBuilder();
        Set<String> showKeyCols = ctx.getShowKeyCols();
        Set<String> showKeyColsTemp = new HashSet<>(16);
        showKeyColsTemp.addAll(showKeyCols);
        if (!notShowMaterialGroup && !hasMaterialGroup) {
            showKeyColsTemp.remove("group");
        }
        for (String showKeyCol : showKeyColsTemp) {
            sql.append(showKeyCol);
            sql.append(",");
        }
        return sql.toString();
    }

    /**
     * 获取分组字段(不包含年月期间)
     * @param reportParam
     * @param ctx
     * @return
     */
    public static String getGroupIsGroupByPeriodStr(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
        // Like getGroupCols(reportParam, ctx), but it also drops the period columns and strips the
        // trailing comma.
        boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
        boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
        StringBuilder sql = new StringBuilder();
        Set<String> showKeyColsTemp = new HashSet<>(16);
        showKeyColsTemp.addAll(ctx.getShowKeyCols());

        showKeyColsTemp.remove("year");
        showKeyColsTemp.remove("month");
        showKeyColsTemp.remove("periodnumber");

        if (!notShowMaterialGroup && !hasMaterialGroup) {
            showKeyColsTemp.remove("group");
        }
        for (String showKeyCol : showKeyColsTemp) {
            sql.append(showKeyCol);
            sql.append(",");
        }
        // Requires at least one column to remain after the removals: with none, sql is empty and
        // substring(0, -1) throws StringIndexOutOfBoundsException.
        String salStr = sql.substring(0, sql.length() - 1);
        return salStr;
    }


    /**
     * Relies on the trailing comma that getGroupCols leaves; for example, show keys {material}
     * give "material,periodbeginqty,...".
     */
    public static String getFinalSelectFields(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
        String select = getGroupCols(reportParam,ctx);
        select += "periodbeginqty,periodbeginamount,"  + getPriceSelect("periodbeginamount","periodbeginqty") + " as periodbeginprice,"
                + "periodinqty,periodinamount,"+ getPriceSelect("periodinamount","periodinqty") + " as periodinprice,"
                + "periodoutqty,periodoutamount,"+ getPriceSelect("periodoutamount","periodoutqty") + " as periodoutprice,"
                + "periodendqty,periodendamount,"+ getPriceSelect("periodendamount","periodendqty") + " as periodendprice";
        return select;
    }
    /**
     * Builds the ORDER BY for the detail query. The order is costaccount and calorg (if shown),
     * then the periods and ordercol, then material, storageorgunit, warehouse and location in that
     * order, then the other keys, then the cost elements, ordercol1, baseunit and currency, and
     * group last. ordercol and ordercol1 are sorted descending when the total row is shown at the
     * top.
     */
    public static String getOrders(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
        StringBuilder sql = new StringBuilder();
        boolean topSumRow = reportParam.isTopSumRow();
        boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
        boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
        Set<String> showKeyColsTemp = new HashSet<>(16);
        showKeyColsTemp.addAll(ctx.getShowKeyCols());
        // "group" is removed here so it is not emitted by the generic step; it is appended only at
        // the end.
        showKeyColsTemp.remove("group");
        if (hasGroupByName(showKeyColsTemp, "costaccount")) {
            sql.append("costaccount,");
            showKeyColsTemp.remove("costaccount");
        }
        if (hasGroupByName(showKeyColsTemp, "calorg")) {
            sql.append("calorg,");
            showKeyColsTemp.remove("calorg");
        }
        showKeyColsTemp.remove("year");
        showKeyColsTemp.remove("month");
        showKeyColsTemp.remove("periodnumber");
        showKeyColsTemp.remove("baseunit");
        showKeyColsTemp.remove("currency");
        showKeyColsTemp.remove("qtyprecision");
        sql.append("year,month,periodnumber");
        if (topSumRow) {
            sql.append(",ordercol desc");
        } else {
            sql.append(",ordercol");
        }
        boolean showdetail = reportParam.isShowdetail();
        // The cost-element columns are removed before the generic step so they appear once, after
        // the location-level keys and before ordercol1.
        if(showdetail){
            //去除全0行的补零字段
            showKeyColsTemp.remove("costelementnum");
            showKeyColsTemp.remove("costsubelementnum");
            showKeyColsTemp.remove("costsubelement");
            showKeyColsTemp.remove("costelement");
        }
        if (hasGroupByName(showKeyColsTemp, "material")) {
            sql.append(",");
            sql.append("material");
            showKeyColsTemp.remove("material");
        }
        //((层级))
        if(hasGroupByName(showKeyColsTemp, "storageorgunit")){
            sql.append(",");
            sql.append("storageorgunit");
            showKeyColsTemp.remove("storageorgunit");
        }
        //((层级))
        if(hasGroupByName(showKeyColsTemp, "warehouse")){
            sql.append(",");
            sql.append("warehouse");
            showKeyColsTemp.remove("warehouse");
        }
        //((层级))
        if(hasGroupByName(showKeyColsTemp, "location")){
            sql.append(",");
            sql.append("location");
            showKeyColsTemp.remove("location");
        }
        // With isSelectNullField false, every remaining key is emitted by name, even without
        // metadata. ",group" is added if the isSumKeyhasMaterialGroup flag is set.
        appendSumKeyGroupCols(sql,false,reportParam,showKeyColsTemp);

        if(showdetail){
            sql.append(",costelement,costsubelement");
        }
        if (topSumRow) {
            sql.append(",ordercol1 desc");
        } else {
            sql.append(",ordercol1");
        }
        // These columns are always appended, even though baseunit and currency were removed from
        // the copy, because the copy only controls the generic step.
        sql.append(",baseunit,currency");
        if (!notShowMaterialGroup && !hasMaterialGroup) {
            sql.append(",group");
        }
        return sql.toString();
    }

    /**
     * Builds the base filter for balance-style queries on top-level field paths. costaccount and
     * calorg are always constrained to the parameter's id sets; the other conditions are added
     * only when their input is present.
     */
    public static QFilter getFilter(StockGatherSumReportParam reportParam, boolean balanceHeadFilter, boolean newBalanceFlag) {
        QFilter q = new QFilter("costaccount", "in", reportParam.getCostaccountIdSet());
        q.and("calorg", "in", reportParam.getCalorgIdSet());
        List<Object> auxptyIds = reportParam.getAuxptyIds();
        // A non-null list is applied even if it is empty.
        if(auxptyIds != null) {
            q.and("assist", "in", auxptyIds);
        }

        //费用明细，只查询在过滤字段内的数据，减少返回数据
        boolean showdetail = reportParam.isShowdetail();
        // The cost sub-element restriction applies only in detail mode, with a non-empty
        // selection, and when none of the zero-row or quantity/amount display conditions is set.
        if(showdetail){
            Set<Long> costsubelementSet = reportParam.getCostsubelementSet();
            if (costsubelementSet != null && costsubelementSet.size() > 0){
                boolean noShowZeroInOut = reportParam.isNoShowZeroInOut();
                String qtyShowCondition = reportParam.getQtyShowCondition();
                String amountShowCondition = reportParam.getAmountShowCondition();
                boolean showAllZero = reportParam.isShowAllZero();
                // Each of these options decides which rows are shown, so the sub-element filter is
                // added only when none of them is in effect.
                if(!noShowZeroInOut && !showAllZero && StringUtils.isEmpty(qtyShowCondition) && StringUtils.isEmpty(amountShowCondition)){
                    q.and("costsubelement", "in", costsubelementSet);
                }
            }
        }
        //添加物料过滤
        if (reportParam.getMaterialFrom() != null && reportParam.getMaterialFrom().size() > 0) {
            // Two or more selected materials are matched by id. Exactly one is taken as the lower
            // bound of a number range, which getMaterialTo below may close with "<=".
            if (reportParam.getMaterialFrom().size() > 1) {
                Set<Long> materialSet = new HashSet<>();
                for (DynamicObject materialFrom : reportParam.getMaterialFrom()) {
                    materialSet.add(materialFrom.getDynamicObject("fbasedataid").getLong("id"));
                }
                q.and("material", "in", materialSet);
            } else if (reportParam.getMaterialFrom().size() == 1) {
                q.and("material.number", ">=", reportParam.getMaterialFrom().get(0).getDynamicObject("fbasedataid").getString("number"));
            }

        }
        if (reportParam.getMaterialTo() != null) {
            q.and("material.number", "<=", reportParam.getMaterialTo().getString("number"));
        }
        // Applies the parameter's balance head filters, renaming the two material_ref properties
        // to real paths. setProperty changes the QFilter objects held by the parameter itself, so
        // the rename persists after this call.
        if(balanceHeadFilter) {
            List<QFilter> list = reportParam.getBalanceHeadFilters();
            if (list != null && list.size() > 0) {
                for (QFilter qFilter : list) {
                    String property = qFilter.getProperty();
                    if("material_ref_number".equals(property)){
                        qFilter.__setProperty("material.number");
                    }else if("material_ref_modelnum".equals(property)){
                        qFilter.__setProperty("material.modelnum");
                    }
                    q.and(qFilter);
                }
            }
        }
        return q;
    }

    /**
     * Adds owner, storage, warehouse group, warehouse, stock type, location, calculation range and
     * account type conditions to q in place, on top-level paths. Each selection of base data
     * contributes the ids found under "fbasedataid".
     */
    public static void getCommonQFilter(StockGatherSumReportParam reportParam, QFilter q, String entityName) {
        // An empty owner selection is passed as null, so only ownertype is constrained. A null
        // selection reaches the else branch and is also passed as null.
        if (reportParam.getOwnerFrom() != null && reportParam.getOwnerFrom().size() == 0) {
            getOwnerFilter(q, reportParam.getOwnertype(), null, entityName);
        } else {
            getOwnerFilter(q, reportParam.getOwnertype(), reportParam.getOwnerFrom(), entityName);
        }

        if (reportParam.getStorageOrg() != null && reportParam.getStorageOrg().size() > 0) {
            Set<Long> set =  new HashSet<>(16);
            for(DynamicObject info:  reportParam.getStorageOrg()){
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("storageorgunit", "in", set);
        }

        Set<Long> warehsGroupSet = new HashSet<>(8);

        // This set already contains the descendant groups from getWarehsGroupSet. It is {0L} when
        // only empty groups are requested, and empty when no group filter applies.
        warehsGroupSet = getWarehsGroupSet(reportParam);
        if(!warehsGroupSet.isEmpty()) {
            q.and("warehouse.group", "in", warehsGroupSet);
        }

        if (reportParam.getWarehouse() != null && reportParam.getWarehouse().size() > 0) {
            Set<Long> set =  new HashSet<>(16);
            for(DynamicObject info:  reportParam.getWarehouse()){
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("warehouse", "in", set);
        }
        if (reportParam.getMatcategory() != null && reportParam.getMatcategory().size() > 0) {
            Set<Long> set =  new HashSet<>(16);
            for(DynamicObject info:  reportParam.getMatcategory()){
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            // The material category selection is matched against the stocktype field.
            q.and("stocktype", "in", set);
        }
        if (reportParam.getLocation() != null && reportParam.getLocation().size() > 0) {
            Set<Long> set =  new HashSet<>(16);
            for(DynamicObject info:  reportParam.getLocation()){
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("location", "in", set);
        }
        if (reportParam.getMulcalrange() != null && reportParam.getMulcalrange().size() > 0) {
            Set<Long> calrangeIds = new HashSet<>();
            for (DynamicObject dynamicObject : reportParam.getMulcalrange()) {
                calrangeIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("calrange", "in", calrangeIds);
        }

        if (StringUtils.isNotEmpty(reportParam.getMulaccounttype())) {
            Set<String> accounttypes = new HashSet<>(16);
            // Empty pieces are dropped; for example, "x,,y" gives {x, y}. If only empty pieces
            // remain, no condition is added.
            for (String s : reportParam.getMulaccounttype().split(",")) {
                if (StringUtils.isNotEmpty(s)) {
                    accounttypes.add(s);
                }
            }
            if (!accounttypes.isEmpty()) {
                q.and("accounttype", "in", accounttypes);
            }
        }
    }

    /**
     * This is the same set of conditions as getCommonQFilter, but on the cost record's entry rows.
     * Every path except owner handling is prefixed with "entry.", and owner handling gets its
     * prefix from getOwnerFilter through entityName.
     */
    public static void getCostRecordQFilter(StockGatherSumReportParam reportParam, QFilter q, String entityName) {
        if (reportParam.getOwnerFrom() != null && reportParam.getOwnerFrom().size() == 0) {
            getOwnerFilter(q, reportParam.getOwnertype(), null, entityName);
        } else {
            getOwnerFilter(q, reportParam.getOwnertype(), reportParam.getOwnerFrom(), entityName);
        }

        if (reportParam.getStorageOrg() != null && reportParam.getStorageOrg().size() > 0) {
            Set<Long> set =  new HashSet<>(16);
            for(DynamicObject info:  reportParam.getStorageOrg()){
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("storageorgunit", "in", set);
        }

        Set<Long> warehsGroupSet = new HashSet<>(8);

        warehsGroupSet = getWarehsGroupSet(reportParam);
        if(!warehsGroupSet.isEmpty()) {
            q.and("entry.warehouse.group", "in", warehsGroupSet);
        }

        if (reportParam.getWarehouse() != null && reportParam.getWarehouse().size() > 0) {
            Set<Long> set =  new HashSet<>(16);
            for(DynamicObject info:  reportParam.getWarehouse()){
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entry.warehouse", "in", set);
        }
        if (reportParam.getLocation() != null && reportParam.getLocation().size() > 0) {
            Set<Long> set =  new HashSet<>(16);
            for(DynamicObject info:  reportParam.getLocation()){
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entry.location", "in", set);
        }
        if (reportParam.getMatcategory() != null && reportParam.getMatcategory().size() > 0) {
            Set<Long> set =  new HashSet<>(16);
            for(DynamicObject info:  reportParam.getMatcategory()){
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entry.stocktype", "in", set);
        }
        if (reportParam.getMulcalrange() != null && reportParam.getMulcalrange().size() > 0) {
            Set<Long> calrangeIds = new HashSet<>();
            for (DynamicObject dynamicObject : reportParam.getMulcalrange()) {
                calrangeIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entry.calrange", "in", calrangeIds);
        }

        if (StringUtils.isNotEmpty(reportParam.getMulaccounttype())) {
            Set<String> accounttypes = new HashSet<>(16);
            for (String s : reportParam.getMulaccounttype().split(",")) {
                if (StringUtils.isNotEmpty(s)) {
                    accounttypes.add(s);
                }
            }
            if (!accounttypes.isEmpty()) {
                q.and("entry.accounttype", "in", accounttypes);
            }
        }

    }

    /**
     * Adds an ownertype equality and, when owners are given, an owner "in" condition on their
     * primary keys. When the owner type is empty, nothing is added, even if owners are selected.
     */
    public static void getOwnerFilter(QFilter q, String filter_ownertype, DynamicObjectCollection filter_owner, String entityName) {
        if (StringUtils.isEmpty(filter_ownertype)) {
            return;
        }
        String entry = "";
        // The entity name picks the field prefix: "entry." for cal_costrecord, "entryentity." for
        // cal_costadjustbill, and no prefix for any other name.
        if("cal_costrecord".equals(entityName)) {
            entry = "entry.";
        }else if("cal_costadjustbill".equals(entityName)){
            entry = "entryentity.";
        }
        q.and(entry + "ownertype", "=", filter_ownertype);
        if (filter_owner != null && filter_owner.size() > 0) {
            Set<Object> set = new HashSet<>(8);
            for (DynamicObject info : filter_owner) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            //添加货主过滤
            q.and(entry + "owner", "in", set);
        }
    }

    /**
     * Expands the selected warehouse groups into their ids plus the ids of every bd_warehousegroup
     * whose longnumber starts with a selected group's longnumber, which covers descendants.
     */
    private static Set<Long> getWarehsGroupSet(StockGatherSumReportParam reportParam) {
        Set<Long> warehsGroupSet = new HashSet<>(8);

        DynamicObjectCollection filter_warehsgroup = reportParam.getMulwarehsgroup();
        if(filter_warehsgroup != null && filter_warehsgroup.size() > 0){
            // The filter starts from an always-false condition, so each OR adds one prefix and no
            // group matches by default.
            QFilter warehsGroupF = QFilter.of("1!=1");
            for (DynamicObject info : filter_warehsgroup) {
                warehsGroupSet.add(info.getDynamicObject("fbasedataid").getLong("id"));
                // For example, a selected longnumber "P" matches "P" and "P.x"; both are found by
                // one query for all selections.
                warehsGroupF.or("longnumber", "like", info.getDynamicObject("fbasedataid").getString("longnumber") + "%");
            }

            String qPropertyId = "id";
            String qWarehsGrpEntityId = "bd_warehousegroup";
            if(!warehsGroupSet.isEmpty()) {
                DynamicObjectCollection warehsGroupColl = QueryServiceHelper.query(qWarehsGrpEntityId, qPropertyId,
                        new QFilter[]{warehsGroupF});
                for (DynamicObject warehsGroup : warehsGroupColl) {
                    warehsGroupSet.add(warehsGroup.getLong("id"));
                }
            }
        }else if(reportParam.isOnlyqueryemptygroup()) {
            // No group is selected, but only rows without a group are wanted, so id 0 is used as
            // the condition value.
            warehsGroupSet.add(0L);
        }

        return warehsGroupSet;
    }

    public static List<QFilter> getBalanceHeadFilters(List<QFilter> headFilters) {
        // The metadata of the standard stock collection report is loaded before the null check, so
        // it is fetched even when headFilters is null. A null list yields an empty result.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_stock_std_col_repo");
        List<QFilter> newHeadFilters = new ArrayList<>(16);
        if (headFilters != null) {
            for (QFilter q : headFilters) {
                String property = q.getProperty();
                if("material_ref_number".equals(property)){
                    q.__setProperty("material.number");
                }else if("material_ref_modelnum".equals(property)){
                    q.__setProperty("material.modelnum");
                }else{
                    // Any other property is looked up in that metadata; a filter whose property is
                    // not found is dropped from the result.
                    IDataEntityProperty prop = entityType.findProperty(property);
                    if (null == prop) {
                        continue;
                    }
                    if (prop instanceof BasedataProp) {
                        // For a basedata property, the filter moves to that property's display
                        // field; for example, if the display field is "number", "warehouse"
                        // becomes "warehouse.number".
                        String field = ((BasedataProp)prop).getDisplayProp();
                        property += "." + field;
                    }
                    q.__setProperty(property);

                    // Only nested filters of mapped properties are rewritten. Filters renamed from
                    // material_ref_* keep their nested filters unchanged.
                    List<QFilter.QFilterNest> nests = q.getNests(true);
                    for (QFilter.QFilterNest net : nests) {
                        QFilter netFilter = net.getFilter();
                        rebuildBalanceHeadFilter(netFilter, entityType);
                    }
                }
                // The input QFilter objects are changed in place, and the returned list refers to
                // those same objects.
                newHeadFilters.add(q);
            }
        }
        return newHeadFilters;
    }

    /**
     * Rewrites one nested filter, one level only; it does not descend into the nested filter's own
     * nests.
     */
    private static void rebuildBalanceHeadFilter(QFilter filter, MainEntityType entityType) {
        String property = filter.getProperty();
        // The lookup comes first, so a nested material_ref_* property is renamed only if the
        // metadata knows that name; otherwise the filter is left unchanged.
        IDataEntityProperty prop = entityType.findProperty(property);
        if (null == prop) {
            return;
        }
        if("material_ref_number".equals(property)){
            property = "material.number";
        }else if("material_ref_modelnum".equals(property)){
            property = "material.modelnum";
        }else if (prop instanceof BasedataProp) {
            String field = ((BasedataProp)prop).getDisplayProp();
            property += "." + field;
        }
        filter.__setProperty(property);
    }

    /**
     * Builds the filter for the initial-balance source. costaccount and calorg stay at the top
     * level. newBalanceFlag only decides which entity name is passed to getOwnerFilter:
     * cal_costadjustbill gives "entryentity." owner paths, and cal_balance gives none. The
     * remaining conditions always use "entryentity." paths.
     */
    public static QFilter getInitBillFilter(StockGatherSumReportParam reportParam, boolean newBalanceFlag) {
        QFilter q = new QFilter("costaccount", "in", reportParam.getCostaccountIdSet());
        q.and("calorg", "in", reportParam.getCalorgIdSet());
        if (reportParam.getOwnerFrom() != null && reportParam.getOwnerFrom().size() == 0) {
            if(newBalanceFlag){
                getOwnerFilter(q, reportParam.getOwnertype(), null, "cal_costadjustbill");
            }else {
                getOwnerFilter(q, reportParam.getOwnertype(), null, "cal_balance");
            }
        } else {
            if(newBalanceFlag){
                getOwnerFilter(q, reportParam.getOwnertype(), reportParam.getOwnerFrom(), "cal_costadjustbill");
            }else {
                getOwnerFilter(q, reportParam.getOwnertype(), reportParam.getOwnerFrom(), "cal_balance");
            }
        }

        if (reportParam.getStorageOrg() != null && reportParam.getStorageOrg().size() > 0) {
            Set<Long> set =  new HashSet<>(16);
            for(DynamicObject info:  reportParam.getStorageOrg()){
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entryentity.storageorgunit", "in", set);
        }

        Set<Long> warehsGroupSet = new HashSet<>(8);

        warehsGroupSet = getWarehsGroupSet(reportParam);
        if(!warehsGroupSet.isEmpty()) {
            q.and("entryentity.warehouse.group", "in", warehsGroupSet);
        }

        if (reportParam.getWarehouse() != null && reportParam.getWarehouse().size() > 0) {
            Set<Long> set =  new HashSet<>(16);
            for(DynamicObject info:  reportParam.getWarehouse()){
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entryentity.warehouse", "in", set);
        }
        if (reportParam.getLocation() != null && reportParam.getLocation().size() > 0) {
            Set<Long> set =  new HashSet<>(16);
            for(DynamicObject info:  reportParam.getLocation()){
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entryentity.location", "in", set);
        }
        //添加物料过滤
        if (reportParam.getMaterialFrom() != null && reportParam.getMaterialFrom().size() > 0) {
            // Several materials are matched by entry material id. A single one becomes a lower
            // bound on the entry material number, closed by getMaterialTo if set.
            if (reportParam.getMaterialFrom().size() > 1) {
                Set<Long> materialSet = new HashSet<>();
                for (DynamicObject materialFrom : reportParam.getMaterialFrom()) {
                    materialSet.add(materialFrom.getDynamicObject("fbasedataid").getLong("id"));
                }
                q.and("entryentity.material.id", "in", materialSet);
            } else if (reportParam.getMaterialFrom().size() == 1) {
                q.and("entryentity.material.number", ">=", reportParam.getMaterialFrom().get(0).getDynamicObject("fbasedataid").getString("number"));
            }

        }
        if (reportParam.getMaterialTo() != null) {
            q.and("entryentity.material.number", "<=", reportParam.getMaterialTo().getString("number"));
        }
        if (reportParam.getMulcalrange() != null && reportParam.getMulcalrange().size() > 0) {
            Set<Long> calrangeIds = new HashSet<>();
            for (DynamicObject dynamicObject : reportParam.getMulcalrange()) {
                calrangeIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entryentity.calrange", "in", calrangeIds);
        }
        //添加跟踪号过滤
        if (reportParam.getMultracknumber() != null && reportParam.getMultracknumber().size() > 0) {
            // Unlike the other filter builders, this one also restricts by the selected tracking
            // numbers.
            Set<Long> trackNumIds = new HashSet<>();
            for (DynamicObject dynamicObject : reportParam.getMultracknumber()) {
                trackNumIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entryentity.tracknumber", "in", trackNumIds);
        }
        //添加核算类型
        if (StringUtils.isNotEmpty(reportParam.getMulaccounttype())) {
            Set<String> accounttypes = new HashSet<>(16);
            for (String s : reportParam.getMulaccounttype().split(",")) {
                if (StringUtils.isNotEmpty(s)) {
                    accounttypes.add(s);
                }
            }
            if (!accounttypes.isEmpty()) {
                q.and("entryentity.accounttype", "in", accounttypes);
            }
        }
        return q;
    }

    /**
     * Appends every sum key as ",col". Unlike appendCommonGroupCols, a key with no entry in the
     * property map is still emitted by name. The placeholder rules for basedata, text and
     * ownertype are the same. Group inclusion follows the isSumKeyhasMaterialGroup flag instead of
     * hasMaterialGroup.
     */
    private static void appendSumKeyGroupCols(StringBuilder sql,boolean isSelectNullField, StockGatherSumReportParam reportParam, Set<String> sumKeyCols) {
        if (sumKeyCols != null && sumKeyCols.size() > 0) {
            Map<String, IDataEntityProperty> dataTypeMap = reportParam.getDataEntityPropertyMap();
            for (String showKeyCol : sumKeyCols) {//这一块不能按顺序
                sql.append(",");
                IDataEntityProperty dataProperty = dataTypeMap.get(showKeyCol);
                if (dataProperty != null) {
                    if (dataProperty instanceof BasedataProp) {
                        if(isSelectNullField){
                            sql.append("0 as ");
                            sql.append(showKeyCol);
                        }else{
                            sql.append(showKeyCol);
                        }
                    }else if(dataProperty instanceof TextProp){
                        if(isSelectNullField){
                            sql.append("' ' as ");
                            sql.append(showKeyCol);
                        }else{
                            sql.append(showKeyCol);
                        }
                    }else if("ownertype".equals(showKeyCol)){
                        if(isSelectNullField){
                            sql.append("' ' as ");
                            sql.append(showKeyCol);
                        }else{
                            sql.append(showKeyCol);
                        }
                    }else {
                        sql.append(showKeyCol);
                    }
                }else{
                    sql.append(showKeyCol);
                }

            }
        }
        // Callers remove "group" from the key set before calling, so this is the only place it is
        // emitted.
        boolean hasMaterialGroup = reportParam.isSumKeyhasMaterialGroup();
        if(hasMaterialGroup){
            if(isSelectNullField){
                sql.append(",null as group");
            }else{
                sql.append(",group");
            }
        }
    }

    /**
     * 对其他维度的全部合计字段顶端显示情况下补零代码
     * @param sql
     * @param reportParam
     * @param sumKeyCols
     */
    private static void appendSumKeyZeroGroupCols(StringBuilder sql, StockGatherSumReportParam reportParam, Set<String> sumKeyCols) {
        // Fill step for the level "0" summary rows. Keys without metadata are skipped. Basedata
        // columns get Long.MAX_VALUE, and text columns and ownertype get ' '. Other typed columns
        // are passed through unchanged.
        if (sumKeyCols != null && sumKeyCols.size() > 0) {
            Map<String, IDataEntityProperty> dataTypeMap = reportParam.getDataEntityPropertyMap();
            for (String showKeyCol : sumKeyCols) {//这一块不能按顺序
                IDataEntityProperty dataProperty = dataTypeMap.get(showKeyCol);
                if (dataProperty != null) {
                    sql.append(",");
                    if (dataProperty instanceof BasedataProp) {
                        sql.append("9223372036854775807 as ");
                        sql.append(showKeyCol);
                    }else if(dataProperty instanceof TextProp){
                        sql.append("' ' as ");
                        sql.append(showKeyCol);
                    }else if("ownertype".equals(showKeyCol)){
                        sql.append("' ' as ");
                        sql.append(showKeyCol);
                    }else {
                        sql.append(showKeyCol);
                    }
                }
            }
        }
    }

    /**
     * Builds the ORDER BY used when there are no sum keys. It has the same column order as
     * getOrders, but without ordercol and ordercol1. The generic step uses appendCommonGroupCols,
     * so keys with no metadata are skipped.
     */
    public static String getEmptySumKeyOrders(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
        StringBuilder sql = new StringBuilder();
        boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
        boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
        Set<String> showKeyColsTemp = new HashSet<>(16);
        showKeyColsTemp.addAll(ctx.getShowKeyCols());

        showKeyColsTemp.remove("year");
        showKeyColsTemp.remove("month");
        showKeyColsTemp.remove("periodnumber");
        showKeyColsTemp.remove("baseunit");
        showKeyColsTemp.remove("currency");
        showKeyColsTemp.remove("qtyprecision");
        // "group" is removed before the generic step. That step re-adds it when the
        // hasMaterialGroup flag is set, and the tail adds it only when neither flag is set, so it
        // appears at most once.
        showKeyColsTemp.remove("group");

        if (hasGroupByName(showKeyColsTemp, "costaccount")) {
            sql.append("costaccount,");
            showKeyColsTemp.remove("costaccount");
        }
        if (hasGroupByName(showKeyColsTemp, "calorg")) {
            sql.append("calorg,");
            showKeyColsTemp.remove("calorg");
        }
        sql.append("year,month,periodnumber");
        if (hasGroupByName(showKeyColsTemp, "material")) {
            sql.append(",");
            sql.append("material");
            showKeyColsTemp.remove("material");
        }
        //((层级))
        if(hasGroupByName(showKeyColsTemp, "storageorgunit")){
            sql.append(",");
            sql.append("storageorgunit");
            showKeyColsTemp.remove("storageorgunit");
        }
        //((层级))
        if(hasGroupByName(showKeyColsTemp, "warehouse")){
            sql.append(",");
            sql.append("warehouse");
            showKeyColsTemp.remove("warehouse");
        }
        //((层级))
        if(hasGroupByName(showKeyColsTemp, "location")){
            sql.append(",");
            sql.append("location");
            showKeyColsTemp.remove("location");
        }
        appendCommonGroupCols(sql,false,reportParam,showKeyColsTemp);

        boolean showdetail = reportParam.isShowdetail();
        if(showdetail){
            sql.append(",costelement,costsubelement");
        }
        // baseunit and currency always close the order list, even when they are not shown.
        sql.append(",baseunit,currency");
        if (!notShowMaterialGroup && !hasMaterialGroup) {
            sql.append(",group");
        }
        return sql.toString();
    }

    /**
     * 获取业务实体为特殊框架的筛选
     * @param mulnojoinsumrangeStr
     * @param mulnosumbiztypeSet
     */
    public static void setMulNoSumBiztypeSet(String mulnojoinsumrangeStr, Set<String> mulnosumbiztypeSet) {
        // Adds codes from a comma-separated string to the caller's set. "A" or "B" expands to the
        // three transfer bill entities, and any other non-empty code is added as is. For example,
        // "A,x" gives {im_transdirbill, im_transoutbill, im_transinbill, x}.
        if(StringUtils.isNotEmpty(mulnojoinsumrangeStr)) {
            String[] mulnojoinsumrangeStrs = mulnojoinsumrangeStr.split(",");
            for(String mulnojoinsumrange : mulnojoinsumrangeStrs){
                if(StringUtils.isNotEmpty(mulnojoinsumrange) ){
                    if("A".equals(mulnojoinsumrange) || "B".equals(mulnojoinsumrange)){
                        mulnosumbiztypeSet.add("im_transdirbill");
                        mulnosumbiztypeSet.add("im_transoutbill");
                        mulnosumbiztypeSet.add("im_transinbill");
                    }else{
                        mulnosumbiztypeSet.add(mulnojoinsumrange);
                    }
                }
            }
        }
    }

    /**
     * Returns a new set with the three transfer bill entities on each call, so callers may change
     * it.
     */
    public static Set<String> getTransBizentityobjectSet(){
        Set<String> transBizentityobjectSet = new HashSet<>(16);
        transBizentityobjectSet.add("im_transdirbill");
        transBizentityobjectSet.add("im_transoutbill");
        transBizentityobjectSet.add("im_transinbill");
        return transBizentityobjectSet;
    }

    /**
     * This is the counterpart of setMulNoSumBiztypeSet: the same parsing, but it keeps only the
     * codes other than "A" and "B". For example, "A,x,,B" gives {x}.
     */
    public static Set<String> getOtherBizentityobjectSet(String mulnojoinsumrangeStr){
        Set<String> otherBizentityobjectSet = new HashSet<>(16);
        if(StringUtils.isNotEmpty(mulnojoinsumrangeStr)) {
            String[] mulnojoinsumrangeStrs = mulnojoinsumrangeStr.split(",");
            for(String mulnojoinsumrange : mulnojoinsumrangeStrs){
                if(StringUtils.isNotEmpty(mulnojoinsumrange) ){
                    if("A".equals(mulnojoinsumrange) ){
                        continue;
                    }else if("B".equals(mulnojoinsumrange) ){
                        continue;
                    }else{
                        otherBizentityobjectSet.add(mulnojoinsumrange);
                    }
                }
            }
        }
        return otherBizentityobjectSet;
    }

    /**
     * 创建查询结果dataset
     *
     * @return {@link DataSet}
     */
    public static DataSet createDataSet(ReportDataCtx ctx, DataSetX srcData) {
        // The output must be attached to srcData before the job is committed, so that the
        // committed job produces this result.
        DataSetOutput resultSet = new DataSetOutput(srcData.getRowMeta());
        srcData.output(resultSet);
        // 提交作业，返回ds但不读取
        final String resultId = resultSet.getId();
        // Commits the current job with a 60-minute limit. The result is then read by the id
        // captured before the commit.
        ctx.getCurrentJob().commit(60, TimeUnit.MINUTES);
        final DataSet finalRlt = ctx.getCurrentJob().readDataSet(resultId);
        return finalRlt;
    }

    /**
     * 查询字段中数量和单价取0，只保留金额
     * @param reportParam
     * @param ctx
     * @return
     */
    public static String getFinalSelectFieldsWithNoQty(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
        // Relies on the trailing comma from getFinalGroupCols. Quantities and prices are fixed at
        // 0 and only the amounts come from the data.
        String select = getFinalGroupCols(reportParam,ctx);
        select += "0 as periodbeginqty,periodbeginamount,0 as periodbeginprice,"
                +"0 as periodinqty,periodinamount,0 as periodinprice,"
                +"0 as periodoutqty,periodoutamount,0 as periodoutprice";
        select += ",0 as periodendqty,periodendamount,0 as periodendprice";
        return select;
    }

    /**
     * Lists every shown column with a trailing comma. Unlike getGroupCols(reportParam, ctx), it
     * adds "group" when neither material-group flag is set, rather than removing it.
     */
    public static String getFinalGroupCols(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
        StringBuilder sql = new StringBuilder();
        Set<String> showKeyCols = ctx.getShowKeyCols();
        Set<String> showKeyColsTemp = new HashSet<>(16);
        showKeyColsTemp.addAll(showKeyCols);
        boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
        boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
        if (!notShowMaterialGroup && !hasMaterialGroup) {
            showKeyColsTemp.add("group");
        }
        for (String showKeyCol : showKeyColsTemp) {
            sql.append(showKeyCol);
            sql.append(",");
        }
        return sql.toString();
    }
}
