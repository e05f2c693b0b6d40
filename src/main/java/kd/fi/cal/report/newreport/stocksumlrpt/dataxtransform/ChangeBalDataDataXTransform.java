package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupbyDataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ChangeBalDataDataGroupReduceFunction;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ChangeCostelementGroupReduceFunction;

/**
 * Turns the rows of the new balance table cal_bal into one row per listed period, as
 * {@link ChangeBalanceDataDataXTransform} does for cal_balance. cal_bal keeps a row per cost
 * sub-element that repeats the balance's quantity, unless balance compression is on, which splits
 * the quantity over the rows; so the rows of one balance are first merged: quantities by their
 * maximum (their sum under compression), amounts by their sum. In detail mode the sub-elements
 * stay apart.
 */
public class ChangeBalDataDataXTransform implements IDataXTransform {

    private static final String[] QTY_FIELDS = {"periodbeginqty", "periodinqty", "periodoutqty", "periodendqty"};
    private static final String[] AMOUNT_FIELDS = {"periodbeginamount", "periodinamount", "periodoutamount",
        "periodendamount"};
    private static final String[] COST_ELEMENT_FIELDS = {"costelement", "costsubelement", "costelementnum",
        "costsubelementnum"};

    private ReportDataCtx ctx;
    private List<Integer> periodNumberList;
    private boolean showdetail;
    private boolean costsubelementHasTotal;

    public ChangeBalDataDataXTransform(ReportDataCtx ctx, List<Integer> periodNumberList, boolean showdetail,
            boolean costsubelementHasTotal) {
        this.ctx = ctx;
        this.periodNumberList = periodNumberList;
        this.showdetail = showdetail;
        this.costsubelementHasTotal = costsubelementHasTotal;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The LinkedHashSet keeps the key order and counts a dimension once when it is both a
        // balance key and another dimension.
        Set<String> keys = new LinkedHashSet<>(Arrays.asList(ChangeBalanceDataDataXTransform.getBalanceKeys(ctx)));
        // The balance dimensions that are no report column still tell balances apart, e.g. two
        // lots of one material.
        StockGatherSumReportParam reportParam = (StockGatherSumReportParam) ctx.getParam(
                StockGatherSumReportParam.class.getName());
        keys.addAll(reportParam.getOtherBalDims());
        // This is a copy, so keys stays free of the cost element columns for the merge of
        // sub-elements below.
        Set<String> detailKeys = new LinkedHashSet<>(keys);
        if (showdetail) {
            detailKeys.addAll(Arrays.asList(COST_ELEMENT_FIELDS));
        }
        boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        GroupbyDataSetX grouped = srcData.groupBy(detailKeys.toArray(new String[0]));
        for (String qty : QTY_FIELDS) {
            // For example, take a balance of 10 over two sub-element rows. Without compression
            // each row holds 10 and max gives 10; with compression they hold, say, 6 and 4, and
            // the sum gives 10.
            grouped = balCompress ? grouped.sum(qty) : grouped.max(qty);
        }
        for (String amount : AMOUNT_FIELDS) {
            grouped = grouped.sum(amount);
        }
        srcData = grouped.finish();
        if (showdetail && costsubelementHasTotal) {
            // Grouped again without the cost element columns, so one call sees every sub-element
            // row of a balance.
            srcData = srcData.groupBy(keys.toArray(new String[0])).reduceGroup(
                    new ChangeCostelementGroupReduceFunction(srcData.getRowMeta()));
        }
        return srcData.reduceGroup(new ChangeBalDataDataGroupReduceFunction(srcData.getRowMeta(), periodNumberList));
    }
}
