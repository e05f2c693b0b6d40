/*
 * Adds total rows to the stock summary rows and tags every row with ordercol, ordercol1 and
 * linetype for ordering and row typing. In period-grouped mode it adds one group-mode-3 total per
 * key and, optionally, a single grand total. Otherwise it builds period totals from material rows
 * and year totals that include yearly in and out amounts from cal_initbill. It also builds overall
 * totals whose begin and end come from the first and last period. Each total set is cut to the
 * detail row's column list before the union, and mgid columns are filled with 0 for the level
 * count that AddMaterialGroupInfoDataxTransform stored.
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

/**
 * 汇总合计处理
 */
public class AddMaterialGroupTotalDataxTransform implements IDataTransform {

    private StockGatherSumReportParam reportParam;
    private ReportDataCtx ctx;

    public AddMaterialGroupTotalDataxTransform(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
        this.ctx = ctx;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        int hierarchylevel = this.reportParam.getHierarchylevel();
        boolean topSumRow = reportParam.isTopSumRow();
        boolean isGroupByPeriod = reportParam.isGroupByPeriod();
        // mgid1 is always emitted and mgid2 up to the stored level is added, e.g. level 3 gives
        // ",0 as mgid1,0 as mgid2,0 as mgid3".
        StringBuilder materialGroupFieldZero = new StringBuilder(",0 as mgid1");
        for (int i = 1; i <= hierarchylevel; i++) {
            if (i != 1) {
                materialGroupFieldZero.append(",0 as mgid").append(i);
            }
        }
        String mgZeroStr = materialGroupFieldZero.toString();

        StringBuilder orderStr = new StringBuilder();
        // Cost account and org only take part in ordering when they are shown key columns; the
        // period keys are always used.
        if (BplatReportUtil.hasGroupByName(ctx.getShowKeyCols(), "costaccount")) {
            orderStr.append("costaccount").append(",");
        }
        if (BplatReportUtil.hasGroupByName(ctx.getShowKeyCols(), "calorg")) {
            orderStr.append("calorg").append(",");
        }
        orderStr.append("year").append(",").append("month").append(",").append("periodnumber");
        // 合计行
        if (topSumRow) {
            orderStr.append(",ordercol desc");
        } else {
            orderStr.append(",ordercol");
        }
        if (topSumRow) {
            orderStr.append(",ordercol1 desc");
        } else {
            orderStr.append(",ordercol1");
        }

        DataSet totalDataSet = null;
        if (isGroupByPeriod) {
            DataSet allTotalDataSet = dataSet.copy();
            // Group mode "3" from BplatReportUtil sets both the keys and, below, the select shape
            // of these total rows.
            allTotalDataSet = allTotalDataSet.groupBy(BplatReportUtil.getGroupCols("3", reportParam, ctx).split(","))
                    .sum("periodbeginqty").sum("periodbeginamount").sum("periodinqty").sum("periodinamount").sum("periodoutqty")
                    .sum("periodoutamount").max("qtyprecision").maxP("qtyprecision", "baseunit").sum("periodendqty").sum("periodendamount").finish();
            allTotalDataSet = allTotalDataSet.select(BplatReportUtil.getFinalSelectFields("3", reportParam, ctx) + mgZeroStr);
            // Reordering to the detail row's field list is what lets the union line up column by
            // column.
            allTotalDataSet = allTotalDataSet.select(dataSet.getRowMeta().getFieldNames());
            // 去掉不符合条件的记录
            allTotalDataSet = allTotalDataSet.filter("currency" + " != 0");
            // Detail rows take 0 in both order columns, so they sort before the totals (value 1
            // and 2) unless topSumRow reverses the order.
            dataSet = dataSet.addField("0", "ordercol").addField("0", "ordercol1");
            // linetype is 1 for material-0 group subtotal rows and for these totals, and 0 for
            // material rows.
            dataSet = dataSet.addField("case when material = 0 then 1 else 0 end", "linetype").union(allTotalDataSet.addField("1", "ordercol").addField("2", "ordercol1")
                    .addField("1", "linetype")).orderBy(orderStr.toString().split(","));

            if (reportParam.isShowtotalflag()) {
                // 总合计
                totalDataSet = allTotalDataSet.copy();
                // A groupBy with no keys folds all total rows into one row.
                totalDataSet = totalDataSet.groupBy().sum("periodbeginqty").sum("periodbeginamount")
                        .sum("periodbeginprice").sum("periodinqty").sum("periodinamount").sum("periodinprice")
                        .sum("periodoutqty").sum("periodoutamount").sum("periodoutprice").sum("periodendqty")
                        .sum("periodendamount").sum("periodendprice").finish();
                totalDataSet = totalDataSet.select(BplatReportUtil.getAllTotalSelectFields(reportParam, ctx) + mgZeroStr);
                totalDataSet = totalDataSet.addField("2", "ordercol").addField("3", "ordercol1").addField("1", "linetype");
                // Runs after the order fields are added, so the row meta here already includes
                // ordercol, ordercol1 and linetype.
                totalDataSet = totalDataSet.select(dataSet.getRowMeta().getFieldNames());
                // The grand total is not sorted with the rest; its place is set only by the union
                // order.
                if (topSumRow) {
                    dataSet = totalDataSet.union(dataSet);
                } else {
                    dataSet = dataSet.union(totalDataSet);
                }
            }
            return dataSet;
        }
        // 期间合计
        DataSet periodTotalDataSet = dataSet.copy();
        // Material-0 rows are group subtotals built earlier; dropping them keeps each quantity
        // from being counted twice.
        periodTotalDataSet = periodTotalDataSet.where("material" + " <> 0").groupBy(BplatReportUtil.getGroupCols("1", reportParam, ctx).split(",")).sum("periodbeginqty")
                .sum("periodbeginamount").sum("periodinqty").sum("periodinamount").sum("periodoutqty")
                .sum("periodoutamount").sum("periodendqty").sum("periodendamount").max("qtyprecision").maxP("qtyprecision", "baseunit").finish();
        periodTotalDataSet = periodTotalDataSet.select(BplatReportUtil.getFinalSelectFields("1", reportParam, ctx) + mgZeroStr);

        // 年合计
        DataSet yearTotalDataSet = periodTotalDataSet.copy();
        // Year totals sum only in and out movement; begin and end are set to 0 below.
        yearTotalDataSet = yearTotalDataSet.groupBy(BplatReportUtil.getGroupCols("2", reportParam, ctx).split(",")).sum("periodinqty")
                .sum("periodinamount").sum("periodoutqty").sum("periodoutamount")
                .max("qtyprecision").maxP("qtyprecision", "baseunit").finish();
        // 查询年初数据
        DataSet beginDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_initbill",
                "id,costaccount as initcostaccount,calorg as initcalorg,period.periodyear as year,entryentity.yearinqty as yearinqty,entryentity.yearincost as yearinactualcost,"
                        + "entryentity.yearissueqty as yearissueqty,entryentity.yearissuecost as yearissueactualcost",
                new QFilter[]{BplatReportUtil.getInitBillFilter(reportParam, true)}, null);
        // Collapses the init bill entries to one row per year, cost account and org before the
        // join.
        beginDataSet = beginDataSet.groupBy(new String[]{"year", "initcostaccount", "initcalorg"}).sum("yearinqty")
                .sum("yearinactualcost").sum("yearissueqty").sum("yearissueactualcost").finish();
        // The left join keeps years with no init bill, and the case expressions turn their missing
        // values into 0, e.g. period in 50 with yearinqty 20 gives 70.
        yearTotalDataSet = yearTotalDataSet.join(beginDataSet, JoinType.LEFT).on("year", "year")
                .on("costaccount", "initcostaccount").on("calorg", "initcalorg")
                .select(new String[]{"costaccount", "calorg", "year",
                        "0 as periodbeginqty", "0 as periodbeginamount",
                        "periodinqty+(case when yearinqty is null then 0 else yearinqty end) as periodinqty",
                        "periodinamount+(case when yearinactualcost is null then 0 else yearinactualcost end) as periodinamount",
                        "periodoutqty+(case when yearissueqty is null then 0 else yearissueqty end) as periodoutqty",
                        "periodoutamount+(case when yearissueactualcost is null then 0 else yearissueactualcost end) as periodoutamount",
                        "0 as periodendqty", "0 as periodendamount",
                        "qtyprecision", "baseunit", "currency"}).finish();
        yearTotalDataSet = yearTotalDataSet.select(BplatReportUtil.getFinalSelectFields("2", reportParam, ctx) + mgZeroStr);

