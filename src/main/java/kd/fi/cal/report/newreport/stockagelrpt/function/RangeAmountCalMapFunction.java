/*
 * Prices each row: actualamount becomes baseqty times actualprice, with a missing price counted as
 * zero, and standardamount is reset to zero. The row meta is returned as the result meta, so both
 * columns must already exist.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 计算金额
 *
 */
public class RangeAmountCalMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public RangeAmountCalMapFunction(RowMeta rowMeta){
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX row) {
        int actualpriceIndex = rowMeta.getFieldIndex("actualprice");
        BigDecimal actualprice = row.getBigDecimal(actualpriceIndex);
        if (null == actualprice){
            actualprice = BigDecimal.ZERO;
        }
        int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
        BigDecimal baseqty = row.getBigDecimal(baseqtyIndex);
        int actualamountIndex = rowMeta.getFieldIndex("actualamount");
        // 计算实际成本：实际成本=实际成本单价×数量
        row.set(actualamountIndex,baseqty.multiply(actualprice));
        // 标准暂无法计算，赋初始值0
        int standardamountIndex = rowMeta.getFieldIndex("standardamount");
        // Any standardamount already on the row is overwritten with zero.
        row.set(standardamountIndex,BigDecimal.ZERO);
        return row;
    }
}
