package kd.fi.cal.report.newreport.stocksumlrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * Turns an issue that is not summed (a cost record of the no-join range booked before the last
 * period) into an opening correction: the quantity and amount come back into the opening
 * and the closing balance, and the row carries no receipt or issue of its own. The period number
 * becomes year * 100 + month, as for {@link BeginInConDataMapFuction}.
 */
public class BeginOutConDataMapFuction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;

    public BeginOutConDataMapFuction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowX map(RowX row) {
        return BeginInConDataMapFuction.moveToBalance(rowMeta, row, "periodoutqty", "periodoutamount", BigDecimal.ONE);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
