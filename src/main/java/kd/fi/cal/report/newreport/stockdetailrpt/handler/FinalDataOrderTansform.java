package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.mapfunction.FinalDataOrderMapFunc;

/**
 * Puts the result rows in the report's final order and tidies the total and per-bill detail rows
 * through {@link FinalDataOrderMapFunc}.
 */
public class FinalDataOrderTansform implements IDataTransform {

    private final String[] order;

    /**
     * @param order the sort fields, each optionally followed by "desc", e.g. "priorityorder desc"
     */
    public FinalDataOrderTansform(String[] order) {
        this.order = order;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        // Sort first, so the map sees the rows in their final order; it is given the sorted set's
        // row meta.
        DataSet ordered = srcData.orderBy(order);
        return ordered.map(new FinalDataOrderMapFunc(ordered.getRowMeta()));
    }
}
