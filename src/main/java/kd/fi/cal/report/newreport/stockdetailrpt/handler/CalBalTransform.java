/*
 * Condenses balance rows in two passes: first into one row per balance-model dimension set plus
 * fixed report columns, then with a CalBalReduceFunc reduction per caller-given grouping using the
 * stored period. A database parameter decides whether opening quantity is maximized or summed in
 * the first pass, while opening actual cost is summed either way.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.CalBalReduceFunc;

/**
 * 对cal_balance_periodic 进行汇总，得到部分列的合计值
 * 
 */
public class CalBalTransform implements IDataXTransform {
    private Integer period;
    private String[] cal;

    public CalBalTransform(Integer period, String[] cal) {
        this.period = period;
        this.cal = cal;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        String dimFields = CalBalanceModelHelper.getDimFields(false);
        // The first grouping key is the model dimensions followed by these fixed columns, so rows
        // that differ in any of them stay separate.
        dimFields = dimFields.concat(",").concat("year").concat(",").concat("calorg").concat(",").concat("baseunit").concat(",").concat("currency")
                .concat(",").concat("materialmodelnum").concat(",").concat("materialgroup").concat(",").concat("yearshow").concat(",").concat("month")
                .concat(",").concat("period").concat(",").concat("bizentityobject");

        String[] groupSelectField = dimFields.split(",");
        List<String> fixGroup = new ArrayList<>(Arrays.asList(groupSelectField));

        // 是否开启期初结存余额压缩：未开启时期初数量取最大值，开启时取累加值
        boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        // Example: two rows with the same key and opening quantities 5 and 5 give 5 without
        // compression and 10 with it, and their actual costs always add up.
        if (!balCompress) {
            srcData = srcData.groupBy(fixGroup.toArray(new String[fixGroup.size()])).max("periodbeginqty").sum("periodbeginactualcost");
        } else {
            srcData = srcData.groupBy(fixGroup.toArray(new String[fixGroup.size()])).sum("periodbeginqty").sum("periodbeginactualcost");
        }
        // The second pass is built from the metadata of the already aggregated rows, not the
        // original input.
        srcData = srcData.groupBy(cal).reduceGroup(new CalBalReduceFunc(srcData.getRowMeta(), period));
        return srcData;
    }

}
