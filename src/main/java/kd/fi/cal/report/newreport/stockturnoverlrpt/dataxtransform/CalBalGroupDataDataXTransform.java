/*
 * Regroups the report data set by every column whose configured calculation type is "A", plus the
 * displayed key columns. Within each group it sums twelve amount columns: opening, closing,
 * average stock, sale cost, turnover and cost figures. If no column has that type, the data passes
 * through unchanged.
 */
package kd.fi.cal.report.newreport.stockturnoverlrpt.dataxtransform;

import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.util.ReportUtil;

/**
 * 按计算类型为A的列及显示维度列分组，汇总各金额列
 */
public class CalBalGroupDataDataXTransform implements IDataXTransform {

    /**
     * Supplies both the report configuration used to pick the "A" columns and the show key columns
     * added to the grouping keys.
     */
    public ReportDataCtx ctx;

    public CalBalGroupDataDataXTransform(ReportDataCtx ctx){
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        String groupByField = null;
        Set<String> paramKeyFields = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> {
            if ("A".equals(((BigTableColConf) colConf).getCalType())) {
                return true;
            }
            return false;
        });
        // A null or empty selection skips grouping, so the show key columns alone never become
        // group keys.
        if (paramKeyFields!= null && paramKeyFields.size() > 0) {
            // Adding to a Set drops any show column that was already selected by its calculation
            // type.
            paramKeyFields.addAll(ctx.getShowKeyCols());
            StringBuilder sb = new StringBuilder();
            for (String key : paramKeyFields) {
                sb.append(key).append(",");
            }
            // Joining with commas, cutting the trailing comma and splitting again turns {calorg,
            // material} into "calorg,material" and back into a key array.
            groupByField = sb.substring(0, sb.length() - 1);
            srcData = srcData.groupBy(groupByField.split(","))
                    .sum("beginstandardcost")
                    .sum("periodbegincostdiff")
                    .sum("periodbeginamount")
                    .sum("periodendamount")
                    .sum("periodendstandardcost")
                    .sum("periodendcostdiff")
                    .sum("avgstock")
                    .sum("salecost")
                    .sum("turnrate")
                    .sum("turndays")
                    .sum("actualcost")
                    .sum("standardcost")
            ;
        }
        return srcData;
    }
}
