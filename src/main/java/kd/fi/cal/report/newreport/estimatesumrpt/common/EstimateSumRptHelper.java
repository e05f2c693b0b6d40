package kd.fi.cal.report.newreport.estimatesumrpt.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptHelper;

/**
 * Builds the query param of the estimate summary reports from their filter panel: the fields
 * {@link EstimateDtlRptHelper} reads, then showkeycols and sumkeycols (comma-wrapped column lists
 * such as ",material,calorg,"), onlyshowsumrow and level.
 */
public final class EstimateSumRptHelper {

    private EstimateSumRptHelper() {
    }

    public static EstimateSumRptParam buildRptParam(IDataModel model) {
        EstimateSumRptParam param = new EstimateSumRptParam();
        // The shared filter comes first, so the summary and the detail it drills into read the
        // same values.
        EstimateDtlRptHelper.readFilter(model, param);
        param.showKeyCols = columns(model.getValue("showkeycols"));
        param.sumKeyCols = columns(model.getValue("sumkeycols"));
        // On only for Boolean.TRUE; null or any other value leaves it off.
        param.onlyShowSumRow = Boolean.TRUE.equals(model.getValue("onlyshowsumrow"));
        // An integer field or a combo of level numbers.
        String level = model.getValue("level") == null ? "" : model.getValue("level").toString().trim();
        // A blank level gives 0; e.g. " 3 " gives 3. Text that is not an integer makes parseInt
        // throw.
        param.level = level.isEmpty() ? 0 : Integer.parseInt(level);
        return param;
    }

    /** The columns of a comma-wrapped list, without empty and repeated names. */
    private static List<String> columns(Object list) {
        List<String> cols = new ArrayList<>();
        if (list != null) {
            for (String col : list.toString().split(",")) {
                // ",material,calorg," splits into "", "material" and "calorg"; the empty piece is
                // dropped. Trimming before the repeat check makes " calorg" and "calorg" one
                // column.
                if (!col.trim().isEmpty() && !cols.contains(col.trim())) {
                    cols.add(col.trim());
                }
            }
        }
        return cols;
    }
}
