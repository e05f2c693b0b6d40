package kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction;

import java.util.Collections;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.CalBalReduceFunc;

/**
 * Stamps a row of the new balance table with the period it opens, given as year * 100 + number
 * (202401: year 2024, month and period 1), and marks it as a "balance" row; the quantities and
 * amounts stay. It is the stock detail report's {@link CalBalReduceFunc} applied to one row.
 */
public class CalBalMapFunc extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final CalBalReduceFunc stamp;

    public CalBalMapFunc(RowMeta rowMeta, Integer period) {
        this.rowMeta = rowMeta;
        this.stamp = new CalBalReduceFunc(rowMeta, period);
    }

    @Override
    public RowX map(RowX row) {
        // The collector lambda cannot assign a local, so a one-slot array holds the stamped row.
        // If the reduce collects nothing, the map returns null.
        RowX[] stamped = new RowX[1];
        stamp.reduce(Collections.singletonList(row), out -> stamped[0] = out);
        return stamped[0];
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
