/*
 * Sets transtype on each row to "A" when instorageorg and outstorageorg hold the same id, and to
 * "B" otherwise, including when either is null; the row meta passes through unchanged.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 在途调拨类型处理：调入、调出库存组织相同为A，否则为B
 *
 */
public class TransZaiTuStorageMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public TransZaiTuStorageMapFunction(RowMeta rowMeta){
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX row) {
        int instorageorgIndex = rowMeta.getFieldIndex("instorageorg");
        Long instorageorg = row.getLong(instorageorgIndex);
        int outstorageorgIndex = rowMeta.getFieldIndex("outstorageorg");
        Long outstorageorg = row.getLong(outstorageorgIndex);
        int transtypeIndex = rowMeta.getFieldIndex("transtype");
        // The default "B" covers unequal orgs and rows where either org is missing.
        row.set(transtypeIndex,"B");
        if (instorageorg != null && outstorageorg != null
                && instorageorg.longValue() == outstorageorg.longValue()) {
            row.set(transtypeIndex,"A");
        }

        return row;
    }
}
