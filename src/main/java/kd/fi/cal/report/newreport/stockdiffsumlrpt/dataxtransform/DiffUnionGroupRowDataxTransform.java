/*
 * Builds the stock difference summary by stacking subtotal rows onto the detail rows and returning
 * them as one ordered data set. A copy of the detail rows is regrouped at rising levels. With
 * period grouping, it forms per-group totals and then an overall total per group. Otherwise it
 * forms per-group, per-period and yearly totals, with the yearly totals joined to
 * initialization-bill yearly figures, plus an overall total whose inflow is recomputed from the
 * balance. Every level is projected onto the detail column list plus ordercol, ordercol1 and
 * linetype so the unions line up, and an optional grand-total row is placed at the top or bottom
 * after sorting.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffBplatReportUtil;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffGatherSumReportParam;

/**
 * Keeps the report options and context that the StockDiffBplatReportUtil helpers need to name the
 * group, select and order columns for each level.
 */
public class DiffUnionGroupRowDataxTransform implements IDataTransform {

    private StockDiffGatherSumReportParam reportParam;
    private ReportDataCtx ctx;

    public DiffUnionGroupRowDataxTransform(StockDiffGatherSumReportParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
        this.ctx = ctx;
    }

    /**
     * Expects rows carrying begin, in, out and end quantity, amount, difference and standard
     * columns plus qtyprecision and baseunit; the level codes "0" to "3" passed to the helpers
     * pick the column lists for each subtotal level.
     */
    @Override
    public DataSet doTransform(DataSet dataSet) {
        boolean isGroupByPeriod = reportParam.isGroupByPeriod();
        if (!isGroupByPeriod) {
            // Without period grouping only linetype '0' rows are kept and linetype is dropped,
            // because it is re-added as a constant column at 178; keeping it would give that
            // select two linetype columns.
            dataSet = dataSet.filter("linetype='0'");
            StringBuilder selectsBuilder = new StringBuilder();
            String[] selects = dataSet.getRowMeta().getFieldNames();
            //所有字段，去掉linetype
            for (String fieldName : selects) {
                if (!("linetype".equals(fieldName))) {
                    selectsBuilder.append(fieldName);
                    selectsBuilder.append(",");
                }
            }
            // Cuts the trailing comma so the split yields only real field names.
            String selectStr = selectsBuilder.substring(0, selectsBuilder.length() - 1).toString();
            dataSet = dataSet.select(selectStr.split(","));
        }
        // The copy is taken before the detail filter at 60, so every subtotal level still counts
        // detail rows that are later hidden.
        DataSet periodHappenTotalDataSet = dataSet.copy();
        boolean showdetail = reportParam.isShowdetail();
        if (showdetail) {
            // This parameter decides whether quantities are summed or taken with max inside each
            // group.
            boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
            if (balCompress) {
                periodHappenTotalDataSet = periodHappenTotalDataSet.groupBy(StockDiffBplatReportUtil.getGroupCols("0", this.reportParam, ctx).split(",")).sum("periodbeginqty").sum("periodbeginamount")
                    .sum("periodbegindifferamount").sum("periodbeginstandardamount").sum("periodinqty").sum("periodinamount").sum("periodindifferamount").sum("periodinstandardamount").sum("periodoutqty").sum("periodoutamount")
                    .sum("periodoutdifferamount").sum("periodoutstandardamount").sum("periodendqty").sum("periodendamount").sum("periodenddifferamount").sum("periodendstandardamount").max("qtyprecision").maxP("qtyprecision", "baseunit")
                    .finish();
            } else {
                // Without compression quantities use max instead of sum, so a quantity repeated on
                // several rows of one group counts once: two rows with begin qty 5 give 5, not 10;
                // amounts are still summed.
                periodHappenTotalDataSet = periodHappenTotalDataSet.groupBy(StockDiffBplatReportUtil.getGroupCols("0", this.reportParam, ctx).split(",")).max("periodbeginqty").sum("periodbeginamount")
                    .sum("periodbegindifferamount").sum("periodbeginstandardamount").max("periodinqty").sum("periodinamount").sum("periodindifferamount").sum("periodinstandardamount").max("periodoutqty").sum("periodoutamount")
                    .sum("periodoutdifferamount").sum("periodoutstandardamount").max("periodendqty").sum("periodendamount").sum("periodenddifferamount").sum("periodendstandardamount").max("qtyprecision").maxP("qtyprecision", "baseunit")
                    .finish();
            }
            // Only standard and difference amounts are tested, so a detail row that moves only in
            // quantity or actual amount is hidden while still counted in the totals from 42; the
            // following select also leaves the quantity columns out of the detail rows.
            String str = "periodbeginstandardamount <>0 or periodbegindifferamount <> 0 or periodinstandardamount <> 0 or periodindifferamount <> 0 or periodoutstandardamount <> 0 or "
                + "periodoutdifferamount <> 0";
            //只保留标准金额或差异金额不为0的明细行
            dataSet = dataSet.filter(str).select(StockDiffBplatReportUtil.getFinalSelectFieldsWithNoQty(this.reportParam, ctx).split(","));
        } else {
            // Without detail, no detail rows are filtered out and every figure, quantities
            // included, is summed per group.
            periodHappenTotalDataSet = periodHappenTotalDataSet.groupBy(StockDiffBplatReportUtil.getGroupCols("0", this.reportParam, ctx).split(",")).sum("periodbeginqty").sum("periodbeginamount")
                .sum("periodbegindifferamount").sum("periodbeginstandardamount").sum("periodinqty").sum("periodinamount").sum("periodindifferamount").sum("periodinstandardamount").sum("periodoutqty").sum("periodoutamount")
                .sum("periodoutdifferamount").sum("periodoutstandardamount").sum("periodendqty").sum("periodendamount").sum("periodenddifferamount").sum("periodendstandardamount").max("qtyprecision").maxP("qtyprecision", "baseunit")
                .finish();
        }
        // Projects the group totals onto the level-0 column list so they can be unioned with the
        // detail rows.
        periodHappenTotalDataSet = periodHappenTotalDataSet.select(StockDiffBplatReportUtil.getFinalSelectFields("0", this.reportParam, this.ctx).split(","));
        DataSet totalDataSet = null;
        // Collects the detail field names, each followed by a comma. Each level copies this prefix
        // into a fresh builder before appending its rank columns, so the shared prefix never
        // changes and all unioned sets get the same columns in the same order.
        String[] dataSetselects = dataSet.getRowMeta().getFieldNames();
        StringBuilder dataSetselectsBuilder = new StringBuilder();
        for (String fieldName : dataSetselects) {
            dataSetselectsBuilder.append(fieldName);
            dataSetselectsBuilder.append(",");
        }
        // Ranks in this branch: detail 0/0, group totals 0/1, overall totals 1/2, grand total 2/3;
        // linetype is 0 for detail and 1 for every summary row.
        if (isGroupByPeriod) {
            DataSet allTotalDataSet = periodHappenTotalDataSet.copy();
            // Overall totals regroup the group totals by the level-3 columns and sum every figure.
            allTotalDataSet = allTotalDataSet.groupBy(StockDiffBplatReportUtil.getGroupCols("3", this.reportParam, ctx).split(",")).sum("periodbeginqty").sum("periodbeginamount").sum("periodbegindifferamount")
                .sum("periodbeginstandardamount").sum("periodinqty").sum("periodinamount").sum("periodindifferamount").sum("periodinstandardamount").sum("periodoutqty").sum("periodoutamount").sum("periodoutdifferamount")
                .sum("periodoutstandardamount").sum("periodendqty").sum("periodendamount").sum("periodenddifferamount").sum("periodendstandardamount").max("qtyprecision").maxP("qtyprecision", "baseunit").finish();
            allTotalDataSet = allTotalDataSet.select(StockDiffBplatReportUtil.getFinalSelectFields("3", this.reportParam, this.ctx).split(","));
            StringBuilder periodHappenTotalDataSetsb = new StringBuilder();
            periodHappenTotalDataSetsb.append(dataSetselectsBuilder);
            periodHappenTotalDataSet =
                periodHappenTotalDataSet.select(periodHappenTotalDataSetsb.append("0 as ordercol").append(",").append("1 as ordercol1").append(",").append("1 as linetype").toString().split(","));
            StringBuilder allTotalDataSetsb = new StringBuilder();
            allTotalDataSetsb.append(dataSetselectsBuilder);
            allTotalDataSet = allTotalDataSet.select(allTotalDataSetsb.append("1 as ordercol").append(",").append("2 as ordercol1").append(",").append("1 as linetype").toString().split(","));
            StringBuilder dataSetsb = new StringBuilder();
            dataSetsb.append(dataSetselectsBuilder);
            dataSet = dataSet.select(dataSetsb.append("0 as ordercol").append(",").append("0 as ordercol1").append(",").append("0 as linetype").toString().split(","));
            // All levels are sorted together once, by the columns getOrders returns.
            dataSet = dataSet.union(periodHappenTotalDataSet).union(allTotalDataSet).orderBy(StockDiffBplatReportUtil.getOrders(this.reportParam, ctx).split(","));
            if (this.reportParam.isShowtotalflag()) {
                // The grand total is built from the overall totals; groupBy with no columns
                // collapses them into a single row, and the price columns are summed too.
                totalDataSet = allTotalDataSet.copy();
                totalDataSet = totalDataSet.groupBy().sum("periodbeginqty").sum("periodbeginamount").sum("periodbegindifferamount").sum("periodbeginstandardamount").sum("periodinqty").sum("periodinamount")
                    .sum("periodindifferamount").sum("periodinstandardamount").sum("periodoutqty").sum("periodoutamount").sum("periodoutdifferamount").sum("periodoutstandardamount").sum("periodendqty").sum("periodendamount")
                    .sum("periodenddifferamount").sum("periodendstandardamount").sum("periodbeginprice").sum("periodinprice").sum("periodoutprice").sum("periodendprice").finish();
                totalDataSet = totalDataSet.select(StockDiffBplatReportUtil.getAllTotalSelectFields(this.reportParam, this.ctx).split(","));
                StringBuilder totalDataSetsb = new StringBuilder();
                totalDataSetsb.append(dataSetselectsBuilder);
                totalDataSet = totalDataSet.select(totalDataSetsb.append("2 as ordercol").append(",").append("3 as ordercol1").append(",").append("1 as linetype").toString().split(","));
                boolean topSumRow = this.reportParam.isTopSumRow();
                // The total is unioned after sorting, so it stays as the first or last row instead
                // of being sorted in among the others.
                if (topSumRow) {
                    dataSet = totalDataSet.union(dataSet);//合计头显示
                } else {//合计尾显示
                    dataSet = dataSet.union(totalDataSet);
                }
            }
        } else {
            // Ranks in this branch: detail 0/0, group totals 0/1, period totals 1/2, year totals
            // 2/3, overall totals 3/4, grand total 4/5.
            DataSet periodTotalDataSet = periodHappenTotalDataSet.copy();
            periodTotalDataSet = periodTotalDataSet.groupBy(StockDiffBplatReportUtil.getGroupCols("1", this.reportParam, ctx).split(",")).sum("periodbeginqty").sum("periodbeginamount").sum("periodbegindifferamount")
                .sum("periodbeginstandardamount").sum("periodinqty").sum("periodinamount").sum("periodindifferamount").sum("periodinstandardamount").sum("periodoutqty").sum("periodoutamount")
                .sum("periodoutdifferamount").sum("periodoutstandardamount").sum("periodendqty").sum("periodendamount").sum("periodenddifferamount").sum("periodendstandardamount").max("qtyprecision")
                .maxP("qtyprecision", "baseunit").finish();
            periodTotalDataSet = periodTotalDataSet.select(StockDiffBplatReportUtil.getFinalSelectFields("1", this.reportParam, ctx).split(","));
            // Year totals sum only the in and out columns of the period totals; the join's select
            // below sets opening and closing figures to 0 for these rows.
            DataSet yearTotalDataSet = periodTotalDataSet.copy();
            yearTotalDataSet =
                yearTotalDataSet.groupBy(StockDiffBplatReportUtil.getGroupCols("2", this.reportParam, ctx).split(",")).sum("periodinqty").sum("periodinamount").sum("periodindifferamount")
                    .sum("periodinstandardamount").sum("periodoutqty").sum("periodoutamount").sum("periodoutdifferamount").sum("periodoutstandardamount").max("qtyprecision").maxP("qtyprecision", "baseunit")
                    .finish();
            //得到年初数据表
            DataSet beginDataSet = null;
            // The flag only chooses the initialization-bill filter. The bill query is grouped by
            // year, cost account and organisation, so each year row matches at most one bill row
            // in the left join and is not duplicated.
            boolean isNewBalance = this.reportParam.isNewBalanceFlag();
            // Yearly in/issue figures from the initialization bill, summed per year, cost account
            // and organisation; a year without them adds 0. Actual cost is book cost plus
            // difference. Standard cost counts only when standard cost is on or the account type
            // is 'D'; otherwise it is 0.
            beginDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_initbill",
                "costaccount as initcostaccount,calorg as initcalorg,period.periodyear as year,entryentity.yearinqty as yearinqty,entryentity.yearincost + entryentity.yearincostdiff as yearinactualcost,entryentity.yearincostdiff as yearincostdiff,"
                    + "case when costaccount.enablestandardcost = '1' or  entryentity.accounttype = 'D' then entryentity.yearincost else 0 end as yearinstandradcost,"
                    + "entryentity.yearissueqty as yearissueqty,entryentity.yearissuecost + entryentity.yearissuecostdiff as yearissueactualcost,entryentity.yearissuecostdiff as yearissuecostdiff,"
                    + "case when costaccount.enablestandardcost = '1' or  entryentity.accounttype = 'D' then entryentity.yearissuecost else 0 end as yearissuestandradcost",
                new QFilter[] {StockDiffBplatReportUtil.getInitBillFilter(this.reportParam, isNewBalance)}, null).groupBy(new String[] {"year", "initcostaccount", "initcalorg"}).sum("yearinqty").sum("yearinactualcost").sum("yearinstandradcost")
                    .sum("yearincostdiff").sum("yearissueqty").sum("yearissueactualcost").sum("yearissuestandradcost").sum("yearissuecostdiff").finish();
            //当年数据表join年初数据表
            yearTotalDataSet = yearTotalDataSet.join(beginDataSet, JoinType.LEFT).on("year", "year")
                .on("costaccount", "initcostaccount").on("calorg", "initcalorg").select(
                new String[] {"costaccount", "calorg", "year", "0 as periodbeginqty", "0 as periodbeginamount", "0 as periodbegindifferamount", "0 as periodbeginstandardamount",

                    "periodinqty+(case when yearinqty is null then 0 else yearinqty end) as periodinqty",
                    "periodinamount+(case when yearinactualcost is null then 0 else yearinactualcost end) as periodinamount",
                    "periodindifferamount+(case when yearincostdiff is null then 0 else yearincostdiff end) as periodindifferamount",

                    "periodinstandardamount+(case when yearinstandradcost is null then 0 else yearinstandradcost end) as periodinstandardamount",
                    "periodoutqty+(case when yearissueqty is null then 0 else yearissueqty end) as periodoutqty",
                    "periodoutamount+(case when yearissueactualcost is null then 0 else yearissueactualcost end) as periodoutamount",

                    "periodoutdifferamount+(case when yearissuecostdiff is null then 0 else yearissuecostdiff end) as periodoutdifferamount",
                    "periodoutstandardamount+(case when yearissuestandradcost is null then 0 else yearissuestandradcost end) as periodoutstandardamount",
                    "0 as periodendqty", "0 as periodendamount",
                    "0 as periodenddifferamount", "0 as periodendstandardamount", "qtyprecision", "baseunit", "currency"}).finish();
            // The joined year rows already include the bill figures. For example, period in qty
            // 100 plus bill yearinqty 20 gives 120, and with no bill row the null counts as 0 and
            // 100 stays; the rows are then projected onto the level-2 columns.
            yearTotalDataSet = yearTotalDataSet.select(StockDiffBplatReportUtil.getFinalSelectFields("2", this.reportParam, this.ctx).split(","));
            DataSet allTotalDataSet = periodTotalDataSet.copy();
            // Overall totals take opening figures from the row with the lowest periodnumber and
            // closing figures from the highest, and sum the out columns. The in columns are then
            // recomputed as end + out - begin, which replaces the summed in figures: begin 10, out
            // 30, end 25 gives in 45.
            allTotalDataSet = allTotalDataSet.groupBy(StockDiffBplatReportUtil.getGroupCols("3", this.reportParam, this.ctx).split(",")).minP("periodnumber", "periodbeginqty").minP("periodnumber", "periodbeginamount")
                .minP("periodnumber", "periodbegindifferamount").minP("periodnumber", "periodbeginstandardamount").sum("periodinqty").sum("periodinamount").sum("periodindifferamount").sum("periodinstandardamount")
                .sum("periodoutqty").sum("periodoutamount").sum("periodoutdifferamount").sum("periodoutstandardamount").maxP("periodnumber", "periodendqty").maxP("periodnumber", "periodendamount")
                .maxP("periodnumber", "periodenddifferamount").maxP("periodnumber", "periodendstandardamount").max("qtyprecision").maxP("qtyprecision", "baseunit").finish()
                .select(new String[] {"costaccount", "calorg", "periodbeginqty", "periodbeginamount", "periodbegindifferamount", "periodbeginstandardamount", "periodendqty+periodoutqty-periodbeginqty as periodinqty",
                    "periodendamount+periodoutamount-periodbeginamount as periodinamount", "periodenddifferamount+periodoutdifferamount-periodbegindifferamount as periodindifferamount",
                    "periodendstandardamount+periodoutstandardamount-periodbeginstandardamount as periodinstandardamount", "periodoutqty", "periodoutamount", "periodoutdifferamount", "periodoutstandardamount",
                    "periodendqty", "periodendamount", "periodenddifferamount", "periodendstandardamount", "qtyprecision", "baseunit", "currency"});

            // Projects onto the level-3 column list before the rank columns are appended.
            allTotalDataSet = allTotalDataSet.select(StockDiffBplatReportUtil.getFinalSelectFields("3", this.reportParam, ctx).split(","));
            StringBuilder periodHappenTotalDataSetsb1 = new StringBuilder();
            periodHappenTotalDataSetsb1.append(dataSetselectsBuilder);
            periodHappenTotalDataSet =
                periodHappenTotalDataSet.select(periodHappenTotalDataSetsb1.append("0 as ordercol").append(",").append("1 as ordercol1").append(",").append("1 as linetype").toString().split(","));
            StringBuilder periodTotalDataSetsb1 = new StringBuilder();
            periodTotalDataSetsb1.append(dataSetselectsBuilder);
            periodTotalDataSet = periodTotalDataSet.select(periodTotalDataSetsb1.append("1 as ordercol").append(",").append("2 as ordercol1").append(",").append("1 as linetype").toString().split(","));
            StringBuilder allTotalDataSetsb1 = new StringBuilder();
            allTotalDataSetsb1.append(dataSetselectsBuilder);
            allTotalDataSet = allTotalDataSet.select(allTotalDataSetsb1.append("3 as ordercol").append(",").append("4 as ordercol1").append(",").append("1 as linetype").toString().split(","));
            StringBuilder yearTotalDataSetsb1 = new StringBuilder();
            yearTotalDataSetsb1.append(dataSetselectsBuilder);
            yearTotalDataSet = yearTotalDataSet.select(yearTotalDataSetsb1.append("2 as ordercol").append(",").append("3 as ordercol1").append(",").append("1 as linetype").toString().split(","));
            StringBuilder dataSetsb1 = new StringBuilder();
            dataSetsb1.append(dataSetselectsBuilder);
            dataSet = dataSet.select(dataSetsb1.append("0 as ordercol").append(",").append("0 as ordercol1").append(",").append("0 as linetype").toString().split(","));
            // All five levels are sorted together by the getOrders columns.
            dataSet = dataSet.union(periodHappenTotalDataSet).union(periodTotalDataSet).union(yearTotalDataSet).union(allTotalDataSet)
                .orderBy(StockDiffBplatReportUtil.getOrders(this.reportParam, ctx).split(","));
            if (this.reportParam.isShowtotalflag()) {//显示合计
                // The grand total sums only the overall-total rows, so each group counts once
                // rather than once per level.
                totalDataSet = allTotalDataSet.copy();
                totalDataSet = totalDataSet.groupBy().sum("periodbeginqty").sum("periodbeginamount").sum("periodbegindifferamount").sum("periodbeginstandardamount").sum("periodinqty").sum("periodinamount")
                    .sum("periodindifferamount").sum("periodinstandardamount").sum("periodoutqty").sum("periodoutamount").sum("periodoutdifferamount").sum("periodoutstandardamount").sum("periodendqty").sum("periodendamount")
                    .sum("periodenddifferamount").sum("periodendstandardamount").sum("periodbeginprice").sum("periodinprice").sum("periodoutprice").sum("periodendprice").finish();
                totalDataSet = totalDataSet.select(StockDiffBplatReportUtil.getAllTotalSelectFields(this.reportParam, this.ctx).split(","));
                StringBuilder totalDataSetsb1 = new StringBuilder();
                totalDataSetsb1.append(dataSetselectsBuilder);
                totalDataSet = totalDataSet.select(totalDataSetsb1.append("4 as ordercol").append(",").append("5 as ordercol1").append(",").append("1 as linetype").toString().split(","));
                boolean topSumRow = this.reportParam.isTopSumRow();
                if (topSumRow) {
                    dataSet = totalDataSet.union(dataSet);//合计头显示
                } else {//合计尾显示
                    dataSet = dataSet.union(totalDataSet);
                }
            }
        }
        return dataSet;
    }
}
