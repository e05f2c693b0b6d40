package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * Keeps the standard price in force: of one material's cost info rows (one group per storage org,
 * material, cost type and key), the row with the latest effective date. A row without an effective
 * date is kept only when no row has one.
 */
public class CostInfoGroupReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public CostInfoGroupReduceFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        int effectdateIndex = rowMeta.getFieldIndex("effectdate");
        RowX latest = null;
        Date latestDate = null;
        for (RowX row : iterable) {
            Date effectdate = row.getDate(effectdateIndex);
            // The first row is taken whatever its date. A dated row replaces an undated one, and a
            // dated row is replaced only by a strictly later date, so on equal dates the row read
            // first stays.
            if (latest == null || (effectdate != null && (latestDate == null || effectdate.after(latestDate)))) {
                latest = row;
                latestDate = effectdate;
            }
        }
        // An empty group collects nothing.
        if (latest != null) {
            collector.collect(latest);
        }
    }
}
