package kd.fi.cal.report.newreport.stockdiffsumlrpt;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;

/**
 * The column lists of the stock difference summary's summary rows. They are the stock summary's
 * ({@link BplatReportUtil}), each followed by the standard amount and the difference amount of the
 * opening, receipts, issues and closing, so the detail, subtotal and total rows line up by column.
 */
public class StockDiffBplatReportUtil {

    /** The standard and difference amounts, in the order every select list of the report ends with. */
    private static final String DIFF_AMOUNT_COLS = ",periodbeginstandardamount,periodbegindifferamount"
        + ",periodinstandardamount,periodindifferamount,periodoutstandardamount,periodoutdifferamount"
        + ",periodendstandardamount,periodenddifferamount";

    private StockDiffBplatReportUtil() {
    }

    /** The group-by columns of a summary level ("0" to "3"), as the stock summary groups them. */
    public static String getGroupCols(String sumType, StockDiffGatherSumReportParam reportParam, ReportDataCtx ctx) {
        // The grouping does not change with the difference amounts, so the stock summary's group
        // columns are used as they are.
        return BplatReportUtil.getGroupCols(sumType, withColumnProperties(reportParam, ctx), ctx);
    }

    /** The select list of a summary level with the standard and difference amounts. */
    public static String getFinalSelectFields(String sumType, StockDiffGatherSumReportParam reportParam, ReportDataCtx ctx) {
        // The appended list starts with a comma, so it relies on the base list being non-empty and
        // having no trailing comma.
        return BplatReportUtil.getFinalSelectFields(sumType, withColumnProperties(reportParam, ctx), ctx) + DIFF_AMOUNT_COLS;
    }

    /** The detail select list with quantities and prices 0, keeping every amount. */
    public static String getFinalSelectFieldsWithNoQty(StockDiffGatherSumReportParam reportParam, ReportDataCtx ctx) {
        return BplatReportUtil.getFinalSelectFieldsWithNoQty(withColumnProperties(reportParam, ctx), ctx) + DIFF_AMOUNT_COLS;
    }

    /** The select list of the grand total row with the standard and difference amounts. */
    public static String getAllTotalSelectFields(StockDiffGatherSumReportParam reportParam, ReportDataCtx ctx) {
        return BplatReportUtil.getAllTotalSelectFields(withColumnProperties(reportParam, ctx), ctx) + DIFF_AMOUNT_COLS;
    }

    /** The order of the detail and summary rows, as in the stock summary. */
    public static String getOrders(StockDiffGatherSumReportParam reportParam, ReportDataCtx ctx) {
        // The order needs no difference columns, because the rows sort as in the stock summary.
        return BplatReportUtil.getOrders(withColumnProperties(reportParam, ctx), ctx);
    }

    /** The filter on the initialization bill that gives the year's receipts and issues. */
    public static QFilter getInitBillFilter(StockDiffGatherSumReportParam reportParam, boolean newBalanceFlag) {
        // The difference param is a stock summary param, so the stock summary's filter takes it
        // directly.
        return BplatReportUtil.getInitBillFilter(reportParam, newBalanceFlag);
    }

    /**
     * The summary's column lists tell base data columns from text ones by the report entity's
     * property of each display column. A panel fills these in; a param handed in without them gets
     * the properties of the display columns from the report's entity here, once.
     */
    private static StockDiffGatherSumReportParam withColumnProperties(StockDiffGatherSumReportParam reportParam, ReportDataCtx ctx) {
        // Only a null map triggers the lookup. A map already set, even an empty one, is kept. The
        // param is changed in place and returned, so later calls reuse the map.
        if (reportParam.getDataEntityPropertyMap() == null) {
            // The properties come from the entity configured for this report, keyed by each shown
            // column.
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(ctx.getReportConf().getRepoEntity());
            Map<String, IDataEntityProperty> properties = new HashMap<>(16);
            for (String col : ctx.getShowKeyCols()) {
                properties.put(col, entityType.findProperty(col));
            }
            reportParam.setDataEntityPropertyMap(properties);
        }
        return reportParam;
    }
}
