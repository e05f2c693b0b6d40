/*
 * Opens the difference analysis tree report on its example data before each test, with material 1
 * chosen, and checks it through the report host. The tests cover the tree's figures and parent
 * links, and panel defaults with F7 filters and auxiliary entry rows. They also cover an org
 * cascade that ends in a permission message, hyperlinks and the forms they open, and the sums C =
 * A + B and E = C - D between top nodes. The last two check the stop on an empty required field
 * and a change to one cost record in the loaded store. Two helpers read the returned data set into
 * a map by rowid and compare a row's figure columns in the order of AMOUNTS.
 */
package kd.fi.cal.report.treereport.diffanalysisrpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ReportHost;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.EntityStore;
import kd.bos.report.ReportShowParameter;

/**
 * The difference analysis tree report, its panel and its query plug-in as the host joins them,
 * on the example data (material M001, period 2024-02).
 */
class DiffAnalysisRptTest {

    /**
     * This is the column order of assertFigures' arguments: quantity, standard amount, actual
     * amount, difference.
     */
    private static final String[] AMOUNTS = {"qty", "standardamt", "actualamt", "diff"};

    /**
     * A new host is made for each test, so panel values set in one test do not reach the next.
     */
    private ReportHost host;

    @BeforeEach
    void open() throws Exception {
        host = ReportHost.open("cal_diffanalysis_rpt", Paths.get("example/diffanalysis-data.json"));
        // The material field takes the id and holds the matching base data row.
        host.set("mulmaterial", 1L);
    }

    /** The rows by rowid. */
    private static Map<String, Row> rows(DataSet data) {
        // Insertion order follows the data set; a repeated rowid keeps its first position but the
        // later row.
        Map<String, Row> rows = new LinkedHashMap<>();
        for (Row row : data.copy()) {
            rows.put(row.getString("rowid"), row);
        }
        return rows;
    }

    /**
     * Figures are given as strings in AMOUNTS order. A row may be checked on fewer columns, but
     * more than four would overrun AMOUNTS.
     */
    private static void assertFigures(Row row, String... figures) {
        for (int i = 0; i < figures.length; i++) {
            assertEquals(0, new BigDecimal(figures[i]).compareTo(row.getBigDecimal(AMOUNTS[i])),
                row.getString("rowid") + " " + AMOUNTS[i]);
        }
    }

    @Test
    void queryBuildsTheTreeFromRecordsBillsBalancesAndOrders() {
        Map<String, Row> rows = rows(host.query());

        // For node A, 980 standard plus 70 difference gives the 1050 actual.
        assertFigures(rows.get("A"), "100", "980", "1050", "70");
        assertFigures(rows.get("B1"), "50", "500", "540", "40");
        // B1 hangs under B and is a group node; B11 hangs under B1 as a leaf.
        assertEquals("B", rows.get("B1").getString("pid"));
        assertEquals(1, rows.get("B1").getInteger("isgroupnode").intValue());
        assertEquals("B1", rows.get("B11").getString("pid"));
        assertEquals(0, rows.get("B11").getInteger("isgroupnode").intValue());
        // Label rows carry a <nolink> prefix in rowtype, followed by the track number text.
        assertEquals("<nolink>跟踪号: T-01", rows.get("0D1A").getString("rowtype"));
        assertEquals("M100 (T-01)", rows.get("0D2A").getString("rowtype"));
        // Here 210 + 13.5 = 223.5, the same standard-plus-difference rule at a lower node.
        assertFigures(rows.get("0D2A"), "21", "210", "223.5", "13.5");
        assertFigures(rows.get("D5"), "4", "40", "42", "2");
        assertEquals("<nolink>成本中心编码：CC02 名称：Paint shop", rows.get("1D3A").getString("rowtype"));
        assertFigures(rows.get("E"), "104", "1014", "1103", "89");
        // The purchase difference bill shows the voucher of its difference group bill.
        assertEquals("GV-0001", rows.get("B12").getString("vouchernum"));
        // The same voucher id 9301 is what the vouchernum link opens in the link test.
        assertEquals(9301L, rows.get("B12").getLong("voucherid").longValue());
    }

