package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * Drops the sort columns ordercol and ordercol1 once the rows are in order; they are no column of
 * the report. The line type stays: the print labels the summary rows by it.
 */
public class DeleteFieldDataTransform implements IDataTransform {

    private static final String[] SORT_FIELDS = {"ordercol", "ordercol1"};

    /** The sort columns have fixed names, so neither the ctx nor the param is needed. */
    public DeleteFieldDataTransform(ReportDataCtx ctx, StockGatherSumReportParam reportParam) {
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        List<String> present = new ArrayList<>();
        for (String field : SORT_FIELDS) {
            // Only the sort columns the rows carry are removed, so rows that lack them pass
            // through.
            if (dataSet.getRowMeta().getFieldIndex(field, false) >= 0) {
                present.add(field);
            }
        }
        // With neither present, the same DataSet is returned untouched.
        return present.isEmpty() ? dataSet : dataSet.removeFields(present.toArray(new String[0]));
    }
}
