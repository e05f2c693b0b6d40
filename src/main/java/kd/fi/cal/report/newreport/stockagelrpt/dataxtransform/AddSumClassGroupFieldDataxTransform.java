package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.function.AddSumUnClassGroupFieldReduceGroupFunc;

/**
 * The last step of the stock age report: adds the String columns {@code orderinex} and
 * {@code linetype} ("0" on detail rows, "1" on sum rows) and the sum rows.
 * <ul>
 * <li>Only sum rows: the rows are already the material group sums, so each is marked a sum row.</li>
 * <li>Sum by material class: after each material group's rows comes its sum row, which keeps the
 * group; the groups stay in descending order.</li>
 * <li>Otherwise: after the rows of each cost account, accounting org and currency comes their sum
 * row.</li>
 * </ul>
 * A sum row has material 0 and the caption "合计" in the material number, and the quantity, the
 * amount and every age group's quantity and amount of its rows.
 */
public class AddSumClassGroupFieldDataxTransform implements IDataXTransform {

    private static final String ORDER_FIELD = "orderinex";
    private static final String LINE_TYPE_FIELD = "linetype";
    private static final String DETAIL_ROW = "0";
    private static final String SUM_ROW = "1";

    private final StockAgeReportBplatParam reportParam;

    public AddSumClassGroupFieldDataxTransform(StockAgeReportBplatParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Both columns are strings, so the constants "0" and "1" fit them and sort as text.
        Field[] lineFields = {new Field(ORDER_FIELD, DataType.StringType), new Field(LINE_TYPE_FIELD, DataType.StringType)};
        if (reportParam.isOnlyShowSumRow()) {
            // Both columns get "1" here; the rows pass through unchanged otherwise.
            return srcData.addFields(lineFields, new Object[] {SUM_ROW, SUM_ROW});
        }
        // Detail rows get "0" in both columns, so the later sort on orderinex puts them before
        // their sum row, which carries "1".
        DataSetX lines = srcData.addFields(lineFields, new Object[] {DETAIL_ROW, DETAIL_ROW});
        String sumString = ResManager.loadKDString("合计", "AddSumClassGroupFieldDataxTransform_0", "fi-cal-report",
            new Object[0]);
        // Built on the row meta with the two new columns, so the sum rows carry linetype and
        // orderinex.
        AddSumUnClassGroupFieldReduceGroupFunc sumFunction = new AddSumUnClassGroupFieldReduceGroupFunc(
            lines.getRowMeta(), reportParam, sumString);
        if (reportParam.isMaterialClassSum()) {
            // Materialgroup is in the key, so each material group gets its own sum row. The sort
            // uses only materialgroup and orderinex. Rows of one material group under several cost
            // accounts, orgs or currencies therefore sort together: all their detail rows first,
            // then all their sum rows.
            return lines.groupBy(new String[] {"costaccount", "calorg", "currency", "materialgroup"})
                .reduceGroup(new ClassGroupSumFunction(sumFunction, lines.getRowMeta()))
                .orderBy(new String[] {"materialgroup desc", ORDER_FIELD});
        }
        // No sort follows, so the rows keep the order the reduce emits them in.
        return lines.groupBy(new String[] {"costaccount", "calorg", "currency"}).reduceGroup(sumFunction);
    }

    /** Adds the sum row of one material group and gives it the group's material group. */
    private static final class ClassGroupSumFunction extends GroupReduceFunction {

        private static final long serialVersionUID = 1L;
        private final AddSumUnClassGroupFieldReduceGroupFunc sumFunction;
        private final RowMeta rowMeta;

        ClassGroupSumFunction(AddSumUnClassGroupFieldReduceGroupFunc sumFunction, RowMeta rowMeta) {
            this.sumFunction = sumFunction;
            this.rowMeta = rowMeta;
        }

        @Override
        public RowMeta getResultRowMeta() {
            // The result meta is the sum function's own, so this wrapper adds no columns.
            return sumFunction.getResultRowMeta();
        }

        @Override
        public void reduce(Iterable<RowX> rows, Collector collector) {
            int groupIndex = rowMeta.getFieldIndex("materialgroup");
            int lineTypeIndex = rowMeta.getFieldIndex(LINE_TYPE_FIELD);
            // A one-element array, because the lambda can only capture effectively final locals.
            Object[] group = new Object[1];
            sumFunction.reduce(rows, row -> {
                // group[0] stays null until a detail row passes. The sum row therefore gets its
                // group only when the sum function emits detail rows before their sum row. All
                // rows of one reduce call share the materialgroup, so any detail row gives the
                // right value.
                if (SUM_ROW.equals(row.getString(lineTypeIndex))) {
                    row.set(groupIndex, group[0]);
                } else {
                    group[0] = row.get(groupIndex);
                }
                // Every row, detail or sum, is passed on.
                collector.collect(row);
            });
        }
    }
}
