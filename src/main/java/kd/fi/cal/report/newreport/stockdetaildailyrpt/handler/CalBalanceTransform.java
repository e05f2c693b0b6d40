package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.CalBalanceReduceFunc;

/**
 * Turns the rows of the old balance table that hold at the start period into "balance" rows of
 * that period: the closing quantity and cost become the opening ones (the stock detail report's
 * {@link CalBalanceReduceFunc}, row by row).
 */
public class CalBalanceTransform implements IDataXTransform {

    /** The start period as year * 100 + number, e.g. 202401. */
    private final Integer period;

    public CalBalanceTransform(Integer period) {
        this.period = period;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The reduce function is built on the incoming row meta, so it must match the fields the
        // block fetched.
        return srcData.reduceGroup(new CalBalanceReduceFunc(srcData.getRowMeta(), period));
    }
}
