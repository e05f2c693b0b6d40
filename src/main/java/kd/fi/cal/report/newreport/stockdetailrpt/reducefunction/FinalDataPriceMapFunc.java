/*
 * Finishes each stock-detail row in place. It fills the in, out and end unit-price columns from
 * the row's quantities and amounts, and strips the _copy marker from bizentityobject. For rows
 * whose cleaned type is in the color set or begins with period_all_detail_, it also turns the
 * billtypename label into a numeric linetype and blanks the label. The constructor's RowMeta is
 * used both to read and write fields and as the result meta, so each row leaves with its original
 * columns.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

public class FinalDataPriceMapFunc extends MapFunction {

    private RowMeta rowMeta;
    /**
     * Bizentityobject values, matched after _copy is removed, whose rows get their billtypename
     * label turned into a linetype code.
     */
    private Set<String> color;

    public FinalDataPriceMapFunc(RowMeta rowMeta, Set<String> color) {
        this.rowMeta = rowMeta;
        this.color = color;
    }

    @Override
    public RowX map(RowX rowX) {
        BigDecimal unitprice = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "unitprice");
        String bizEntityObject = StockDetailUtils.getStringDefaultOrValue(rowX, rowMeta, "bizentityobject");
        // 当期买入数量
        BigDecimal periodinqty = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodinqty");
        // 当期买入金额
        BigDecimal periodinamount = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodinamount");
        BigDecimal periodinprice;
        if (BigDecimal.ZERO.compareTo(periodinqty) == 0) { // 当期买入数量为0时当期单价为0
            periodinprice = BigDecimal.ZERO;
        } else {
            // Ten decimal places rounded half-up, so amount 100 over quantity 3 gives
            // 33.3333333333; the zero-quantity check above keeps divide from throwing
            // ArithmeticException.
            periodinprice = periodinamount.divide(periodinqty, 10, RoundingMode.HALF_UP);
        }
        // A nonzero unitprice wins over the computed price whenever the in quantity is nonzero;
        // otherwise a nonzero computed price is written, and when both are zero the row's existing
        // periodinprice is left untouched.
        if (BigDecimal.ZERO.compareTo(periodinqty) != 0
            && BigDecimal.ZERO.compareTo(unitprice) != 0) {
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodinprice", unitprice);
        } else {
            if (BigDecimal.ZERO.compareTo(periodinprice) != 0) {
                // 当期买入金额/买入数量
                StockDetailUtils.setRowValue(rowX, rowMeta, "periodinprice",periodinprice);
            }
        }
        // 当期卖出数量
        BigDecimal periodoutqty = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodoutqty");
        // 当期卖出金额
        BigDecimal periodoutamount = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodoutamount");
        BigDecimal periodoutprice;
        if (BigDecimal.ZERO.compareTo(periodoutqty) == 0) {
            periodoutprice = BigDecimal.ZERO;
        } else {
            periodoutprice = periodoutamount.divide(periodoutqty, 10, RoundingMode.HALF_UP);
        }
        // Same rule as for the in price: unitprice when both it and the out quantity are nonzero,
        // else the computed price, but only if that is nonzero.
        if (BigDecimal.ZERO.compareTo(periodoutqty) != 0 && BigDecimal.ZERO.compareTo(unitprice) != 0) {
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodoutprice", unitprice);
        } else {
            if (BigDecimal.ZERO.compareTo(periodoutprice) != 0) {
                StockDetailUtils.setRowValue(rowX, rowMeta, "periodoutprice", periodoutprice);
            }
        }

        // 当期期末数量
        BigDecimal periodendqty = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodendqty");
        // 期末金额
        BigDecimal periodendamount =
            StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodendamount");

        // 期末单价
        BigDecimal periodendprice;
        // 当期期末数量为0时当期单价为0
        if (BigDecimal.ZERO.compareTo(periodendqty) == 0) {
            periodendprice = BigDecimal.ZERO;
        } else {
            periodendprice = periodendamount.divide(periodendqty, 10, RoundingMode.HALF_UP);
        }
        // Unlike the in and out prices, the end price is always written, so a zero end quantity
        // overwrites any earlier value with zero.
        if (BigDecimal.ZERO.compareTo(periodendqty) == 0) {
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodendprice", BigDecimal.ZERO);
        }else {
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodendprice", periodendprice);
        }

        // 去除单据类型中copy标记
        bizEntityObject = bizEntityObject.replaceAll("_copy","");
        // The value written back has every _copy removed (period_all_copy becomes period_all), and
        // this cleaned value is what the color test below matches.
        StockDetailUtils.setRowValue(rowX, rowMeta, "bizentityobject", bizEntityObject);

        // 增加合计行和期初&期末的置灰
        if (color.contains(bizEntityObject) || bizEntityObject.startsWith("period_all_detail_")){
            // Each of the five known labels sets linetype 1 to 5 and empties billtypename; an
            // empty or unrecognised label leaves both fields unchanged.
            String billtypename = StockDetailUtils.getStringDefaultOrValue(rowX, rowMeta,"billtypename");
            // linetype 1期初 2期末 3期间合计 4合计 5 年合计
            if (!StringUtils.isEmpty(billtypename)){
                switch (billtypename){
                    case "startPeriodName":
                        StockDetailUtils.setRowValue(rowX, rowMeta, "linetype","1");
                        StockDetailUtils.setRowValue(rowX, rowMeta, "billtypename", "");
                        break;
                    case "periodEndName":
                        StockDetailUtils.setRowValue(rowX, rowMeta, "linetype","2");
                        StockDetailUtils.setRowValue(rowX, rowMeta, "billtypename", "");
                        break;
                    case "periodTotalName":
                        StockDetailUtils.setRowValue(rowX, rowMeta, "linetype","3");
                        StockDetailUtils.setRowValue(rowX, rowMeta, "billtypename", "");
                        break;
                    case "totalName":
                        StockDetailUtils.setRowValue(rowX, rowMeta, "linetype","4");
                        StockDetailUtils.setRowValue(rowX, rowMeta, "billtypename", "");
                        break;
                    case "yearTotalName":
                        StockDetailUtils.setRowValue(rowX, rowMeta, "linetype","5");
                        StockDetailUtils.setRowValue(rowX, rowMeta, "billtypename", "");
                        break;
                    default:
                        break;
                }
            }
        }

        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Map writes only into existing columns, so the input meta also describes the output rows.
        return rowMeta;
    }
}
