package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

/**
 * Keeps the summary rows only: subtotals, period, year and all totals and the grand total, whose
 * line type is not 0.
 */
public class OnlyShowSumRowDataTransform implements IDataTransform {

    public OnlyShowSumRowDataTransform() {
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        // Only line type 0 marks a detail row. Every other value is kept, including types not
        // listed above.
        return dataSet.filter("linetype <> 0");
    }
}
