package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ChangeCostelementGroupReduceFunction;

/**
 * Takes the receipts of the no-join range (cost records of the chosen transfer types or bill
 * forms, booked in the queried periods) out of the report: each record becomes a row of its period
 * whose receipt and closing are the record's quantity and amount negated. Summed with the balance
 * rows, the period's receipts lose the record and its closing follows, so closing = opening +
 * receipts - issues still holds.
 */
public class InConNoinDataxTransform implements IDataXTransform {

    private ReportDataCtx ctx;
    private boolean showdetail;
    private boolean costsubelementHasTotal;

    public InConNoinDataxTransform(ReportDataCtx ctx, boolean showdetail, boolean costsubelementHasTotal) {
        this.ctx = ctx;
        this.showdetail = showdetail;
        this.costsubelementHasTotal = costsubelementHasTotal;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The merge runs first, so the select below is built from the row meta of the merged rows.
        srcData = mergeCostElements(ctx, srcData, showdetail, costsubelementHasTotal);
        return srcData.select(netOutSelects(srcData, true));
    }

    /**
     * In detail mode with total rows, keeps the quantity of a record entry on one of its
     * sub-element rows, as BeginInConNoinDataxTransform does.
     */
    static DataSetX mergeCostElements(ReportDataCtx ctx, DataSetX srcData, boolean showdetail,
            boolean costsubelementHasTotal) {
        // Only detail mode with total rows merges; in every other case the rows pass through
        // unchanged.
        if (!showdetail || !costsubelementHasTotal) {
            return srcData;
        }
        // Group keys are the big-table columns of calc type "A" plus the shown key columns.
        Set<String> keys = ReportUtil.filterBigtableCols(ctx.getReportConf(),
                colConf -> "A".equals(((BigTableColConf) colConf).getCalType()));
        keys.addAll(ctx.getShowKeyCols());
        // entryid keeps the entries of one record apart.
        keys.add("entryid");
        return srcData.groupBy(keys.toArray(new String[0])).reduceGroup(
                new ChangeCostelementGroupReduceFunction(srcData.getRowMeta()));
    }

    /**
     * The select that nets a record out: the receipt (or issue) columns take the record's figures
     * negated, the closing takes them negated for a receipt and as they are for an issue, the other
     * movement and the opening are zero, and the period number becomes year * 100 + month, the
     * period number of the balance rows.
     */
    static String[] netOutSelects(DataSetX srcData, boolean receipt) {
        String qtyField = receipt ? "periodinqty" : "periodoutqty";
        String amountField = receipt ? "periodinamount" : "periodoutamount";
        // A receipt of 5 gives periodinqty -5 and periodendqty -5, and 0 + (-5) - 0 = -5. An issue
        // of 5 gives periodoutqty -5 and periodendqty 5, and 0 + 0 - (-5) = 5.
        String endSign = receipt ? "0 - " : "";
        List<String> selects = new ArrayList<>();
        // The selects follow the source field order, so the output keeps the source column order.
        for (String field : srcData.getRowMeta().getFieldNames()) {
            switch (field) {
                case "periodbeginqty":
                case "periodbeginamount":
                case "periodinqty":
                case "periodinamount":
                case "periodoutqty":
                case "periodoutamount":
                    if (field.equals(qtyField) || field.equals(amountField)) {
                        // The expression reads the source column, so the closing expressions below
                        // still see the record's own sign.
                        selects.add("0 - " + field + " as " + field);
                    } else {
                        // Only the one movement and the closing change; added to the balance rows,
                        // the opening is left as it is.
                        selects.add("0.0 as " + field);
                    }
                    break;
                case "periodendqty":
                    selects.add(endSign + qtyField + " as " + field);
                    break;
                case "periodendamount":
                    selects.add(endSign + amountField + " as " + field);
                    break;
                case "periodnumber":
                    // A month is below 100, so these numbers sort by year, then month. For
                    // example, month 11 of year Y gives Y * 100 + 11.
                    selects.add("year * 100 + month as periodnumber");
                    break;
                default:
                    // Key and descriptive columns pass through unchanged.
                    selects.add(field);
            }
        }
        return selects.toArray(new String[0]);
    }
}
