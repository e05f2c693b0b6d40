package kd.fi.cal.report.newreport.stockdiffsumlrpt;

import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * The stock difference summary's parameter. The report filters and shows what the stock summary
 * does, so it holds the same filter values and flags; it is kept in the query's custom params
 * under this class's name, where the difference summary's transforms find it.
 */
public class StockDiffGatherSumReportParam extends StockGatherSumReportParam {

    /**
     * The class adds no fields; it differs from its parent only by class name, and that name is
     * the key the transforms look it up under.
     */
    private static final long serialVersionUID = 1L;
}
