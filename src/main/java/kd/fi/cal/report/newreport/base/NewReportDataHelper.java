package kd.fi.cal.report.newreport.base;

import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.report.newreport.stockdetailrpt.query.StockDetailRptResourceCfg;

/**
 * Data helpers shared by the costing reports that run on the report engine.
 */
public class NewReportDataHelper {

    /**
     * The database parameter that lets an export run the report's query again.
     */
    private static final String EXPORT_QUERY_DATA = "cal_rpt_exportquerydata";

    /**
     * Holds static helpers only.
     */
    private NewReportDataHelper() {
    }

    /**
     * Whether an export may query the report's data; off unless the parameter is set.
     */
    public static boolean checkExportQueryData() {
        return CalDbParamServiceHelper.getBoolean(EXPORT_QUERY_DATA);
    }

    /**
     * Maps the balance dimensions that are no A, B or C column onto the block, each to the source
     * field of its name, and keeps them on the param as its other balance dimensions.
     */
    public static void addNewBalDimCols(ReportDataCtx ctx, SrcBlockConf blockConf, CalBaseRptParam param) {
        // Replaces the param's set with the one returned, so any other balance dimensions set on
        // it earlier are dropped.
        param.setOtherBalDims(StockDetailRptResourceCfg.addNewBalDimCols(ctx, blockConf));
    }
}
