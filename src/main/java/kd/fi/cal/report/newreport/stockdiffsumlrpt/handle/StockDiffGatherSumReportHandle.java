package kd.fi.cal.report.newreport.stockdiffsumlrpt.handle;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffGatherSumReportParam;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform.DiffUnionGroupRowDataxTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform.NoShowZeroInOutDataxTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.function.ChangeDiffBalDataGroupReduceFunction;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.ChangeFiledPriceDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.GroupByPeriodDataxTransform;

/**
 * The stock difference summary's data handle. The balance block keeps the balances of the param's
 * cost accounts and orgs open in its periods, restricted as the stock summary restricts its own,
 * and carries each into the listed periods; the rows are grouped per shown key, then get their
 * prices, are made one row per period range when grouping by period, lose their zero rows and get
 * their subtotal and total rows.
 */
public class StockDiffGatherSumReportHandle implements IReportDataHandle {

    private StockDiffGatherSumReportParam reportParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        // Every other hook reads this field, so each relies on setupCtx having stored the param
        // first.
        this.reportParam = ctx.getParam(StockDiffGatherSumReportParam.class.getName());
        // The cost accounts, orgs, materials and column head filters, as in the stock summary.
        if (ctx.getFixedFs() == null) {
            // The context may hold no fixed filter list yet; one is made so the add below does not
            // throw.
            ctx.setFixedFs(new ArrayList<>());
        }
        ctx.getFixedFs().add(BplatReportUtil.getFilter(this.reportParam, true, false));
        // The columns every row carries, whatever is shown, as the stock summary adds them: the
        // carry and the summary transforms read them.
        for (String col : new String[] {"baseunit", "currency", "year", "month", "qtyprecision", "periodnumber"}) {
            // Being shown keys, these columns stay in the group key below and so survive the
            // grouping.
            ctx.getShowKeyCols().add(col);
        }
    }

    /**
     * Keeps the balance rows open in the queried periods, as the stock summary does, and carries
     * each into the listed periods it stays open for, with every measure.
     */
    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        for (SrcBlockConf blockConf : blockCollector) {
            // A balance row counts from its own period up to, but not including, its end period.
            // With the range 202402 to 202404, a row of 202401 ending 202403 is kept; one ending
            // 202402 is not.
            QFilter q = new QFilter("period", "<=", this.reportParam.getEndPeriodNumber());
            q.and(new QFilter("endperiod", ">", this.reportParam.getStartPeriodNumber()));
            BplatReportUtil.getCommonQFilter(this.reportParam, q, blockConf.getSrcEntity());
            blockConf.setDataFs(q);
            // The carry reads period and endperiod, which handleBigtableCols has fetched whatever
            // is shown.
            blockConf.getDataTransform().add(data -> data.reduceGroup(
                new ChangeDiffBalDataGroupReduceFunction(data.getRowMeta(), this.reportParam.getPeriodNumberList())));
        }
    }

    /** The balance's own period and end period are fetched, whatever is shown: the carry reads them. */
    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        repoColFilter.add("period");
        repoColFilter.add("endperiod");
    }

    /** One row per shown key, the measure columns summed. */
    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        ctx.setGroupPlans(new GroupPlan(ctx.getShowKeyCols(), ctx.getShowQtyCols()));
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // Prices come after grouping, so each is the summed amount over the summed quantity, not a
        // sum of row prices.
        transCollector.add(new ChangeFiledPriceDataxTransform());
    }

    /**
     * The order matters: the rows are made one per period range before the zero rows go, and the
     * subtotal rows are built last.
     */
    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        // Only when grouping by period; otherwise each period keeps its own row into the zero
        // check.
        if (this.reportParam.isGroupByPeriod()) {
            transCollector.add(new GroupByPeriodDataxTransform(this.reportParam, ctx));
        }
        transCollector.add(new NoShowZeroInOutDataxTransform(this.reportParam));
        transCollector.add(new DiffUnionGroupRowDataxTransform(this.reportParam, ctx));
    }
}
