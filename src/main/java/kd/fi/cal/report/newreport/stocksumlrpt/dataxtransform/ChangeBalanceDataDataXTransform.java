package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.List;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ChangeBalDataDataGroupReduceFunction;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ChangeCostelementGroupReduceFunction;

/**
 * Turns the rows of the balance table cal_balance (or cal_balance_subentity, one row per cost
 * sub-element) into one row per listed period. A balance row holds the opening, receipts, issues
 * and closing of its own period and stays valid until its end period, so each later listed period
 * before that gets a copy that opens and closes with the row's closing balance.
 */
public class ChangeBalanceDataDataXTransform implements IDataXTransform {

    private ReportDataCtx ctx;
    private boolean showdetail;
    private List<Integer> periodNumberList;
    private boolean costsubelementHasTotal;

    public ChangeBalanceDataDataXTransform(ReportDataCtx ctx, boolean showdetail, List<Integer> periodNumberList,
            boolean costsubelementHasTotal) {
        this.ctx = ctx;
        this.showdetail = showdetail;
        this.periodNumberList = periodNumberList;
        this.costsubelementHasTotal = costsubelementHasTotal;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The sub-element rows of one balance all hold the balance's quantity. When total rows sum
        // them, the quantity must stay on one row only, so it is not counted once per sub-element.
        if (showdetail && costsubelementHasTotal) {
            srcData = srcData.groupBy(getBalanceKeys(ctx)).reduceGroup(
                    new ChangeCostelementGroupReduceFunction(srcData.getRowMeta()));
        }
        return srcData.reduceGroup(new ChangeBalDataDataGroupReduceFunction(srcData.getRowMeta(), periodNumberList));
    }

    /**
     * The columns that tell one balance row from another, cost sub-elements aside: the key (type
     * A) columns of the report, the shown columns, the balance's period and end period, and
     * entryid, which the sub-element block maps to the balance's id, as balances may also differ
     * in dimensions that are no column, such as the lot.
     */
    static String[] getBalanceKeys(ReportDataCtx ctx) {
        Set<String> keys = ReportUtil.filterBigtableCols(ctx.getReportConf(),
                colConf -> "A".equals(((BigTableColConf) colConf).getCalType()));
        keys.addAll(ctx.getShowKeyCols());
        keys.add("period");
        keys.add("endperiod");
        keys.add("entryid");
        return keys.toArray(new String[0]);
    }
}
