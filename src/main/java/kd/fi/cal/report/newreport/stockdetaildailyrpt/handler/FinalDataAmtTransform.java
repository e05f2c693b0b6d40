package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.FinalDataPriceMapFunc;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.OnlyShowSumReduceFunc;

/**
 * The daily report's last step on the rows, as the stock detail report's final data transform
 * does it: drops the working fields, works out the receipt, issue and closing unit prices from the
 * amounts ({@link FinalDataPriceMapFunc}) and, when only subtotals are asked for, keeps the
 * subtotal rows.
 */
public class FinalDataAmtTransform implements IDataXTransform {

    /**
     * The bizentityobject values of the opening and subtotal rows, as PeriodEndTransform writes
     * them.
     */
    private static final Set<String> SUM_ROWS = new HashSet<>(Arrays.asList("period", "period_all"));

    private final StockDetailDailyRptParam param;
    private final List<String> waitForDelete;

    public FinalDataAmtTransform(StockDetailDailyRptParam param, ReportDataCtx ctx, List<String> waitForDelete) {
        this.param = param;
        this.waitForDelete = waitForDelete;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The working fields go first, so the price function is built on the row meta that
        // remains.
        srcData = srcData.removeFields(waitForDelete.toArray(new String[0]));
        srcData = srcData.map(new FinalDataPriceMapFunc(srcData.getRowMeta(), SUM_ROWS));
        // Subtotal-only runs after pricing, so the kept subtotal rows already carry their prices.
        if (param.isOnlyshowsumrow()) {
            srcData = srcData.reduceGroup(new OnlyShowSumReduceFunc(srcData.getRowMeta()));
        }
        return srcData;
    }
}
