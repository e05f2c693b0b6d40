/*
 * Drives the outbound-costing detail report through the host. Each test opens the form fresh on
 * the same data file, then sets panel fields, runs queries and clicks links. It checks the model
 * values, the view messages and the forms the view shows. A query returns a DataSet, which the
 * tests drain into a list so they can index rows.
 */
package kd.fi.cal.report.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ReportHost;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

/**
 * The outbound-costing detail report, its panel and its query plugin as the host joins them.
 */
class CalOutRptDtlRptTest {

    private ReportHost host;

    @BeforeEach
    void open() throws Exception {
        // A new host before each test, so panel changes made in one test do not carry into the
        // next.
        host = ReportHost.open("cal_caloutrpt_dtl_rpt", Paths.get("example/caloutrpt-data.json"));
    }

    /**
     * Reads the DataSet through once, in its iteration order, into an indexable list.
     */
    private static List<Row> rows(DataSet data) {
        List<Row> rows = new ArrayList<>();
        for (Row row : data) {
            rows.add(row);
        }
        return rows;
    }

    @Test
    void queryGivesDetailRowsWithBillSubtotalsAndMatrixTotals() {
        List<Row> rows = rows(host.query());

        // Six rows: the grand total leads (sumtype 2), then CR-1's subtotal (1), then a detail row
        // (0). The total of 60 cost and 7 qty less CR-1's 50 and 5 leaves 10 and 2 for the other
        // rows.
        assertEquals(6, rows.size());
        Row total = rows.get(0);
        assertEquals("2", total.getString("sumtype"));
        // compareTo ignores scale, so 60.00 matches 60 where equals would not.
        assertEquals(0, new BigDecimal("60").compareTo(total.getBigDecimal("outcost")));
        assertEquals(0, new BigDecimal("7").compareTo(total.getBigDecimal("outqty")));
        Row subtotal = rows.get(1);
        assertEquals("1", subtotal.getString("sumtype"));
        assertEquals("CR-1", subtotal.getString("billno"));
        assertEquals(0, new BigDecimal("50").compareTo(subtotal.getBigDecimal("outcost")));
        assertEquals(0, new BigDecimal("5").compareTo(subtotal.getBigDecimal("outqty")));
        assertEquals("0", rows.get(2).getString("sumtype"));

        // With subtotals only, the three detail rows drop out and the three sum rows remain.
        host.set("onlyshowsubsum", true);
        List<Row> sums = rows(host.query());
        assertEquals(3, sums.size());
        assertTrue(sums.stream().noneMatch(r -> "0".equals(r.getString("sumtype"))));
    }

    @Test
    void panelDefaultsCascadeFromTheUsersOrg() {
        // The start period defaults to 1001, and the cost-account picker only lists books of
        // costing org 100.
        DynamicObject start = (DynamicObject) host.model().getValue("startperiodfilter");
        assertEquals(1001L, start.getPkValue());
        assertEquals("calorg in (100L)", host.f7("mulcostaccountfilter").getListFilterParameter().getFilter().toString());

        // The period fields follow the book selection: clearing the books empties both of them.
        host.set("mulcostaccountfilter", null);
        assertNull(host.model().getValue("startperiodfilter"));
        assertNull(host.model().getValue("endperiodfilter"));
    }

    @Test
    void verifyQueryRefusesAnEmptyRequiredFieldAndMixedPeriodTypes() {
        // Books 200 and 201 have different period types, so the query returns null and shows the
        // mixed-type tip.
        host.set("mulcostaccountfilter", new Object[] {200L, 201L});
        assertNull(host.query());
        assertTrue(host.view().getMessages().contains("tip: 所选的期间类型不一致，不允许同时选择"));

        // An empty required field also stops the query, this time with the required-field tip.
        host.set("mulcostaccountfilter", null);
        assertNull(host.query());
        assertTrue(host.view().getMessages().contains("tip: 请检查必录项"));
    }

    @Test
    void aUserInAStorageOrgGetsTheCostingOrgsDefaultBookAndCanQuery() {
        // The context org is changed before the form opens, so the panel defaults are worked out
        // for org 101: book 200, and the same six rows.
        EntityStore.get().section("context").put("orgId", 101);
        host = ReportHost.open("cal_caloutrpt_dtl_rpt");

        assertEquals("[200]", ReportHost.describe(host.model().getValue("mulcostaccountfilter")));
        assertEquals(6, rows(host.query()).size());
    }

    @Test
    void billnoOpensTheCostRecordOfTheRow() {
        host.query();
        // Row index 2 is a detail row, and its billno opens cost record 10.
        host.click("billno", 2);

        BillShowParameter shown = (BillShowParameter) host.view().getShownForms().get(0);
        assertEquals("cal_costrecord", shown.getFormId());
        assertEquals(10L, ((Number) shown.getPkId()).longValue());
    }
}
