package kd.fi.cal.report.newreport.stockdetaildailyrpt;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * Row and filter helpers of the daily stock detail report; they are those of the stock detail
 * report ({@link StockDetailUtils}).
 */
public class StockDetailDailyReportUtils {

    private StockDetailDailyReportUtils() {
    }

    /** The value of a field of the row, looked up by name. */
    public static Object getRowValue(RowX row, RowMeta rowMeta, String field) {
        // Every method hands on to StockDetailUtils, so the two reports read and write rows alike.
        // A change there changes both.
        return StockDetailUtils.getRowValue(row, rowMeta, field);
    }

    /** The decimal value of a field of the row; ZERO when it is null or zero. */
    public static BigDecimal getBigDecimalDefaultOrValue(RowX row, RowMeta rowMeta, String field) {
        return StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, field);
    }

    public static void setRowValue(RowX row, RowMeta rowMeta, String field, Object value) {
        StockDetailUtils.setRowValue(row, rowMeta, field, value);
    }

    /** The grid's head filters as filters on the report's columns; unknown properties are dropped. */
    public static List<QFilter> getBalanceHeadFilters(List<QFilter> headFilters) {
        return StockDetailUtils.getBalanceHeadFilters(headFilters);
    }
}
