package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * 业务对象不在忽略集合中的行，将数量、单价和期末金额置0
 */
public class FinalDataDetailQtyMapFunc extends MapFunction {


    private RowMeta rowMeta;

    private Set<String> ignore;

    public FinalDataDetailQtyMapFunc(RowMeta rowMeta, Set<String> ignore) {
        this.rowMeta = rowMeta;
        this.ignore = ignore;
    }


    @Override
    public RowX map(RowX rowX) {

        String bizEntityObject = StockDetailUtils.getStringDefaultOrValue(rowX, rowMeta, "bizentityobject");


        // Rows whose business object is not listed in ignore keep their amounts but lose
        // quantities, prices and ending amount; listed objects, and the per-bill period-end rows
        // ("period_all_detail_" + the bill's object), pass through unchanged.
        if (!ignore.contains(bizEntityObject) && !bizEntityObject.startsWith("period_all_detail_")) {
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodinqty", BigDecimal.ZERO);
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodinprice", BigDecimal.ZERO);
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodoutqty", BigDecimal.ZERO);
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodoutprice", BigDecimal.ZERO);
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodendqty", BigDecimal.ZERO);
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodendprice", BigDecimal.ZERO);
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodendamount", BigDecimal.ZERO);
        }

        // The same row instance is modified in place and returned.
        return rowX;
    }


    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
