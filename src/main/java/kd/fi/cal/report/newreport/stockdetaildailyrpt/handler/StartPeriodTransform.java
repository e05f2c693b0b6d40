package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction.StartPeriodReduceGroupFunc;

/**
 * Folds the balance rows of each group into one opening row of the start period
 * ({@link StartPeriodReduceGroupFunc}); the other rows pass.
 */
public class StartPeriodTransform implements IDataXTransform {

    private final StockDetailDailyRptParam param;
    private final String[] group;
    private final String showField;

    /**
     * @param group the fields of a group, e.g. calorg, cost account and material
     * @param showField the bill type name the opening row shows
     */
    public StartPeriodTransform(StockDetailDailyRptParam param, String[] group, String showField,
            ReportDataCtx ctx) {
        this.param = param;
        this.group = group;
        this.showField = showField;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The reduce function gets the source's row meta, so it must run on the rows as they
        // arrive here, before any column is added or removed.
        return srcData.groupBy(group)
                .reduceGroup(new StartPeriodReduceGroupFunc(srcData.getRowMeta(), showField, param));
    }
}
