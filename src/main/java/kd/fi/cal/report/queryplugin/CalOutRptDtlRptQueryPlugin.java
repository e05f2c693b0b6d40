/*
 * Builds the outbound costing detail report. init decodes the serialized filter object and the
 * common filter JSON. getFilters turns them into query filters, and getDataSet queries every field
 * of cal_caloutrpt_dtl, tagging those rows with sumtype '0'. Depending on two flags, bill-entry
 * subtotal rows ('1') and grouped total rows ('2') are derived from the data, unioned in and
 * sorted. getColumns depends on onlyShowSubSum, which only init sets.
 */
package kd.fi.cal.report.queryplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

/**
 * 出库核算明细表查询插件
 *
 */
public class CalOutRptDtlRptQueryPlugin extends AbstractReportListDataPlugin {
    /**
     * Set by init from the "onlyshowsubsum" flag. getColumns reads it to decide whether to hide
     * costsubelement.
     */
    private boolean onlyShowSubSum = false;
    /**
     * Both orders start with caltime descending. With subtotals, costsubelement moves to the end
     * so that the rows of one bill entry stay together. In both orders, "sumtype desc" puts '2'
     * before '1' before '0' when all earlier keys are equal.
     */
    private static final String[] showSubSumOrder = { "caltime desc", "rptid","matrixtype", "bookdate", "auditdate",
            "billno", "entryid", "sumtype desc","costsubelement" };
    private static final String[] noShowSumOrder = { "caltime desc", "rptid", "matrixtype","costsubelement", "bookdate",
            "auditdate", "billno", "entryid", "sumtype desc"};
    /**
     * The first object deserialized from the "filterSerDycStr" custom parameter, typed as
     * cal_caloutrpt_dtl_rpt. It holds the dates, periods, accounts, report id and display flags.
     */
    private DynamicObject filterSerDyc;
    /**
     * Built from the "comFilter" JSON against cal_caloutrpt_dtl. getFilters adds it only when it
     * is non-null.
     */
    private QFilter comFilter;
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object selectedObj) throws Throwable {
        init(reportQueryParam);
        DataSet dataSet = getDataSet();

        return dataSet;
    }

    /**
     * A column stays visible only if its key is "sumtype" or one of the values of the
     * comfilterfield combo, and it is not in hidColumns. A column whose referenced base data
     * property is one of those values is then unhidden, even when it is in hidColumns. Every
     * column is cast to ReportColumn, so the list must hold only ReportColumn instances.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> cols = super.getColumns(columns);
        Set<String> hidColumns = new HashSet<>();
        hidColumns.add("entity");
        List<ValueMapItem> comFilterfieldItem = ((ComboProp) EntityMetadataCache.getDataEntityType(
                "cal_caloutrpt_dtl_rpt").findProperty("comfilterfield")).getComboItems();
        Set<String> comFilterFields = new HashSet<>(16);
        for (ValueMapItem comfilterfield : comFilterfieldItem) {
            String filterField = comfilterfield.getValue();
            comFilterFields.add(filterField);
        }
        if(this.onlyShowSubSum) {
            hidColumns.add("costsubelement");
        }
        for (AbstractReportColumn col : cols) {
            ReportColumn rptCol = (ReportColumn) col;
            boolean isShow = rptCol.getFieldKey().equals("sumtype") || (comFilterFields.contains(rptCol.getFieldKey()));
            if(!isShow || hidColumns.contains(rptCol.getFieldKey())){
                rptCol.setHide(true);
            }
            String refBasedataProp = rptCol.getRefBasedataProp();

            boolean refBaseNotShow = refBasedataProp != null && comFilterFields.contains(refBasedataProp);
            if(refBaseNotShow){
                rptCol.setHide(false);
            }
        }
        return cols;
    }

    /**
     * Both custom parameters are read without a null check before they are decoded. The filter
     * object is typed as the report entity, while the common filter is resolved against the detail
     * entity's fields.
     */
    private void init(ReportQueryParam reportQueryParam) {
        // 获取过滤的相关参数
        String filterSerDycStr = (String) reportQueryParam.getCustomParam().get("filterSerDycStr");
        MainEntityType entityType = EntityMetadataCache
                .getDataEntityType("cal_caloutrpt_dtl_rpt");
        Object[] desDycObjs = DynamicObjectSerializeUtil.deserialize(filterSerDycStr, entityType);
        this.filterSerDyc = (DynamicObject) desDycObjs[0];

        // 解析通用过滤条件
        String comFilterStr = (String) reportQueryParam.getCustomParam().get("comFilter");
        FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(comFilterStr, FilterCondition.class);
        FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(
                "cal_caloutrpt_dtl"), filterCondition);
        filterBuilder.buildFilter();
        comFilter = filterBuilder.getQFilter();

        onlyShowSubSum =  filterSerDyc.getBoolean("onlyshowsubsum");
    }

    /**
     * The query selects every field of the entity plus the constant sumtype '0'. The sumtype type
     * is then set to String so that it matches the '1' and '2' literals of the summary sets they
     * are unioned with.
     */
    private DataSet getDataSet() {
        List<QFilter> filters = getFilters();
        String entity = "cal_caloutrpt_dtl";
        Set<String> fields = new HashSet<>(EntityMetadataCache.getDataEntityType(entity).getAllFields().keySet());
        fields.add("'0' as sumtype");
        // 查询明细数据
        String sels = String.join(",", fields);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, sels, filters.toArray(new QFilter[0]), null);
        dataSet.getRowMeta().getField("sumtype").setDataType(DataType.StringType);

        // With showsubsum and onlyshowsubsum both set, the result holds only subtotal and total
        // rows. With showsubsum alone, it holds detail, subtotal and total rows. Without
        // showsubsum, it holds detail and total rows.
        boolean showSubSum = filterSerDyc.getBoolean("showsubsum");
        boolean onlyShowSubSum = filterSerDyc.getBoolean("onlyshowsubsum");
        if(showSubSum){
            DataSet billSubSumDs = getSubSumDs(fields, dataSet);
            // When subtotals are shown, totals are grouped from the subtotal rows, not from the
            // detail rows.
            DataSet matrixTypeSumDs = getMatrixTypeSumDs(fields, billSubSumDs);
            if(onlyShowSubSum){
                dataSet = billSubSumDs.union(matrixTypeSumDs);
            }else{
                dataSet = dataSet.union(billSubSumDs, matrixTypeSumDs);
            }
        } else {
            DataSet matrixTypeSumDs = getMatrixTypeSumDs(fields, dataSet);
            dataSet = dataSet.union(matrixTypeSumDs);
        }

        String[] orderFields = showSubSumOrder;
        if(!showSubSum) {
            orderFields = noShowSumOrder;
        }
        dataSet = dataSet.orderBy(orderFields);
        return dataSet;
    }

    /**
     * Groups by every field except sumtype, costsubelement, remark and the six quantity and cost
     * fields. Quantities take the maximum, while costs and unit costs are summed. For example, two
     * rows of one entry with inqty 5 and incost 3 and 7 give one row with inqty 5 and incost 10.
     * In that row, sumtype becomes '1', costsubelement 0L and remark empty.
     */
    private DataSet getSubSumDs(Set<String> fields, DataSet dataSet) {
        String[] srcFieldNames = dataSet.getRowMeta().getFieldNames();
        List<String> newFields = new ArrayList<>(16);
        for (String srcFieldName : srcFieldNames) {
            String curFieldName = srcFieldName;
            if(srcFieldName.equals("sumtype")) {
                curFieldName = "'1'";
            } else if(curFieldName.equals("costsubelement")) {
                curFieldName = " 0L ";
            } else if(curFieldName.equals("remark")) {
                curFieldName = "''";
            }
            curFieldName = curFieldName + " as " + srcFieldName;
            newFields.add(curFieldName);
        }

        // 按除成本子要素、备注及数量金额外的字段分组小计
        Set<String> subSumGroupFields = new HashSet<>(fields);
        subSumGroupFields.remove("sumtype");
        subSumGroupFields.remove("costsubelement");
        subSumGroupFields.remove("remark");
        Set<String> qtyFields = getQtyFields();
        subSumGroupFields.removeAll(qtyFields);
        DataSet billEntrySumDs = dataSet.groupBy(subSumGroupFields.toArray(new String[0]))
                .max("inqty").sum("incost").max("outqty").sum("outcost").sum("inunitcost").sum("outunitcost").finish()
                .select(newFields.toArray(new String[0]));
        return billEntrySumDs;
    }

    /**
     * Also drops the entry-level "wrap" fields from the grouping, then sums quantities and costs.
     * Each wrap field is replaced by a default for its type, and sumtype becomes '2'.
     */
    private DataSet getMatrixTypeSumDs(Set<String> fields, DataSet dataSet) {

        Set<String> typeGroupFields = new HashSet<>(fields);
        typeGroupFields.remove("sumtype");
        Set<String> wrapFields = new HashSet<>(Arrays.asList("entryid", "entity", "billno",
                "costpricesource", "remark", "bookdate", "auditdate", "billtypename"));
        Set<String> qtyFields = getQtyFields();
        typeGroupFields.removeAll(wrapFields);
        typeGroupFields.removeAll(qtyFields);

        String[] srcFieldNames = dataSet.getRowMeta().getFieldNames();

        List<String> newFields = new ArrayList<>(16);
        for (String srcFieldName : srcFieldNames) {
            String curFieldName = srcFieldName;
            if(srcFieldName.equals("sumtype")) {
                curFieldName = "'2'";
            } else if(curFieldName.equals("inunitcost")) {
                // Unit costs are recomputed from the summed values and rounded to 10 places. For
                // example, incost 10 over inqty 4 gives 2.5, and a zero quantity gives 0.
                curFieldName = "case when inqty <> 0 then Round(incost/inqty,10) else 0 end ";
            } else if(curFieldName.equals("outunitcost")) {
                curFieldName = "case when outqty <> 0 then Round(outcost/outqty,10) else 0 end  ";
            } else if(wrapFields.contains(curFieldName)) {
                curFieldName = getDeFaultValueStr(dataSet.getRowMeta(), curFieldName);
            } else if(curFieldName.equals("billtypename")) {
                curFieldName = " '' ";
            }
            curFieldName = curFieldName + " as " + srcFieldName;
            newFields.add(curFieldName);
        }

        // 关联分组
        DataSet matrixTypeSumDs = dataSet.groupBy(typeGroupFields.toArray(new String[0])).
                sum("inqty").sum("incost").sum("outqty").sum("outcost").finish().select(newFields.toArray(new String[0]));
        return matrixTypeSumDs;
    }

    /**
     * Returns a new set on each call; callers only read it.
     */
    private Set<String> getQtyFields() {
        return new HashSet<>(Arrays.asList("inunitcost", "inqty", "incost", "outunitcost", "outqty", "outcost"));
    }

    /**
     * The caltime range filter is always added, even when a date is null. The account filter is
     * added only when the collection is non-null, and entries with no fbasedataid are skipped.
     * Each period bound is added only when it is set, and it compares periodid with that period's
     * primary key.
     */
    private List<QFilter> getFilters() {
        // 过滤条件
        // 基本过滤条件
        Date startTimeFilter = filterSerDyc.getDate("starttimefilter");
        Date endtimefilterilter = filterSerDyc.getDate("endtimefilter");
        DynamicObjectCollection costAcctDycs = filterSerDyc.getDynamicObjectCollection("mulcostaccountfilter");
        DynamicObject startPeriodDyc = filterSerDyc.getDynamicObject("startperiodfilter");
        DynamicObject endPeriodDyc = filterSerDyc.getDynamicObject("endperiodfilter");

        // 范围系列
        List<QFilter> filters = new ArrayList<>(16);

        QFilter timeFilter = new QFilter("caltime", ">=", startTimeFilter);
        timeFilter.and("caltime", "<=", endtimefilterilter);
        filters.add(timeFilter);
        // 成本账簿
        if(costAcctDycs!=null){
            Set<Long> acctIds=new HashSet<>(16);
            for (DynamicObject costAcctDyc : costAcctDycs) {
                DynamicObject curDyc = costAcctDyc.getDynamicObject("fbasedataid");
                if (curDyc == null) {
                    continue;
                }
                acctIds.add(curDyc.getLong("id"));
            }
            QFilter acctFilter = new QFilter("costaccount", "in", acctIds);
            filters.add(acctFilter);
        }
        // 会计期间
        if(startPeriodDyc != null) {
            QFilter periodIdFilter = new QFilter("periodid", ">=", startPeriodDyc.getPkValue());
            filters.add(periodIdFilter);
        }
        if(endPeriodDyc != null) {
            QFilter periodIdFilter = new QFilter("periodid", "<=", endPeriodDyc.getPkValue());
            filters.add(periodIdFilter);
        }
        // Rpt id
        long rptId = filterSerDyc.getLong("rptidfilter");
        // A zero report id adds no report filter.
        if(rptId!=0l) {
            QFilter rptIdFilter = new QFilter("rptid", "in", rptId);
            filters.add(rptIdFilter);
        }

        if (comFilter != null) {
            filters.add(comFilter);
        }
        return filters;
    }

    /**
     * Returns a literal expression for the field's type: "0L" for Long, an empty string for
     * String, "0" for Integer and BigDecimal, and '1' for Boolean. Any other type gives null.
     */
    private String getDeFaultValueStr(RowMeta resultRowMeta, String field) {
        DataType dataType = resultRowMeta.getField(field).getDataType();
        String defaultValue = null;
        if(dataType instanceof LongType) {
            defaultValue = "0L";
        } else if(dataType instanceof StringType) {
            defaultValue = "''";
        } else if(dataType instanceof IntegerType) {
            defaultValue = "0";
        } else if(dataType instanceof BigDecimalType) {
            defaultValue = "0";
        } else if(dataType instanceof BooleanType) {
            defaultValue = "'1'";
        }
        return defaultValue;
    }
}
