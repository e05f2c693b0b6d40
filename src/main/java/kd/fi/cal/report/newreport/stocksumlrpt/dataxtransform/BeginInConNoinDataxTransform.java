/*
 * When detail is shown and cost subelements carry a total, rows are first merged per key so that
 * cost element rows of one entry combine. The keys are the configured columns of calc type "A",
 * the shown key columns and entryid. Every row is then mapped by BeginInConDataMapFuction. The
 * mapped data is reduced as a whole with BeginConDataReduceFuction, which receives the report's
 * period number list.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;
import kd.fi.cal.report.newreport.stocksumlrpt.function.BeginConDataReduceFuction;
import kd.fi.cal.report.newreport.stocksumlrpt.function.BeginInConDataMapFuction;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ChangeCostelementGroupReduceFunction;

/**
 * 期初期间收入转换
 */
public class BeginInConNoinDataxTransform implements IDataXTransform {

    private StockGatherSumReportParam reportParam;
    private ReportDataCtx ctx;

    public BeginInConNoinDataxTransform(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        if (this.reportParam.isShowdetail() && this.reportParam.isCostsubelementHasTotal()) {
            // 按关键列分组，合并成本要素
            String groupSelect = null;
            // Selects the big table columns whose calc type is "A" as merge keys.
            Set<String> allKeyCols = ReportUtil.filterBigtableCols(this.ctx.getReportConf(), colConf -> "A".equals(((BigTableColConf) colConf).getCalType()));
            StringBuilder builderUnDetail = new StringBuilder();
            if (allKeyCols != null && allKeyCols.size() > 0) {
                // Being a set, shown key columns that are already "A" columns appear only once in
                // the grouping.
                allKeyCols.addAll(this.ctx.getShowKeyCols());
                allKeyCols.add("entryid");
                for (String keyCol : allKeyCols) {
                    builderUnDetail.append(keyCol).append(",");
                }
            }
            // If no "A" key columns are found the builder stays empty and no merging is done.
            if (builderUnDetail.length() > 0) {
                groupSelect = builderUnDetail.substring(0, builderUnDetail.length() - 1);
                // The reduce function gets the row meta from before grouping, which is the shape
                // of the rows it merges.
                srcData = srcData.groupBy(groupSelect.split(",")).reduceGroup(new ChangeCostelementGroupReduceFunction(srcData.getRowMeta()));
            }
        }
        // Runs whether or not the merge ran, so the map always sees the current row meta.
        srcData = srcData.map(new BeginInConDataMapFuction(srcData.getRowMeta()));
        // reduceGroup with no groupBy passes the whole data set to one reducer together with the
        // period numbers.
        srcData = srcData.reduceGroup(new BeginConDataReduceFuction(srcData.getRowMeta(), this.reportParam.getPeriodNumberList()));
        return srcData;
    }
}