        // 总合计
        DataSet allTotalDataSet = periodTotalDataSet.copy();
        // minP and maxP take begin values from the lowest period number and end values from the
        // highest. In is then derived from the balance, e.g. begin 10, out 4, end 16 gives in 10.
        allTotalDataSet = allTotalDataSet.groupBy(BplatReportUtil.getGroupCols("3", reportParam, ctx).split(","))
                .minP("periodnumber", "periodbeginqty").minP("periodnumber", "periodbeginamount")
                .sum("periodinqty").sum("periodinamount").sum("periodoutqty")
                .sum("periodoutamount").maxP("periodnumber", "periodendqty").maxP("periodnumber", "periodendamount")
                .max("qtyprecision").maxP("qtyprecision", "baseunit").finish().select(new String[]{"costaccount", "calorg", "periodbeginqty", "periodbeginamount",
                        "periodendqty+periodoutqty-periodbeginqty as periodinqty", "periodendamount+periodoutamount-periodbeginamount as periodinamount",
                        "periodoutqty","periodoutamount","periodendqty","periodendamount","qtyprecision", "baseunit", "currency"});

        allTotalDataSet = allTotalDataSet.select(BplatReportUtil.getFinalSelectFields("3", reportParam, ctx) + mgZeroStr);

        // These selects run before the next line adds the order fields, so the totals match the
        // detail columns the union expects.
        periodTotalDataSet = periodTotalDataSet.select(dataSet.getRowMeta().getFieldNames());