    @Test
    void panelDefaultsCascadesListsAndAuxiliaryRows() {
        // These defaults are present when the panel opens, before any query.
        assertEquals(200L, ((DynamicObject) host.model().getValue("costaccount")).getPkValue());
        assertEquals(1002L, ((DynamicObject) host.model().getValue("period")).getPkValue());
        // The cost account F7 lists only cost accounts of accounting org 100.
        assertEquals("calorg = 100L", host.f7("costaccount").getListFilterParameter().getFilter().toString());

        // Choosing auxiliary property 1 on row 0 limits that row's detail F7 to group 11.
        host.set("auxproperty", 1L);
        assertEquals("group = 11L", host.f7("auxdetailbd", 0).getListFilterParameter().getFilter().toString());
        host.set("auxdetailbd", 22L);
        // Row 1 of the auxiliary entry must already exist, since the model reads the row by index
        // and does not add one.
        host.set("auxproperty", 2L, 1);
        // From the text " S01, S09", only the trimmed first code S01 is expected to be kept.
        host.set("auxdetailbasebd", " S01, S09", 1);
        assertEquals("S01", host.model().getValue("auxdetailbasebd", 1));
        // With auxproperty 2 on row 1, that row's auxdetailbd is expected to be disabled.
        assertEquals(Boolean.FALSE, host.view().getEnabled().get("auxdetailbd#1"));
        // Under these auxiliary filters the end node shrinks to 10, 100, 105 and 5.
        assertFigures(rows(host.query()).get("E"), "10", "100", "105", "5");
        // The chosen auxiliary detail reaches the query as the custom parameter auxptyid, a list
        // holding 42.
        assertEquals(Arrays.asList(42L), host.lastQueryParam().getCustomParam().get("auxptyid"));
        assertTrue(host.output().contains("tree list"));

        // Setting a storage org and then another accounting org is expected to clear the storage
        // org and switch the cost account to 210.
        host.set("storageorg", 101L);
        host.set("mulcalorg", 102L);
        assertNull(host.model().getValue("storageorg"));
        assertEquals(210L, ((DynamicObject) host.model().getValue("costaccount")).getPkValue());
        // The query then returns null and leaves a tip about the user's permission on the
        // accounting org.
        assertNull(host.query());
        assertTrue(host.view().getMessages().contains("tip: 当前用户无该核算组织权限。"));
    }

    @Test
    void linksOpenTheBillTheVoucherAndTheOrderMaterial() {
        host.query();
        // Clicks are chained: billno on row 5, vouchernum on row 6 and rowtype on row 28. Each
        // opens one form, and the forms are kept in that order.
        host.click("billno", 5).click("vouchernum", 6).click("rowtype", 28);

        List<?> forms = host.view().getShownForms();
        BillShowParameter bill = (BillShowParameter) forms.get(0);
        assertEquals("cal_costrecord_subentity", bill.getFormId());
        assertEquals("5001", bill.getPkId());
        assertEquals("9301", ((BillShowParameter) forms.get(1)).getPkId());
        // The third form is a report whose filter drills down to material 2 and track number 901.
        FilterInfo drill = ((ReportShowParameter) forms.get(2)).getReportQueryParam().getFilter();
        assertEquals(2L, drill.getDynamicObject("mulmaterial").getPkValue());
        assertEquals(901L, drill.getDynamicObject("multracknumber").getPkValue());
        // The host's own filter still holds material 1 after the drill-down.
        assertEquals(1L, host.lastQueryParam().getFilter().getDynamicObject("mulmaterial").getPkValue());
    }

    @Test
    void accruedIsBeginPlusReceiptsAndEndIsAccruedLessIssues() {
        Map<String, Row> rows = rows(host.query());

        // Both sums are checked on all four figure columns.
        for (String f : AMOUNTS) {
            BigDecimal a = rows.get("A").getBigDecimal(f);
            BigDecimal c = rows.get("C").getBigDecimal(f);
            assertEquals(0, a.add(rows.get("B").getBigDecimal(f)).compareTo(c), "C = A + B: " + f);
            assertEquals(0, c.subtract(rows.get("D").getBigDecimal(f)).compareTo(rows.get("E").getBigDecimal(f)),
                "E = C - D: " + f);
        }
        // Every node's actual amount is its standard amount plus its difference.
        for (Row row : rows.values()) {
            // Rows with an empty rowtype are left out of this check.
            if (!row.getString("rowtype").isEmpty()) {
                assertEquals(0, row.getBigDecimal("standardamt").add(row.getBigDecimal("diff"))
                    .compareTo(row.getBigDecimal("actualamt")), row.getString("rowid"));
            }
        }
    }

    @Test
    void anEmptyRequiredFieldStopsTheQuery() {
        // Clears a required field before querying.
        host.set("period", null);

        assertNull(host.query());
        assertTrue(host.view().getMessages().contains("tip: 请检查必录项"));
    }

    @Test
    void aProductionIssueWithoutAnOrderStaysInTheIssueTotals() {
        Map<String, Row> linked = rows(host.query());
        // Edits the first entry of cost record CR-D2b in the loaded store, setting mainbillid to
        // 0, then runs the same query again.
        for (Map<String, Object> record : EntityStore.get().rows("cal_costrecord_subentity")) {
            if ("CR-D2b".equals(record.get("billno"))) {
                ((List<Map<String, Object>>) record.get("entry")).get(0).put("mainbillid", 0);
            }
        }
        Map<String, Row> unlinked = rows(host.query());
        // The quantities of D2, D and E must not change when the record's mainbillid becomes 0.
        for (String rowId : new String[] {"D2", "D", "E"}) {
            assertEquals(0, linked.get(rowId).getBigDecimal("qty").compareTo(unlinked.get(rowId).getBigDecimal("qty")), rowId);
        }
    }
}
