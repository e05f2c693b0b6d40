/*
 * Adds subtotal and grand-total rows to the detail rows of a stock summary report DataSet.
 * doTransform builds aggregate DataSets at several grouping levels. BplatReportUtil supplies their
 * group and select column lists from a level code ("0" to "3"), the report parameters and the
 * context. Each level is tagged with literal ordercol, ordercol1 and linetype values, unioned with
 * the detail rows and sorted with BplatReportUtil.getOrders. With period grouping there are two
 * total levels; without it, period and year levels are added, and the year in/out figures include
 * yearly init bill figures. An optional single grand-total row goes first or last.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

public class UnionGroupRowDataxTransform implements IDataTransform {

    /**
     * Both fields are set only by the constructor and passed to every BplatReportUtil call, so
     * they decide the column lists at each grouping level.
     */
    private StockGatherSumReportParam reportParam;
    private ReportDataCtx ctx;

    public UnionGroupRowDataxTransform(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
        this.ctx = ctx;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {

        // Chooses between the two layouts: period grouping tags period-happen rows (3) and overall
        // rows (6), while the other layout also adds period (4) and year (5) totals.
        boolean isGroupByPeriod = reportParam.isGroupByPeriod();

        if(!isGroupByPeriod){
            // Only detail rows (linetype '0') are kept, and the linetype column is then dropped,
            // because each block below appends its own literal linetype column.
            dataSet = dataSet.filter("linetype='0'");
            StringBuilder selectsBuilder = new StringBuilder();
            String[] selects = dataSet.getRowMeta().getFieldNames();
            for (String fieldName : selects) {
                if (!"linetype".equals(fieldName)) {
                    selectsBuilder.append(fieldName);
                    selectsBuilder.append(",");
                }
            }
            // Removes the trailing comma left by the loop, so "a,b," becomes "a,b" before it is
            // split back into column names.
            String selectStr = selectsBuilder.substring(0, selectsBuilder.length() - 1);
            dataSet = dataSet.select(selectStr.split(","));
        }

        // The copy is aggregated so that the detail DataSet stays available for the union with the
        // totals further down.
        DataSet periodHappenTotalDataSet = dataSet.copy();
        boolean showdetail = reportParam.isShowdetail();
        // With showdetail, the totals are grouped before the detail rows are trimmed and filtered.
        // Detail rows whose four amounts are all zero are dropped from the output but still
        // counted in the totals.
        if(showdetail){
            periodHappenTotalDataSet = periodHappenTotalDataSet
                    .groupBy(BplatReportUtil.getGroupCols("0",reportParam,ctx).split(","))
                    .sum("periodbeginqty").sum("periodbeginamount")
                    .sum("periodinqty").sum("periodinamount")
                    .sum("periodoutqty").sum("periodoutamount")
                    .sum("periodendqty").sum("periodendamount")
                    .max("qtyprecision").maxP("qtyprecision","baseunit")
                    .finish();
            // The detail rows are reduced to the column list without quantities. That list then
            // becomes the shared column prefix for every tagged block below.
            dataSet = dataSet.select(BplatReportUtil.getFinalSelectFieldsWithNoQty(reportParam,ctx).split(","));
            // A row survives if any one of its begin, in, out or end amounts is non-zero. A row
            // with quantity 5 and all amounts 0 is dropped.
            dataSet = dataSet.filter("periodbeginamount <> 0 or periodinamount <> 0 or periodoutamount <> 0 or periodendamount <> 0");
        }else{
            // The grouping is the same as in the showdetail branch, but the detail rows keep their
            // full columns and are not filtered.
            periodHappenTotalDataSet = periodHappenTotalDataSet
                    .groupBy(BplatReportUtil.getGroupCols("0",reportParam,ctx).split(","))
                    .sum("periodbeginqty").sum("periodbeginamount")
                    .sum("periodinqty").sum("periodinamount")
                    .sum("periodoutqty").sum("periodoutamount")
                    .sum("periodendqty").sum("periodendamount")
                    .max("qtyprecision").maxP("qtyprecision","baseunit")
                    .finish();
        }

        // Brings the level-0 aggregate down to the final columns for that level, which the later
        // groupings read from.
        periodHappenTotalDataSet = periodHappenTotalDataSet.select(BplatReportUtil.getFinalSelectFields("0",reportParam,ctx).split(","));
        DataSet totalDataSet = null;
        // Collects the detail column names, each followed by a comma. The trailing comma lets each
        // block append "0 as ordercol" and the rest straight after, so every unioned block starts
        // with the same columns.
        String[] dataSetselects = dataSet.getRowMeta().getFieldNames();
        StringBuilder dataSetselectsBuilder = new StringBuilder();
        for (String fieldName : dataSetselects) {
            dataSetselectsBuilder.append(fieldName);
            dataSetselectsBuilder.append(",");
        }
        if(isGroupByPeriod){
            DataSet allTotalDataSet = periodHappenTotalDataSet.copy();
            // Groups the level-0 rows again by the level-3 columns to get the overall total per
            // key.
            allTotalDataSet = allTotalDataSet
                    .groupBy(BplatReportUtil.getGroupCols("3",reportParam,ctx).split(","))
                    .sum("periodbeginqty").sum("periodbeginamount")
                    .sum("periodinqty").sum("periodinamount")
                    .sum("periodoutqty").sum("periodoutamount")
                    .max("qtyprecision").maxP("qtyprecision","baseunit")
                    .sum("periodendqty").sum("periodendamount")
                    .finish();
            allTotalDataSet = allTotalDataSet.select(BplatReportUtil.getFinalSelectFields("3", reportParam,ctx).split(","));
            // dataSetselectsBuilder is copied into a new builder before appending, so the shared
            // prefix stays free of tag columns for the next block.
            StringBuilder periodHappenTotalDataSetsb = new StringBuilder();
            periodHappenTotalDataSetsb.append(dataSetselectsBuilder);
            // The tags order the rows in this layout: detail 0/0/0, period-happen 0/1/3, overall
            // 1/2/6. ordercol and ordercol1 serve as sort keys, and linetype marks the row kind.
            periodHappenTotalDataSet = periodHappenTotalDataSet.select
                    (periodHappenTotalDataSetsb.append("0 as ordercol")
                            .append(",").append("1 as ordercol1")
                            .append(",").append("3 as linetype")
                            .toString().split(","));
            StringBuilder allTotalDataSetsb = new StringBuilder();
            allTotalDataSetsb.append(dataSetselectsBuilder);
            allTotalDataSet = allTotalDataSet.select
                    (allTotalDataSetsb.append("1 as ordercol")
                            .append(",").append("2 as ordercol1")
                            .append(",").append("6 as linetype")
                            .toString().split(","));
            StringBuilder dataSetsb = new StringBuilder();
            dataSetsb.append(dataSetselectsBuilder);
            dataSet = dataSet.select(dataSetsb.append("0 as ordercol")
                    .append(",").append("0 as ordercol1")
                    .append(",").append("0 as linetype")
                    .toString().split(","));
            // All three blocks are stacked into one DataSet and sorted by the fields that
            // getOrders returns.
            dataSet = dataSet
                    .union(periodHappenTotalDataSet)
                    .union(allTotalDataSet)
                    .orderBy(BplatReportUtil.getOrders(reportParam, ctx).split(","));

            // The grand total is built from the overall-total rows only, so detail and period rows
            // are not counted twice.
            if(reportParam.isShowtotalflag()){
                totalDataSet = allTotalDataSet.copy();
                // groupBy with no columns collapses every input row into a single row. Price
                // columns are summed as well.
                totalDataSet = totalDataSet.groupBy().sum("periodbeginqty").sum("periodbeginamount").sum("periodbeginprice")
                        .sum("periodinqty").sum("periodinamount").sum("periodinprice")
                        .sum("periodoutqty").sum("periodoutamount").sum("periodoutprice")
                        .sum("periodendqty").sum("periodendamount").sum("periodendprice")
                        .finish();
                totalDataSet = totalDataSet.select(BplatReportUtil.getAllTotalSelectFields(reportParam,ctx).split(","));
                StringBuilder totalDataSetsb = new StringBuilder();
                totalDataSetsb.append(dataSetselectsBuilder);
                // The grand-total row is tagged 2/3/7, so its ordercol and linetype are higher
                // than those of every block in this layout.
                totalDataSet = totalDataSet
                        .select(totalDataSetsb.append("2 as ordercol")
                                .append(",").append("3 as ordercol1")
                                .append(",").append("7 as linetype")
                                .toString().split(","));
                // The union happens after orderBy, so union order alone decides where the total
                // row appears: first when topSumRow is set, otherwise last.
                boolean topSumRow = this.reportParam.isTopSumRow();
                if(topSumRow){
                    dataSet = totalDataSet.union(dataSet);
                }else{
                    dataSet = dataSet.union(totalDataSet);
                }
            }
            return dataSet;
        }else {
            // Without period grouping, the level-0 rows are grouped further by the level-1
            // columns, which gives one total per period.
            DataSet periodTotalDataSet = periodHappenTotalDataSet.copy();
            periodTotalDataSet = periodTotalDataSet
                    .groupBy(BplatReportUtil.getGroupCols("1",reportParam,ctx).split(","))
                    .sum("periodbeginqty").sum("periodbeginamount")
                    .sum("periodinqty").sum("periodinamount")
                    .sum("periodoutqty").sum("periodoutamount")
                    .sum("periodendqty").sum("periodendamount")
                    .max("qtyprecision").maxP("qtyprecision","baseunit")
                    .finish();
            periodTotalDataSet = periodTotalDataSet.select(BplatReportUtil.getFinalSelectFields("1", reportParam,ctx).split(","));
            DataSet yearTotalDataSet = periodTotalDataSet.copy();
            // Only in and out figures are summed per year. The join below sets begin and end to 0
            // for year rows.
            yearTotalDataSet = yearTotalDataSet.groupBy(BplatReportUtil.getGroupCols("2",reportParam,ctx).split(","))
                    .sum("periodinqty").sum("periodinamount")
                    .sum("periodoutqty").sum("periodoutamount")
                    .max("qtyprecision").maxP("qtyprecision","baseunit")
                    .finish();
            // Reads the yearly in and issue figures from cal_initbill and sums them per year, cost
            // account and organisation, so the join below matches at most one row per year total.
            DataSet beginDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_initbill","id,costaccount as initcostaccount,calorg as initcalorg,period.periodyear as year,entryentity.yearinqty as yearinqty," +
                            "entryentity.yearincost as yearinactualcost,entryentity.yearissueqty as yearissueqty,entryentity.yearissuecost as yearissueactualcost",
                    new QFilter[]{BplatReportUtil.getInitBillFilter(reportParam,true)}, null);
            beginDataSet = beginDataSet.groupBy(new String[]{"year","initcostaccount","initcalorg"}).
                    sum("yearinqty").sum("yearinactualcost").
                    sum("yearissueqty").sum("yearissueactualcost").finish();
            // A left join keeps years with no init bill rows. Each in or out column becomes the
            // period sum plus the init bill yearly figure, or 0 where there is none.
            yearTotalDataSet = yearTotalDataSet.join(beginDataSet, JoinType.LEFT).on("year","year")
                    .on("costaccount","initcostaccount").on("calorg","initcalorg")
                    .select(new String[]{"costaccount","calorg","year","0 as periodbeginqty","0 as periodbeginamount",
                            "periodinqty+(case when yearinqty is null then 0 else yearinqty end) as periodinqty",
                            "periodinamount+(case when yearinactualcost is null then 0 else yearinactualcost end) as periodinamount",
                            "periodoutqty+(case when yearissueqty is null then 0 else yearissueqty end) as periodoutqty",
                            "periodoutamount+(case when yearissueactualcost is null then 0 else yearissueactualcost end) as periodoutamount",
                            "0 as periodendqty","0 as periodendamount","qtyprecision","baseunit","currency"})
                    .finish();
            // The year rows are brought to the level-2 final columns before tagging.
            yearTotalDataSet = yearTotalDataSet.select(BplatReportUtil.getFinalSelectFields("2",reportParam,ctx).split(","));
            DataSet allTotalDataSet = periodTotalDataSet.copy();
            // For the overall level, begin values come from the row with the lowest periodnumber
            // and end values from the row with the highest. Inflow is then recomputed as end + out
            // − begin, so the summed periodinqty is replaced. Example: begin 100, out 30, end 120
            // gives in = 50.
            allTotalDataSet = allTotalDataSet.groupBy(BplatReportUtil.getGroupCols("3",reportParam,ctx).split(","))
                    .minP("periodnumber","periodbeginqty").minP("periodnumber","periodbeginamount")
                    .sum("periodinqty").sum("periodinamount")
                    .sum("periodoutqty").sum("periodoutamount")
                    .maxP("periodnumber","periodendqty").maxP("periodnumber","periodendamount")
                    .max("qtyprecision").maxP("qtyprecision","baseunit")
                    .finish()
                    .select(new String[]{"costaccount","calorg","periodbeginqty","periodbeginamount",
                            "periodendqty+periodoutqty-periodbeginqty as periodinqty",
                            "periodendamount+periodoutamount-periodbeginamount as periodinamount",
                            "periodoutqty","periodoutamount","periodendqty","periodendamount",
                            "qtyprecision","baseunit","currency"});
            // The level-3 column list is applied after the balance calculation, so the recomputed
            // inflow is the value that survives.
            allTotalDataSet = allTotalDataSet.select(BplatReportUtil.getFinalSelectFields("3", reportParam,ctx).split(","));
            StringBuilder periodHappenTotalDataSetsb1 = new StringBuilder();
            periodHappenTotalDataSetsb1.append(dataSetselectsBuilder);
            // In this layout the tags are detail 0/0/0, period-happen 0/1/3, period 1/2/4, year
            // 2/3/5 and overall 3/4/6.
            periodHappenTotalDataSet = periodHappenTotalDataSet.select
                    (periodHappenTotalDataSetsb1.append("0 as ordercol")
                            .append(",").append("1 as ordercol1")
                            .append(",").append("3 as linetype")
                            .toString().split(","));
            StringBuilder periodTotalDataSetsb1 = new StringBuilder();
            periodTotalDataSetsb1.append(dataSetselectsBuilder);
            periodTotalDataSet = periodTotalDataSet.select
                    (periodTotalDataSetsb1.append("1 as ordercol")
                            .append(",").append("2 as ordercol1")
                            .append(",").append("4 as linetype")
                            .toString().split(","));
            StringBuilder allTotalDataSetsb1 = new StringBuilder();
            allTotalDataSetsb1.append(dataSetselectsBuilder);
            allTotalDataSet = allTotalDataSet.select
                    (allTotalDataSetsb1.append("3 as ordercol")
                            .append(",").append("4 as ordercol1")
                            .append(",").append("6 as linetype")
                            .toString().split(","));
            StringBuilder yearTotalDataSetsb1 = new StringBuilder();
            yearTotalDataSetsb1.append(dataSetselectsBuilder);
            yearTotalDataSet = yearTotalDataSet.select
                    (yearTotalDataSetsb1.append("2 as ordercol")
                            .append(",").append("3 as ordercol1")
                            .append(",").append("5 as linetype")
                            .toString().split(","));
            StringBuilder dataSetsb1 = new StringBuilder();
            dataSetsb1.append(dataSetselectsBuilder);
            dataSet = dataSet.select(dataSetsb1.append("0 as ordercol")
                    .append(",").append("0 as ordercol1")
                    .append(",").append("0 as linetype")
                    .toString().split(","));
            // All five blocks are combined and sorted together, so each group's subtotal rows sit
            // among its detail rows in ordercol order.
            dataSet = dataSet
                    .union(periodHappenTotalDataSet)
                    .union(periodTotalDataSet)
                    .union(yearTotalDataSet)
                    .union(allTotalDataSet)
                    .orderBy(BplatReportUtil.getOrders(reportParam, ctx).split(","));

            if(reportParam.isShowtotalflag()){
                // As in the period layout, the grand total sums only the overall rows, with no
                // grouping columns. It is tagged 4/5/7 and placed first or last by topSumRow after
                // sorting.
                totalDataSet = allTotalDataSet.copy();
                totalDataSet = totalDataSet.groupBy().sum("periodbeginqty").sum("periodbeginamount").sum("periodbeginprice")
                        .sum("periodinqty").sum("periodinamount").sum("periodinprice")
                        .sum("periodoutqty").sum("periodoutamount").sum("periodoutprice")
                        .sum("periodendqty").sum("periodendamount").sum("periodendprice")
                        .finish();
                totalDataSet = totalDataSet.select(BplatReportUtil.getAllTotalSelectFields(reportParam,ctx).split(","));
                StringBuilder totalDataSetsb1 = new StringBuilder();
                totalDataSetsb1.append(dataSetselectsBuilder);
                totalDataSet = totalDataSet
                        .select(totalDataSetsb1.append("4 as ordercol")
                                .append(",").append("5 as ordercol1")
                                .append(",").append("7 as linetype")
                                .toString().split(","));
                boolean topSumRow = this.reportParam.isTopSumRow();
                if(topSumRow){
                    dataSet = totalDataSet.union(dataSet);
                }else{
                    dataSet = dataSet.union(totalDataSet);
                }
            }
            // The sorted result, with its optional grand-total row, is what the report receives.
            return dataSet;
        }
    }
}
