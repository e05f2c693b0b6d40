/*
 * Checks the transaction detail report three ways. A whole job is run from
 * example/transdtlrpt.json and its printed output is searched for text. Queries go through a
 * report host that is given a TransDtlRptParam as custom parameter. The query plug-in's export is
 * also called on its own. The helpers form a chain: param builds the parameter for cost account
 * 200 over three source objects, query opens a fresh host on the example data and runs it with
 * that parameter, and rows reads back the report list's data.
 */
package kd.fi.cal.report.newreport.transdtlrpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import host.ReportHost;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.report.newreport.transdtlrpt.queryplugin.TransDtlRptQueryPlugin;

/**
 * The transaction detail report: its query plugin and handle under the engine, as the host joins them.
 */
class TransDtlRptTest {

    private static final String FORM = "cal_transdtlrpt";

    private static ReportHost query(TransDtlRptParam param) throws Exception {
        // Each call opens a new host on the data file, so no query sees panel state left by
        // another.
        ReportHost host = ReportHost.open(FORM, Paths.get("example/transdtlrpt-data.json"));
        // The parameter is passed with its class name as key.
        host.customParam(TransDtlRptParam.class.getName(), param).query();
        return host;
    }

    /**
     * groupAccount turns account total rows on. Each range string is parsed by QFilter.of into a
     * record-bill filter, kept in the order given.
     */
    private static TransDtlRptParam param(boolean groupAccount, String... recordRanges) {
        TransDtlRptParam p = new TransDtlRptParam();
        p.setCostAccountIdSet(new HashSet<>(Arrays.asList(200L)));
        p.setQueryObjects(new HashSet<>(Arrays.asList("cal_costrecord_subentity", "cal_costadjust_subentity",
            "cal_stdcostdiffbill")));
        Set<QFilter> ranges = new LinkedHashSet<>();
        for (String r : recordRanges) {
            ranges.add(QFilter.of(r));
        }
        p.setFilterRange_recordBill(ranges);
        p.setIsgroupaccount(groupAccount);
        return p;
    }

    private static List<Row> rows(ReportHost host) {
        List<Row> rows = new ArrayList<>();
        // Iterates a copy of the list model's data set, leaving the model's own set as it is.
        for (Row row : ((ReportListModel) host.view().getReportList().getReportModel()).getDataSet().copy()) {
            rows.add(row);
        }
        return rows;
    }

    @Test
    void jobJoinsVoucherLinesTotalsAccountsAndMarksColumns() throws Exception {
        // The job file runs the whole report and returns its printed output, which the checks
        // below search as text.
        String out = ReportHost.run(Paths.get("example/transdtlrpt.json"));
        assertTrue(out.contains("rows: 13"), out);
        // Cost adjustment without an audited voucher: no voucher part, supplier taken from customer.
        assertTrue(out.contains("row 0: calorg=100; costaccount=200; bookdate=2024-01-25; billno=CA-001;"), out);
        assertTrue(out.contains("supplier=801; customer=801;"), out);
        // This is the account total row of account 501: debit 143 and credit 40, with supplier and
        // customer left null.
        assertTrue(out.contains("materialname=科目总计; supplier=null; customer=null; localcurrency=1; baseqty=19; "
            + "standardcost=183; actualcost=180; glvoucher=null; account=501; debitlocal=143; creditlocal=40"), out);
        assertTrue(out.contains("row 4: calorg=100; costaccount=200; bookdate=2024-01-31; billno=SD-001;"), out);
        // The standard cost difference bill SD-001 carries no quantity and no actual cost, only
        // standard cost 3, and still joins its voucher V-004.
        assertTrue(out.contains("baseqty=0; standardcost=3; actualcost=0; glvoucher=V-004; account=501"), out);
        // These are the working columns the report keeps hidden, in the order they are printed.
        assertTrue(out.contains("hidden: bizobject, bizentityobject, createtype, fid, entryid, entryseq, linetype, "
            + "accountsumidx, newvoucherindex, hasvoucherbizidx"), out);

        // The query runs without account totals, to read the columns the list shows.
        ReportHost host = query(param(false));
        Set<String> links = new HashSet<>();
        // Collects the keys of columns shown as hyperlinks; exactly four are expected.
        for (AbstractReportColumn col : ((ReportListModel) host.view().getReportList().getReportModel()).getColumns()) {
            if (((ReportColumn) col).isHyperlink()) {
                links.add(col.getFieldKey());
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("billno", "billnumber", "fivouchernum", "glvoucher")), links);
        // The export gate: the data file does not allow exporting the query's data.
        TransDtlRptQueryPlugin plugin = new TransDtlRptQueryPlugin();
        plugin.setSettings(host.settings().getJson());
        assertNull(plugin.export(host.lastQueryParam(), null));
    }

    @Test
    void accountTotalRowSumsItsAccountRows() throws Exception {
        // With account totals on, each total row is checked against the detail rows of its account
        // that come before it.
        List<Row> rows = rows(query(param(true)));
        int totals = 0;
        for (int i = 0; i < rows.size(); i++) {
            Row total = rows.get(i);
            // accountsumidx 1 marks a total row and 0 a detail row.
            if (total.getInteger("accountsumidx") != 1) {
                continue;
            }
            totals++;
            for (String f : new String[] {"baseqty", "standardcost", "actualcost", "debitlocal", "creditlocal"}) {
                BigDecimal sum = BigDecimal.ZERO;
                // Only rows ahead of the total are counted, so an account's detail rows must come
                // before its total for the sums to match.
                for (Row r : rows.subList(0, i)) {
                    // The ids are compared with equals because getLong returns boxed Longs.
                    if (total.getLong("account").equals(r.getLong("account")) && r.getInteger("accountsumidx") == 0) {
                        sum = sum.add(r.getBigDecimal(f));
                    }
                }
                assertEquals(0, sum.compareTo(total.getBigDecimal(f)), f + " of account " + total.getLong("account"));
            }
        }
        // Four total rows are expected in all.
        assertEquals(4, totals);
        // Without a status asked, the saved voucher of the cost adjustment joins too.
        assertTrue(rows.stream().anyMatch(r -> "CA-001".equals(r.getString("billno")) && r.getLong("account") == 501L
            && new BigDecimal("6").compareTo(r.getBigDecimal("debitlocal")) == 0));
        // With account totals off, no row has accountsumidx 1.
        assertTrue(rows(query(param(false))).stream().noneMatch(r -> r.getInteger("accountsumidx") == 1));
    }

    @Test
    void rangeMatchingNoRecordGivesNoRows() throws Exception {
        // This range matches no cost record, and cost records are the only object queried.
        TransDtlRptParam p = param(true, "billno = 'CR-999'");
        p.setQueryObjects(new HashSet<>(Arrays.asList("cal_costrecord_subentity")));
        ReportHost host = query(p);
        // The host's printed output reports zero rows.
        assertTrue(host.output().contains("rows: 0"), host.output());
        // Under a calbilltype = 'OUT' range, with all three objects queried, CR-001 is expected to
        // be absent.
        assertTrue(rows(query(param(false, "calbilltype = 'OUT'"))).stream()
            .noneMatch(r -> "CR-001".equals(r.getString("billno"))));
    }
}
