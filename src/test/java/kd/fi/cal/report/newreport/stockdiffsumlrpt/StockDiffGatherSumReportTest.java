/*
 * Each query loads the books data file, builds a StockDiffGatherSumReportParam for book 200, org
 * 100 and periods 202401 to 202402 with totals on, and lets the caller adjust it. It then runs the
 * report through the host with the given show keys, material-level sum keys and every
 * begin/in/out/end measure column. ordercol1 sets the row level: 0 for detail rows, 1 and 2 for
 * totals checked against detail sums (where material 0 covers all materials), 3 for the year, 4
 * for the span, and 5 for the last row.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ReportHost;
import kd.bos.algo.Row;
import kd.bos.orm.EntityStore;

/**
 * The stock difference summary (cal_stockdiffsum_rpt), panel-less: the request's custom param and
 * the report's handle, on example/stockdiffsum-books-data.json: in book 200 Steel (1) in two
 * warehouses and Copper (2) over January and February 2024, Copper in warehouse 302 opened in
 * December 2023 and still open, besides Steel's closed December 2023 balance and a balance of each
 * material in book 201.
 */
class StockDiffGatherSumReportTest {

    private static final String[] MEASURES = {"qty", "amount", "standardamount", "differamount"};

    /**
     * Warehouse is among these keys, so Steel's two warehouses give separate detail rows.
     * rowsAreOnePerShownKey drops it to merge them.
     */
    private static final String WITH_WAREHOUSE = "calorg,costaccount,material,warehouse,baseunit,currency,year,month,periodnumber,qtyprecision";

    private List<Row> rows;

    @BeforeEach
    void query() throws Exception {
        rows = query(param -> { }, WITH_WAREHOUSE);
    }

    private static List<Row> query(Consumer<StockDiffGatherSumReportParam> paramSetup, String showKeyCols) throws Exception {
        // The store is loaded on every call, before paramSetup runs. A setup that edits the store,
        // as clearing cal_initbill does, therefore acts on the rows just loaded.
        EntityStore.load(Paths.get("example/stockdiffsum-books-data.json"));
        StockDiffGatherSumReportParam param = new StockDiffGatherSumReportParam();
        param.setCostaccountIdSet(new HashSet<>(Arrays.asList(200L)));
        param.setCalorgIdSet(new HashSet<>(Arrays.asList(100L)));
        param.setDefaultCurrency(1L);
        param.setNotShowMaterialGroup(true);
        param.setShowtotalflag(true);
        param.setStartPeriodNumber(202401);
        param.setEndPeriodNumber(202402);
        param.setPeriodNumberList(Arrays.asList(202401, 202402));
        // The caller's setup runs after the defaults, so it can override them before the host
        // takes the param.
        paramSetup.accept(param);
        ReportHost host = ReportHost.open("cal_stockdiffsum_rpt").customParam(StockDiffGatherSumReportParam.class.getName(), param);
        host.set("showkeycols", showKeyCols);
        host.set("sumkeycols", ",calorg,costaccount,material,");
        // Builds ",periodbeginqty,...,periodenddifferamount,": the 16 part-and-measure names, with
        // a leading and a trailing comma, like sumkeycols.
        StringBuilder qtyCols = new StringBuilder(",");
        for (String part : new String[] {"periodbegin", "periodin", "periodout", "periodend"}) {
            for (String m : MEASURES) {
                qtyCols.append(part).append(m).append(',');
            }
        }
        host.set("showqtycols", qtyCols.toString());
        List<Row> rows = new ArrayList<>();
        host.query().forEach(rows::add);
        return rows;
    }

    private List<Row> rows(Predicate<Row> p) {
        List<Row> out = new ArrayList<>();
        rows.stream().filter(p).forEach(out::add);
        return out;
    }

    private static Predicate<Row> level(int ordercol1) {
        return r -> r.getInteger("ordercol1") == ordercol1;
    }

    private static void assertEnd(Row row, String qty, String amount, String standard, String diff) {
        assertPart(row, "periodend", qty, amount, standard, diff);
    }

    private static void assertPart(Row row, String part, String... expected) {
        for (int i = 0; i < MEASURES.length; i++) {
            // compareTo is used so that a figure of any scale passes. In every expected set,
            // differamount is amount minus standard, for example 1585 - 1465 = 120.
            assertEquals(0, new BigDecimal(expected[i]).compareTo(row.getBigDecimal(part + MEASURES[i])), part + MEASURES[i] + " of " + row);
        }
    }

