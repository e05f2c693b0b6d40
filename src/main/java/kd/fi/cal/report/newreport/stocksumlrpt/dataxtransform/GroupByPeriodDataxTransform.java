package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * Makes one row of the whole period range out of the period rows of each shown key: the opening
 * of its first period, the receipts and issues of all periods, the closing of its last period, and
 * the prices of these. Every column of the opening, receipts, issues or closing counts so, the
 * quantity and amount as well as, in the stock difference summary, the standard and difference
 * amounts. The period number becomes the text "start-end" of the queried range, e.g.
 * "202401-202403", which the material link reads back; year and month become those of the start.
 * The line type is left out: the summary step gives every row its own.
 */
public class GroupByPeriodDataxTransform implements IDataTransform {

    private StockGatherSumReportParam reportParam;
    private ReportDataCtx ctx;

    public GroupByPeriodDataxTransform(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
        this.ctx = ctx;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        // split does not trim, so the key string must hold the names without spaces around the
        // commas.
        String[] keys = BplatReportUtil.getGroupIsGroupByPeriodStr(reportParam, ctx).split(",");
        Set<String> keySet = new HashSet<>(Arrays.asList(keys));
        GroupbyDataSet grouped = dataSet.groupBy(keys);
        // This unboxes the start period, so a null start period throws NullPointerException here.
        int start = reportParam.getStartPeriodNumber();
        // The columns keep their order; the line type is left out.
        List<String> selects = new ArrayList<>();
        // A column that matches no branch, such as linetype, is left out of the result.
        for (String field : dataSet.getRowMeta().getFieldNames()) {
            if (keySet.contains(field)) {
                selects.add(field);
            } else if (field.endsWith("price")) {
                // This test must come before the periodbegin and periodend ones. Otherwise
                // periodbeginprice and periodendprice, which start with those names, would take a
                // single period's price instead of one recomputed from the merged amount and
                // quantity.
                String part = field.substring(0, field.length() - "price".length());
                selects.add(BplatReportUtil.getPriceSelect(part + "amount", part + "qty") + " as " + field);
            } else if (field.startsWith("periodbegin")) {
                // The value of the row with the lowest period number: for 202401 to 202403, the
                // opening of 202401.
                grouped = grouped.minP("periodnumber", field);
                selects.add(field);
            } else if (field.startsWith("periodin") || field.startsWith("periodout")) {
                grouped = grouped.sum(field);
                selects.add(field);
            } else if (field.startsWith("periodend")) {
                // The value of the row with the highest period number, that is, the closing of the
                // last period.
                grouped = grouped.maxP("periodnumber", field);
                selects.add(field);
            } else if ("group".equals(field)) {
                // The group a material belongs to is no key here but stays a column of the report.
                grouped = grouped.max("group");
                selects.add("group");
            } else if ("year".equals(field)) {
                selects.add(start / 100 + " as year");
            } else if ("month".equals(field)) {
                selects.add(start % 100 + " as month");
            } else if ("periodnumber".equals(field)) {
                selects.add("'" + start + "-" + reportParam.getEndPeriodNumber() + "' as periodnumber");
            }
        }
        return grouped.finish().select(selects.toArray(new String[0]));
    }
}
