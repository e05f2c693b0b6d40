/*
 * Overwrites the unionflag column of every row with one number fixed at construction, so all rows
 * passing through one instance carry the same flag value; the row meta is returned unchanged.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 调整unionflag 动态num
 *
 */
public class UpdateUnionFlagMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    /**
     * Value stamped into unionflag on every row, replacing whatever the row held before.
     */
    private int unionflagNum;

    public UpdateUnionFlagMapFunction(RowMeta rowMeta, int unionflagNum) {
        this.rowMeta = rowMeta;
        this.unionflagNum = unionflagNum;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public RowX map(RowX row) {
        // 处理标注字段
        int unionflagIndex = rowMeta.getFieldIndex("unionflag");
        row.set(unionflagIndex, unionflagNum);
        return row;
    }
}
