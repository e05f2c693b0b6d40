/*
 * Reorders each input row into the field order of a given RowMeta, then blanks or rewrites display
 * fields on summary rows depending on the value of bizentityobject. The same RowMeta both drives
 * the copy and is returned as the result schema, so every field name it lists must be readable
 * from the input row by name.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.mapfunction;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.util.StringUtils;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * @desc: 按rowMeta字段顺序整理行数据，并处理合计行的显示字段。
 */
public class FinalDataOrderMapFunc extends MapFunction {

    RowMeta rowMeta;

    public FinalDataOrderMapFunc(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public Object[] map(Row row) {
        // The array is sized by the target meta, so input fields that the meta does not list are
        // dropped.
        Object [] newRow = new Object[rowMeta.getFieldCount()];
        //将行数据根据新的rowMeta字段顺序进行整理
        for (String fieldName : rowMeta.getFieldNames()) {
            int fieldIndex = rowMeta.getFieldIndex(fieldName);
            newRow[fieldIndex] = row.get(fieldName);
        }

        //控制合计行显示（按期间汇总）
        String bizentityobject = StockDetailUtils.getStringDefaultOrValue(row, rowMeta, "bizentityobject");
        if("total".equals(bizentityobject)){
            int materialIndex = rowMeta.getFieldIndex("material");
            newRow[materialIndex]=null;
        }

        //控制合计行显示 （按期间汇总明细）
        if(bizentityobject.startsWith("period_all_detail")){
            // Period-summary-detail rows clear both cost element columns and set billid to 0L
            // rather than null.
            int costelementIndex = rowMeta.getFieldIndex("costelement");
            newRow[costelementIndex]=null;

            int costsubelementIndex = rowMeta.getFieldIndex("costsubelement");
            newRow[costsubelementIndex]=null;

            int billIdIndex = rowMeta.getFieldIndex("billid");
            newRow[billIdIndex]=0L;
        }

        //去掉按期间汇总明细的业务对象前缀
        if(StringUtils.isEmpty(bizentityobject) == false && bizentityobject.startsWith("period_all_detail_")){
            // replace removes every occurrence of the text, not only the leading one; for example
            // "period_all_detail_X" becomes "X", which then overwrites the value copied into the
            // bizentityobject column.
            bizentityobject =  bizentityobject.replace("period_all_detail_", "");
            int bizentryentityIndex = rowMeta.getFieldIndex("bizentityobject");
            newRow[bizentryentityIndex] =bizentityobject;
        }


        return newRow;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
