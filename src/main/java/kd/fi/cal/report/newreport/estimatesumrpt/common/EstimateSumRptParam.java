package kd.fi.cal.report.newreport.estimatesumrpt.common;

import java.util.ArrayList;
import java.util.List;

import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;

/**
 * The filter of the estimate summary reports as their query side reads it: the filter the detail
 * reports share (the summary drills down into them), then the columns shown, the columns summed
 * up into subtotal rows and how those rows show. Filled by {@link EstimateSumRptHelper}; the panel
 * then adds the warehouse groups.
 */
public class EstimateSumRptParam extends EstimateDtlRptParam {

    private static final long serialVersionUID = 1L;

    /** The shown dimension columns in the panel's order, e.g. [material, calorg, costaccount]. */
    List<String> showKeyCols = new ArrayList<>();

    /** The dimensions subtotal rows are made for, in the panel's order. */
    List<String> sumKeyCols = new ArrayList<>();

    /**
     * False unless the panel's onlyshowsumrow holds Boolean.TRUE.
     */
    boolean onlyShowSumRow;

    /** The material group level the subtotals go down to; 0 when the panel leaves it empty. */
    int level;
}
