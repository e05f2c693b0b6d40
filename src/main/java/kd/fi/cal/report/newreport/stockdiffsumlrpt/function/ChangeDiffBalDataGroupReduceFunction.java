package kd.fi.cal.report.newreport.stockdiffsumlrpt.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ChangeBalDataDataGroupReduceFunction;

/**
 * Spreads a balance row across the listed periods it stays open for, as the stock summary's
 * {@link ChangeBalDataDataGroupReduceFunction} does, for every measure of the difference summary:
 * a carried row also opens with the closing standard and difference amounts, and its standard and
 * difference receipts and issues are 0.
 */
public class ChangeDiffBalDataGroupReduceFunction extends ChangeBalDataDataGroupReduceFunction {

    private static final long serialVersionUID = 1L;

    public ChangeDiffBalDataGroupReduceFunction(RowMeta rowMeta, List<Integer> periodNumberList) {
        super(rowMeta, periodNumberList);
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        RowMeta rowMeta = getResultRowMeta();
        List<RowX> rows = new ArrayList<>();
        // The group is read once into a list, so the same rows can be handed to the super reduce
        // and remembered here.
        iterable.forEach(rows::add);
        // Rows are compared by reference, so a carried copy that equals a balance by value is
        // still treated as new.
        Set<RowX> balances = Collections.newSetFromMap(new IdentityHashMap<>());
        balances.addAll(rows);
        super.reduce(rows, row -> {
            // A balance in its own period passes as it is; a row carried into a later period is new.
            if (!balances.contains(row)) {
                for (String measure : new String[] {"standardamount", "differamount"}) {
                    // A carried row with a closing standard amount of 500 opens with 500, and its
                    // standard receipts and issues are 0.
                    row.set(rowMeta.getFieldIndex("periodbegin" + measure), row.get(rowMeta.getFieldIndex("periodend" + measure)));
                    row.set(rowMeta.getFieldIndex("periodin" + measure), BigDecimal.ZERO);
                    row.set(rowMeta.getFieldIndex("periodout" + measure), BigDecimal.ZERO);
                }
            }
            collector.collect(row);
        });
    }
}
