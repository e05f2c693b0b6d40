/*
 * Expands each input row into copyNum copies followed by the original. Each copy carries every
 * field of the original except newcopy, which is set to the copy number as text, "1" through
 * copyNum. Each input row therefore yields copyNum + 1 output rows, or just the original when
 * copyNum is zero or negative.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class CalrangeCopyGroupFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    /**
     * Number of extra copies made for each input row.
     */
    private int copyNum;

    public CalrangeCopyGroupFunction(RowMeta rowMeta, int copyNum) {
        this.rowMeta = rowMeta;
        this.copyNum = copyNum;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator = iterable.iterator();
        String[] fieldNames = this.rowMeta.getFieldNames();
        while (iterator.hasNext()) {
            RowX row = iterator.next();

            for (int i = 0; i < this.copyNum; i++) {
                // Each copy is a new RowX sized to the layout and filled field by field from the
                // source row, so setting newcopy does not touch the original.
                RowX newRow = new RowX(this.rowMeta.getFieldCount());
                for (String fieldName : fieldNames) {
                    int fieldIndex = this.rowMeta.getFieldIndex(fieldName);
                    if ("newcopy".equals(fieldName)) {
                        // Copy numbers start at 1 and are stored as strings.
                        newRow.set(fieldIndex, (i + 1) + "");
                    } else {
                        newRow.set(fieldIndex, row.get(fieldIndex));
                    }
                }
                collector.collect(newRow);
            }
            // The original row is emitted after its copies, with its own newcopy value unchanged.
            collector.collect(row);
        }

    }

}
