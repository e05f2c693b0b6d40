/*
 * Maps every row of the incoming dataset through BeginInObjectNameMapFunction, built from that
 * dataset's row metadata, and returns the mapped dataset.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.mapfunction.BeginInObjectNameMapFunction;

/**
 * 06期初暂估入库：1-会计期初 的对象处理
 * 
 */
public class BeginInObjectNameNoinDataxTransform implements IDataXTransform {

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		srcData=srcData.map(new BeginInObjectNameMapFunction(srcData.getRowMeta()));
		return srcData;
	}
}
