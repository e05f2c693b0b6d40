package kd.fi.cal.report.newreport.stockdetailrpt.mapfunction;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * Marks an issue of the range that takes no part in the statistics, booked before the end period,
 * as an opening issue ({@code cal_costrecord_begin_out}). The report leaves such an issue out of
 * the movements, while the balances have it taken off; so its quantity and cost go into the backup
 * in-columns, which the period merge adds back to the opening of each later period.
 */
public class BeginOutObjectNameMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    public BeginOutObjectNameMapFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowX map(RowX row) {
        // An issue is not negated: 3 at cost 60 gives +3 and +60, which are added back to the
        // opening.
        return BeginInObjectNameMapFunction.mark(row, rowMeta, "cal_costrecord_begin_out", false);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
