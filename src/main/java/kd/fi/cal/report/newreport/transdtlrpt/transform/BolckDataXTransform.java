package kd.fi.cal.report.newreport.transdtlrpt.transform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.transdtlrpt.function.BolckDataMapFunction;

/**
 * Runs on the rows of one source block: moves the costs of standard-cost adjustments and fills the
 * fields the adjustment bills leave empty ({@link BolckDataMapFunction}).
 */
public class BolckDataXTransform implements IDataXTransform {

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // A map keeps one row out per row in. The function is given this block's row meta, so it
        // must run on this block's own rows.
        return srcData.map(new BolckDataMapFunction(srcData.getRowMeta()));
    }
}
