package kd.fi.cal.report.newreport.stockdetailrpt.mapfunction;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;

/**
 * Drops the cost records of the special business range that takes no part in the statistics
 * ("mulnojoinsumrange"): transfer bills of the chosen transfer types (codes A and B of the range)
 * and the records of the other bill forms named in the range, limited to the chosen business types
 * when any are chosen. The record's own object, transfer type and business type are read from
 * tarbizentityobject, tartranstype and tarbiztype, since the record reduce overwrites
 * bizentityobject.
 */
public class NoInOutCostRecordFilterFunction extends FilterFunction {

    private static final long serialVersionUID = 1L;

    private static final List<String> TRANS_BILLS = Arrays.asList("im_transdirbill", "im_transoutbill", "im_transinbill");

    private final int bizEntityObjectIndex;
    private final int transTypeIndex;
    private final int bizTypeIndex;
    private final Set<String> transTypes = new HashSet<>(2);
    private final Set<String> bills;
    private final Set<Long> bizTypeIds;

    public NoInOutCostRecordFilterFunction(RowMeta rowMeta, StockDetailRptParam param) {
        this.bizEntityObjectIndex = rowMeta.getFieldIndex("tarbizentityobject");
        this.transTypeIndex = rowMeta.getFieldIndex("tartranstype");
        this.bizTypeIndex = rowMeta.getFieldIndex("tarbiztype");
        // The range is a comma-separated list of codes. For "A,C", the transfer types are {A}.
        List<String> codes = Arrays.asList(param.getMulnojoinsumrange().split(","));
        for (String type : new String[]{"A", "B"}) {
            if (codes.contains(type)) {
                transTypes.add(type);
            }
        }
        // The range's bill forms, with A and B already expanded to the three transfer bills.
        this.bills = param.getMulbizbillstrSet() == null ? new HashSet<>() : param.getMulbizbillstrSet();
        this.bizTypeIds = param.getMulnosumbiztypeIdSet();
    }

    @Override
    public boolean test(RowX row) {
        String bill = row.getString(bizEntityObjectIndex);
        // A transfer bill is in range only when its transfer type is one of the chosen codes. Any
        // other form is in range by its form alone.
        boolean inRange = bills.contains(bill)
                && (!TRANS_BILLS.contains(bill) || transTypes.contains(row.getString(transTypeIndex)));
        // Returning true keeps the row, so records outside the range always pass.
        if (!inRange) {
            return true;
        }
        // An in-range record is dropped when no business type is chosen. When some are chosen,
        // only the records of those types are dropped.
        return bizTypeIds != null && !bizTypeIds.isEmpty() && !bizTypeIds.contains(row.getLong(bizTypeIndex));
    }
}
