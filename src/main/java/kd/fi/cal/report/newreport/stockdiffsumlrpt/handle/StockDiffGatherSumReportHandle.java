package kd.fi.cal.report.newreport.stockdiffsumlrpt.handle;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffGatherSumReportParam;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform.DiffUnionGroupRowDataxTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform.NoShowZeroInOutDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.ChangeFiledPriceDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.GroupByPeriodDataxTransform;

/**
 * The stock difference summary's data handle. The balance block keeps the balances of the param's
 * cost accounts, orgs and periods, restricted as the stock summary restricts its own; the rows then
 * get their prices, are made one row per period range when grouping by period, lose their zero
 * rows and get their subtotal and total rows.
 */
public class StockDiffGatherSumReportHandle implements IReportDataHandle {

    private StockDiffGatherSumReportParam reportParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        this.reportParam = ctx.getParam(StockDiffGatherSumReportParam.class.getName());
        // The cost accounts, orgs, materials and column head filters, as in the stock summary.
        if (ctx.getFixedFs() == null) {
            ctx.setFixedFs(new ArrayList<>());
        }
        ctx.getFixedFs().add(BplatReportUtil.getFilter(this.reportParam, true, false));
    }

    /**
     * Keeps the balance rows of the queried periods. The stock summary also takes the earlier
     * balances still open in them and carries each into the periods, but that carries only the
     * quantity and the actual amount, not the standard and difference amounts of this report.
     */
    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        for (SrcBlockConf blockConf : blockCollector) {
            QFilter q = new QFilter("period", ">=", this.reportParam.getStartPeriodNumber());
            q.and(new QFilter("period", "<=", this.reportParam.getEndPeriodNumber()));
            BplatReportUtil.getCommonQFilter(this.reportParam, q, blockConf.getSrcEntity());
            blockConf.setDataFs(q);
        }
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new ChangeFiledPriceDataxTransform());
    }

    /**
     * The order matters: the rows are made one per period range before the zero rows go, and the
     * subtotal rows are built last.
     */
    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        if (this.reportParam.isGroupByPeriod()) {
            transCollector.add(new GroupByPeriodDataxTransform(this.reportParam, ctx));
        }
        transCollector.add(new NoShowZeroInOutDataxTransform(this.reportParam));
        transCollector.add(new DiffUnionGroupRowDataxTransform(this.reportParam, ctx));
    }
}
