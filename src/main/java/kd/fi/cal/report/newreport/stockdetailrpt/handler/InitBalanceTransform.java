/*
 * Builds opening-balance rows by grouping the input on the caller's keys and reducing each group
 * with CalInitBalanceReduceFunc, which receives the input row metadata.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.CalInitBalanceReduceFunc;

/**
 * 期初数据
 * 
 */
public class InitBalanceTransform implements IDataXTransform {
    private String[] group;

    public InitBalanceTransform(String[] group) {
        this.group = group;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        srcData = srcData.groupBy(group).reduceGroup(new CalInitBalanceReduceFunc(srcData.getRowMeta()));
        return srcData;
    }

}
