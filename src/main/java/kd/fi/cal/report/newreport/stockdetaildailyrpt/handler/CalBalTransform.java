/*
 * Turns balance rows into opening-balance rows for the stock daily detail report. Rows are grouped
 * on the balance dimensions plus year, calorg, baseunit, currency, materialmodelnum and
 * materialgroup. Zeroed month, period and year-in cost and a blank year text are added along with
 * the tag "balance", and CalBalMapFunc, given the constructor period, then maps each row.
 * StartPeriodReduceGroupFunc later sums the rows that carry that tag.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction.CalBalMapFunc;

/**
 * @description 根据余额实体计算期初数据
 **/
public class CalBalTransform implements IDataXTransform {
    /**
     * Period handed to CalBalMapFunc for every row.
     */
    private Integer period;

    public CalBalTransform(Integer period){
        this.period=period;
    }
    /**
     * 计算reduce汇总前的数据
     * */
    @Override
    public DataSetX doTransform(DataSetX srcData) {
        String dimFields = CalBalanceModelHelper.getDimFields(false)
                .concat("," ).concat("year" )
                .concat("," ).concat("calorg")
                .concat("," ).concat("baseunit")
                .concat("," ).concat("currency")
                .concat("," ).concat("materialmodelnum")
                .concat("," ).concat("materialgroup");
        String[] groupSelectField=dimFields.split(",");
        List<String> fixGroup=new ArrayList<String>(Arrays.asList(groupSelectField));
        // With compression on, opening quantities within a key are summed; with it off, the
        // maximum is kept, so rows of 3 and 3 give 3 instead of 6. Opening cost is summed in both
        // cases.
        boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        if (balCompress){
            srcData=srcData.groupBy(fixGroup.toArray(new String[fixGroup.size()])).sum("periodbeginqty").sum("periodbeginactualcost");
        }else{
            srcData=srcData.groupBy(fixGroup.toArray(new String[fixGroup.size()])).max("periodbeginqty").sum("periodbeginactualcost");
        }
        List<Field> fields=new ArrayList<>();
        List<Object> values=new ArrayList<>();
        fields.add(new Field("month",DataType.IntegerType));
        fields.add(new Field("period",DataType.IntegerType));
        fields.add(new Field("bizentityobject",DataType.StringType));
        fields.add(new Field("yearincost",DataType.BigDecimalType));
        fields.add(new Field("yearshow",DataType.StringType));
        values.add(0);
        values.add(0);
        values.add("balance");
        values.add(BigDecimal.ZERO);
        values.add("");
        // The field and value lists are parallel; each value is the constant for the field at the
        // same index.
        srcData=srcData.addFields(fields.toArray(new Field[]{}),values.toArray());
        srcData = srcData.map(new CalBalMapFunc(srcData.getRowMeta(),period));
        return srcData;
    }
}
