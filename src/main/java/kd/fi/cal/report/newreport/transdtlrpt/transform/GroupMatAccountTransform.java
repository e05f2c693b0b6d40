package kd.fi.cal.report.newreport.transdtlrpt.transform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.transdtlrpt.TransDtlRptParam;
import kd.fi.cal.report.newreport.transdtlrpt.function.GroupMatAccountGroupFunction;

/**
 * When the param asks for account totals, adds one total row per account of a cost account after its
 * voucher rows ({@link GroupMatAccountGroupFunction}). Rows that joined no voucher line have no
 * account; they pass through unchanged and get no total.
 */
public class GroupMatAccountTransform implements IDataXTransform {

    /**
     * Each key set is one account within one cost account of one costing org, so an account used
     * by two cost accounts gets two totals.
     */
    private static final String[] GROUP_KEYS = {"calorg", "costaccount", "account"};

    private final TransDtlRptParam param;

    public GroupMatAccountTransform(TransDtlRptParam param) {
        this.param = param;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Without account totals the rows go through untouched, not even split by account.
        if (!param.isgroupaccount()) {
            return srcData;
        }
        // Only rows with an account can be grouped; the rest are added back below exactly as they
        // came.
        DataSetX withAccount = srcData.filter("account != null");
        DataSetX grouped = withAccount.groupBy(GROUP_KEYS)
            .reduceGroup(new GroupMatAccountGroupFunction(withAccount.getRowMeta()));
        return grouped.union(srcData.filter("account = null"));
    }
}
