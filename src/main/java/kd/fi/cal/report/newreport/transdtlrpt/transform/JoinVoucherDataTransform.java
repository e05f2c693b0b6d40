package kd.fi.cal.report.newreport.transdtlrpt.transform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.transdtlrpt.TransDtlRptParam;

/**
 * Joins each bill row with the voucher lines made from it.
 * <p>
 * Reads {@code gl_voucher}: {@code billno} (the voucher number), {@code billstatus}, {@code ispost}
 * (boolean), {@code sourcebilltype} (the source entity, as the rows' {@code bizobject}),
 * {@code sourcebill} (the source bill's id); its lines {@code entries}: {@code seq}, {@code account},
 * {@code debitlocal}, {@code creditlocal}, {@code srcentryid} (the source entry's id).
 * <p>
 * Only the voucher lines the param selects take part: the voucher statuses, the posting states
 * ("1"/"true" posted, "0"/"false" not) and the accounts, each when given. The join is a left join: a
 * row with several lines appears once per line, a row with none stays with an empty voucher part.
 * Adds glvoucher, account, debitlocal, creditlocal, newvoucherindex (the line's seq, 0 without one)
 * and hasvoucherbizidx (1 with a line, else 0).
 */
public class JoinVoucherDataTransform implements IDataXTransform {

    private static final String VOUCHER = "gl_voucher";

    private static final String SELECT = "billno as glvoucher, sourcebilltype as vbizobject, sourcebill as vfid, "
        + "entries.srcentryid as ventryid, entries.seq as newvoucherindex, entries.account as account, "
        + "entries.debitlocal as debitlocal, entries.creditlocal as creditlocal";

    private static final String[] VOUCHER_COLS = {"glvoucher", "account", "debitlocal", "creditlocal",
        "newvoucherindex"};

    private static final String HAS_VOUCHER = "hasvoucherbizidx";

    private final TransDtlRptParam param;

    private final ReportDataCtx ctx;

    public JoinVoucherDataTransform(TransDtlRptParam param, ReportDataCtx ctx) {
        this.param = param;
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The voucher filters are built from the current param on each call; with no choice given,
        // no filter is added and every voucher line takes part.
        DataSetX vouchers = ctx.getCurrentJob().fromInput(new OrmInput(getClass().getName(), VOUCHER, SELECT,
            voucherFilters().toArray(new QFilter[0])));
        List<String> voucherCols = Arrays.asList(VOUCHER_COLS);
        List<String> left = new ArrayList<>();
        // Any voucher column or hasvoucherbizidx the rows already carry is dropped here, so the
        // join's own columns take their place instead of appearing twice.
        for (String name : srcData.getRowMeta().getFieldNames()) {
            if (!voucherCols.contains(name) && !HAS_VOUCHER.equals(name)) {
                left.add(name);
            }
        }
        // All three keys must match: source entity, bill id and entry id. A row with no matching
        // line keeps null voucher columns.
        DataSetX joined = srcData.leftJoin(vouchers).on("bizobject", "vbizobject").on("fid", "vfid")
            .on("entryid", "ventryid").select(left.toArray(new String[0]), VOUCHER_COLS);
        // Back to the rows' own column order, the voucher part after it.
        List<String> select = new ArrayList<>(left);
        for (String col : VOUCHER_COLS) {
            // A row without a voucher line gets 0 for the index instead of null.
            select.add("newvoucherindex".equals(col)
                ? "case when newvoucherindex = null then 0 else newvoucherindex end as newvoucherindex" : col);
        }
        // This tests the line's account, not the join itself, so a matched line whose account is
        // null also gives 0.
        select.add("case when account != null then 1 else 0 end as " + HAS_VOUCHER);
        return joined.select(select.toArray(new String[0]));
    }

    private List<QFilter> voucherFilters() {
        List<QFilter> filters = new ArrayList<>();
        String[] status = param.getVoucherStatus();
        // A missing or empty selection adds no filter, so every status passes.
        if (status != null && status.length > 0) {
            filters.add(new QFilter("billstatus", QCP.in, status));
        }
        String[] post = param.getIsPost();
        if (post != null && post.length > 0) {
            // Only "1" and "true" (any case) give true; every other value counts as not posted.
            // The set drops repeats, so it holds at most two values.
            Set<Boolean> posted = new HashSet<>(4);
            for (String p : post) {
                posted.add("1".equals(p) || "true".equalsIgnoreCase(p));
            }
            filters.add(new QFilter("ispost", QCP.in, posted));
        }
        Set<Long> accounts = param.getAccountIdSet();
        if (accounts != null && !accounts.isEmpty()) {
            filters.add(new QFilter("entries.account", QCP.in, accounts));
        }
        return filters;
    }
}