    @Test
    void summaryGetsSubtotalsAndTotalsAndLosesZeroRows() {
        // Eight key combinations exist, but the all-zero row is dropped, leaving 7 detail rows.
        assertEquals(7, rows(level(0)).size(), "Copper's February row in warehouse 301 holds only zeros");
        Row steelJan = rows(level(1).and(r -> r.getLong("material") == 1 && r.getInteger("periodnumber") == 202401)).get(0);
        assertEnd(steelJan, "150", "1585", "1465", "120");
        assertEquals("1", steelJan.getString("linetype"));
        Row total = rows.get(rows.size() - 1);
        assertEquals(5, total.getInteger("ordercol1"));
        assertEnd(total, "135", "1475", "1366", "109");
    }

    @Test
    void eachSubtotalAndPeriodTotalIsTheSumOfItsDetailRows() {
        List<Row> totals = rows(level(1).or(level(2)));
        assertEquals(6, totals.size());
        for (Row total : totals) {
            List<Row> details = rows(level(0).and(r -> r.getInteger("periodnumber").equals(total.getInteger("periodnumber"))
                && (total.getLong("material") == 0 || r.getLong("material").equals(total.getLong("material")))));
            assertTrue(details.size() > 0);
            for (String part : new String[] {"periodbegin", "periodin", "periodout", "periodend"}) {
                for (String m : MEASURES) {
                    BigDecimal sum = details.stream().map(r -> r.getBigDecimal(part + m)).reduce(BigDecimal.ZERO, BigDecimal::add);
                    assertEquals(0, sum.compareTo(total.getBigDecimal(part + m)), part + m + " of " + total);
                }
            }
        }
    }

    @Test
    void otherBooksAndPeriodsStayOutAndGroupingByPeriodSpansTheRange() throws Exception {
        assertTrue(rows.stream().allMatch(r -> r.getLong("costaccount") != 201 && !Integer.valueOf(202312).equals(r.getInteger("periodnumber"))));
        // With grouping by period, both months collapse into one row labelled 202401-202402. begin
        // is January's opening, 100/1000, out is both months' 50/510, and end is 100/1050 (1050 -
        // 971 = 79).
        Row steelMain = query(param -> param.setGroupByPeriod(true), WITH_WAREHOUSE).stream().filter(r -> r.getLong("material") == 1 && r.getLong("warehouse") == 301).findFirst().get();
        assertEquals("202401-202402", steelMain.getString("periodnumber"));
        assertPart(steelMain, "periodbegin", "100", "1000", "950", "50");
        assertPart(steelMain, "periodout", "50", "510", "479", "31");
        assertEnd(steelMain, "100", "1050", "971", "79");
    }

    @Test
    void rowsAreOnePerShownKey() throws Exception {
        rows = query(param -> { }, "calorg,costaccount,material");
        List<Row> steelJan = rows(level(0).and(r -> r.getLong("material") == 1 && r.getInteger("periodnumber") == 202401));
        assertEquals(1, steelJan.size(), "Steel's two warehouses make one row");
        // Without warehouse in the keys, Steel's January warehouses merge: begin 120/1220/1150/70.
        assertPart(steelJan.get(0), "periodbegin", "120", "1220", "1150", "70");
        assertEnd(steelJan.get(0), "150", "1585", "1465", "120");
    }

    @Test
    void aBalanceStillOpenIsCarriedIntoEachPeriodWithEveryMeasure() throws Exception {
        Row copperFeb = rows(level(0).and(r -> r.getLong("material") == 2 && r.getLong("warehouse") == 302 && r.getInteger("periodnumber") == 202402)).get(0);
        // Copper in warehouse 302 has no movement in February, yet it still gets a row: begin
        // equals end, 5/100/95/5.
        assertPart(copperFeb, "periodbegin", "5", "100", "95", "5");
        assertPart(copperFeb, "periodin", "0", "0", "0", "0");
        assertPart(copperFeb, "periodout", "0", "0", "0", "0");
        assertEnd(copperFeb, "5", "100", "95", "5");
        Row span = rows(level(4)).get(0);
        assertPart(span, "periodin", "60", "665", "600", "65");
        // With noShowZeroInOut, that movement-free detail row is hidden.
        assertTrue(query(param -> param.setNoShowZeroInOut(true), WITH_WAREHOUSE).stream()
            .noneMatch(r -> r.getInteger("linetype") == 0 && r.getLong("warehouse") == 302 && r.getLong("material") == 2), "no movement, so hidden");
    }

    @Test
    void aYearWithoutOpeningBillsKeepsThePeriodSumsInTheYearTotal() throws Exception {
        // Clearing cal_initbill in the setup happens after the load. The year total then still
        // gets the period sums: in 60/665/600/65, the same as the span row, and out 60/710/669/41.
        rows = query(param -> EntityStore.get().rows("cal_initbill").clear(), WITH_WAREHOUSE);
        Row year = rows(level(3)).get(0);
        assertPart(year, "periodin", "60", "665", "600", "65");
        assertPart(year, "periodout", "60", "710", "669", "41");
    }
}
