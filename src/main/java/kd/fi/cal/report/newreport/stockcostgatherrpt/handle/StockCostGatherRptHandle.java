package kd.fi.cal.report.newreport.stockcostgatherrpt.handle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherQueryHelper;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;
import kd.fi.cal.report.newreport.stockcostgatherrpt.transform.StockCostGatherDataXTransform;

/**
 * The stock cost-by-type summary's data handle. The opening is built as the stock detail daily
 * report builds its own: the balance that holds at the start of the period holding the start date,
 * plus the bills booked from that period's first day to the day before the start date; the bills
 * up to the end date give the receipts, issues and adjustments. The rows are then summed per shown
 * key column.
 */
public class StockCostGatherRptHandle implements IReportDataHandle {

    private StockCostGatherRptParam rptParam;

    /**
     * The column head filters the query plug-in turned into balance filters apply to every block,
     * as the stock summary's fixed filter carries its own.
     */
    @Override
    public void setupCtx(ReportDataCtx ctx) {
        // Precondition: the query put the param under this class's name, since it is dereferenced
        // at once.
        this.rptParam = ctx.getParam(StockCostGatherRptParam.class.getName());
        List<QFilter> balanceHeadFilters = this.rptParam.getBalanceHeadFilters();
        if (balanceHeadFilters != null) {
            // The fixed filter list may not exist yet. It is created so that the head filters are
            // appended to any filters already set rather than replacing them.
            if (ctx.getFixedFs() == null) {
                ctx.setFixedFs(new ArrayList<>());
            }
            ctx.getFixedFs().addAll(balanceHeadFilters);
        }
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        // The param names no cost account, so the period is looked up with 0, as the daily report
        // does when none is chosen: the period of any calendar that holds the start date.
        DynamicObject periodDyc = StockCostGatherQueryHelper.getYearPeriodByDate(0L, this.rptParam.getStartDate());
        // Period as year * 100 + number, e.g. 2024 and 3 give 202403. With no period holding the
        // start date it is 1, which only balance periods below 1 pass.
        int yearPeriod = periodDyc == null ? 1 : periodDyc.getInt("periodyear") * 100 + periodDyc.getInt("periodnumber");
        // With no period holding the start date, the bills count from the start date on.
        Date minBeginDate = periodDyc == null ? this.rptParam.getStartDate() : periodDyc.getDate("begindate");
        for (SrcBlockConf blockConf : blockCollector) {
            // A block without a data filter starts from an always-true one, so that the period or
            // date conditions can be added to it.
            QFilter q = blockConf.getDataFs() == null ? QFilter.of("1 = 1") : blockConf.getDataFs();
            if ("cal_bal".equals(blockConf.getSrcEntity())) {
                // The balance rows open before the period and still valid in it: their closing is
                // the period's opening. Earlier and later balances count nowhere.
                q.and("period", "<", yearPeriod);
                // E.g. a start period of 202403 takes a balance of period 202401 with endperiod
                // 202412. A balance with endperiod 202402 drops out.
                q.and("endperiod", ">=", yearPeriod);
            } else {
                // Both bounds are inclusive. The bills before the start date become the opening in
                // the map functions, and the rest become the movements.
                q.and("bookdate", ">=", minBeginDate);
                q.and("bookdate", "<=", this.rptParam.getEndDate());
            }
            blockConf.setDataFs(q);
            blockConf.getDataTransform().add(new StockCostGatherDataXTransform(ctx, this.rptParam, blockConf.getSrcEntity()));
        }
    }

    /**
     * Every big-table column is fetched: the transforms read the bill type, business type and
     * booking date, and every measure of the opening, whatever is shown.
     */
    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        repoColFilter.addAll(ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> true));
    }

    /** One row per shown key, the measure columns summed. */
    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        // Only shown key columns group, so rows differing in hidden keys are summed together.
        ctx.setGroupPlans(new GroupPlan(ctx.getShowKeyCols(), ctx.getShowQtyCols()));
    }
}
