/*
 * Adjusts each source dataset of the stock cost gather report before aggregation, choosing the
 * step by the source entity given at construction. Balance rows are grouped on every dimension
 * column so that opening quantity and amount collapse to one row per key. Cost record rows are
 * mapped through CostRecordMapFunction, and cost adjustment and standard cost difference rows
 * through CostAdjustMapFunction. Any other entity is returned unchanged.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt.transform;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;
import kd.fi.cal.report.newreport.stockcostgatherrpt.function.CostAdjustMapFunction;
import kd.fi.cal.report.newreport.stockcostgatherrpt.function.CostRecordMapFunction;

/**
 * 库存各类成本汇总表 - 数据扩充
 */
public class StockCostGatherDataXTransform implements IDataXTransform {

    private ReportDataCtx ctx;
    private StockCostGatherRptParam rptParam;
    private String srcEntity;

    public StockCostGatherDataXTransform(ReportDataCtx ctx, StockCostGatherRptParam rptParam, String srcEntity) {
        this.ctx = ctx;
        this.rptParam = rptParam;
        this.srcEntity = srcEntity;
    }


    @Override
    public DataSetX doTransform(DataSetX srcData) {
        switch (srcEntity) {
            case "cal_bal":
                // Key columns are the big-table columns whose calculation type is "A"; inventory
                // status, inventory type and mversion are added so that balances differing on them
                // are not merged.
                Set<String> allKeyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(), (BigTableColConf colConf) -> "A".equals(colConf.getCalType()));
                Set<String> showKeyCols = ctx.getShowKeyCols();

                allKeyCols.add("invstatus");
                allKeyCols.add("invtype");
                allKeyCols.add("mversion");
                // The group column takes part in the grouping only when it is shown; when it is
                // not shown, rows of different groups are merged.
                if (!showKeyCols.contains("group")) {
                    allKeyCols.remove("group");
                }
                if (allKeyCols.size() > 0) {
                    allKeyCols.addAll(showKeyCols);
                    StringBuilder builder = new StringBuilder();
                    //分组字段要包含所有维度 影响汇总
                    for (String keyCol : allKeyCols) {
                        builder.append(keyCol);
                        builder.append(",");
                    }
                    // Drops the trailing comma left by the loop.
                    String groupSelect = builder.substring(0, builder.length() - 1);
                    boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
                    // With compression off, the opening quantity is the maximum within a key, so
                    // rows of 5 and 5 give 5; with compression on, the same rows give 10. Amounts
                    // are summed in both cases.
                    if (!balCompress) {
                        srcData = srcData.groupBy(groupSelect.split(",")).max("bgn_qty").sum("bgn_amount");
                    } else {
                        srcData = srcData.groupBy(groupSelect.split(",")).sum("bgn_qty").sum("bgn_amount");
                    }
                }
                break;
            case "cal_costrecord":
                srcData = srcData.map(new CostRecordMapFunction(srcData.getRowMeta(), rptParam));
                break;
            case "cal_costadjustbill":
            case "cal_stdcostdiffbill":
                srcData = srcData.map(new CostAdjustMapFunction(srcData.getRowMeta(), rptParam));
                break;
            default:
                break;
        }
        return srcData;
    }

    private Date getPreDay(Date startDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        calendar.add(Calendar.DATE, -1);
        return calendar.getTime();
    }
}
