/*
 * Drops report rows with nothing to show; the zero-in/out option decides whether opening figures
 * count as something.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffGatherSumReportParam;

public class NoShowZeroInOutDataxTransform implements IDataTransform {

    private StockDiffGatherSumReportParam reportParam;

    public NoShowZeroInOutDataxTransform(StockDiffGatherSumReportParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        boolean noShowZeroInOut = reportParam.isNoShowZeroInOut();
        if (noShowZeroInOut) {
            // Opening columns are not tested here, so a row with only an opening balance and no
            // movement is removed.
            return srcData.filter("periodinqty <> 0 or periodoutqty <> 0 or periodinstandardamount <> 0 or periodindifferamount <> 0 or periodoutstandardamount <> 0 or periodoutdifferamount <> 0 or "
                + "periodinamount <> 0 or periodoutamount <> 0 ");
        } else {
            // Keeps any row with an opening figure or any movement; end columns are not tested.
            return srcData.filter("periodbeginqty <> 0 or periodinqty <> 0 or periodoutqty <> 0 or periodbeginamount <> 0 or periodinamount <> 0 or periodoutamount <> 0 or periodbeginstandardamount <> 0 or "
                + "periodinstandardamount <> 0 or periodoutstandardamount <> 0 or periodbegindifferamount <> 0 or periodindifferamount <> 0 or periodoutdifferamount <> 0");
        }
    }

}
