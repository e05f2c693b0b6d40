package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockagelrpt.function.UpdateUnionFlagMapFunction;

/**
 * Gives every row of a block the union flag the sum transform sorts the rows by: 2 for the parts
 * of the stock on the end date, 3 for the balance keys kept under a user condition.
 */
public class UpdateUnionFlagDataxTransform implements IDataXTransform {

    private final int unionflagNum;

    /**
     * The value is not checked, so the caller must pass the flag the sum transform expects for
     * this block.
     */
    public UpdateUnionFlagDataxTransform(int unionflagNum) {
        this.unionflagNum = unionflagNum;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Every row of the block gets the same flag.
        return srcData.map(new UpdateUnionFlagMapFunction(srcData.getRowMeta(), unionflagNum));
    }
}
