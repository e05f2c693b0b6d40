package kd.fi.cal.report.newreport.transdtlrpt.transform;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.transdtlrpt.TransDtlRptParam;

/**
 * The final order of the report: by calc org and cost account, then (with account totals) by account
 * with each account's total row after its rows, then by book date, bill, entry and voucher line.
 */
public class DoOrderTransfrom implements IDataTransform {

    /**
     * entryseq and newvoucherindex order the rows of one bill by entry, then voucher line.
     */
    private static final String[] ORDER = {"calorg", "costaccount", "bookdate", "billno", "entryseq",
        "newvoucherindex"};

    /**
     * accountsumidx follows account, so each account's total row falls after that account's rows,
     * ahead of date order.
     */
    private static final String[] ACCOUNT_ORDER = {"calorg", "costaccount", "account", "accountsumidx", "bookdate",
        "billno", "entryseq", "newvoucherindex"};

    private final TransDtlRptParam param;

    public DoOrderTransfrom(TransDtlRptParam param) {
        this.param = param;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        // Without account grouping, neither the account nor the total index plays any part in the
        // order.
        return srcData.orderBy(param.isgroupaccount() ? ACCOUNT_ORDER : ORDER);
    }
}