        allTotalDataSet = allTotalDataSet.select(dataSet.getRowMeta().getFieldNames());
        yearTotalDataSet = yearTotalDataSet.select(dataSet.getRowMeta().getFieldNames());
        dataSet = dataSet.addField("0", "ordercol").addField("0", "ordercol1");
        // linetype codes: 0 material rows, 3 group subtotals, 4 period, 5 year, 6 overall;
        // ordercol rises 0 to 3 in the same order.
        dataSet = dataSet.addField("case when material = 0 then 3 else 0 end", "linetype").union(periodTotalDataSet.addField("1", "ordercol")
                .addField("2", "ordercol1").addField("4", "linetype")).union(yearTotalDataSet.addField("2", "ordercol")
                .addField("3", "ordercol1").addField("5", "linetype")).union(allTotalDataSet.addField("3", "ordercol")
                .addField("4", "ordercol1").addField("6", "linetype")).orderBy(orderStr.toString().split(","));

        if (reportParam.isShowtotalflag()) {
            totalDataSet = allTotalDataSet.copy();
            totalDataSet = totalDataSet.groupBy().sum("periodbeginqty").sum("periodbeginamount")
                    .sum("periodbeginprice").sum("periodinqty").sum("periodinamount").sum("periodinprice")
                    .sum("periodoutqty").sum("periodoutamount").sum("periodoutprice").sum("periodendqty")
                    .sum("periodendamount").sum("periodendprice").finish();
            totalDataSet = totalDataSet.select(BplatReportUtil.getAllTotalSelectFields(reportParam, ctx) + mgZeroStr);
            // ordercol 4 and linetype 7 mark the grand total as the last row type.
            totalDataSet = totalDataSet.addField("4", "ordercol").addField("5", "ordercol1").addField("7", "linetype");
            totalDataSet = totalDataSet.select(dataSet.getRowMeta().getFieldNames());
            if (topSumRow) {
                dataSet = totalDataSet.union(dataSet);
            } else {
                dataSet = dataSet.union(totalDataSet);
            }
        }

        return dataSet;
    }

}
