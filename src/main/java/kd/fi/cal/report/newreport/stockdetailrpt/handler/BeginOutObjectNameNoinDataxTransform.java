/*
 * Maps every row of the incoming dataset through BeginOutObjectNameMapFunction, built from that
 * dataset's row metadata, and returns the mapped dataset.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.mapfunction.BeginOutObjectNameMapFunction;

/**
 * 07期初暂估退库：对象处理
 */
public class BeginOutObjectNameNoinDataxTransform implements IDataXTransform {

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		srcData=srcData.map(new BeginOutObjectNameMapFunction(srcData.getRowMeta()));
		return srcData;
	}
}
