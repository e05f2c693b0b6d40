/*
 * Runs the stock summary report end to end through the host on data loaded fresh before each test,
 * so the store edits some tests make (an added balance, cleared opening bills, export or new-table
 * switches) never leak into other tests. Tests set panel fields on the host, call query, print,
 * export or follow, and check the rows. They also check the panel's defaults and column rules, the
 * link to the stock detail report, and the printed labels. The helpers collect rows, pick one by
 * period, material and line type, and compare figures with compareTo so that scale does not
 * matter.
 */
package kd.fi.cal.report.newreport.stocksumlrpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ReportHost;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.EntityStore;
import kd.bos.report.ReportShowParameter;
import kd.fi.cal.report.newreport.stocksumlrpt.queryplugin.StockGatherSummaryQuery;

/**
 * The stock summary report (cal_stock_gather_newrpt) as the host joins its panel, query plug-in,
 * data handle and print plug-in, on example/stocksum-data.json: Steel (1) and Copper (2) over
 * January and February 2024.
 */
class StockGatherSumReportTest {

    private static final String DATA = "example/stocksum-data.json";

    private ReportHost host;

    @BeforeEach
    void open() throws Exception {
        // Reloading before start matters: the host reads its defaults, such as the end period,
        // from the store it finds.
        EntityStore.load(Paths.get(DATA));
        host = start();
    }

    private static ReportHost start() {
        ReportHost host = ReportHost.open("cal_stock_gather_newrpt");
        // Only the start period is set; the panel fills the end period (1002, checked below), so
        // queries cover 202401 and 202402.
        host.set("startperiod", 1001L);
        return host;
    }

    private ReportHost withTotals() {
        host.set("showkeycols", "calorg,costaccount,material,warehouse");
        // The commas around material are kept as the panel stores this value (the panel test reads
        // back ",material,"); subtotal rows are cut per material.
        host.set("sumkeycols", ",material,");
        host.set("calshowtotal", true);
        return host;
    }

    private static List<Row> rows(DataSet data) {
        List<Row> rows = new ArrayList<>();
        // A DataSet can only be walked once, so rows are copied into a list for repeated
        // filtering.
        for (Row row : data) {
            rows.add(row);
        }
        return rows;
    }

    /**
     * Returns the first match only; Steel has two warehouse rows in February, so a line type 0
     * lookup there gets one of them. No match throws AssertionError and fails the test.
     */
    private static Row find(List<Row> rows, String periodnumber, long material, String linetype) {
        return rows.stream().filter(r -> periodnumber.equals(r.getString("periodnumber")) && material == r.getLong("material")
            && linetype.equals(r.getString("linetype"))).findFirst().orElseThrow(AssertionError::new);
    }

    /**
     * Using compareTo rather than equals makes "100" match 100.00 stored with another scale.
     */
    private static void assertFigures(Row row, String field, String qty, String amount) {
        assertEquals(0, new BigDecimal(qty).compareTo(row.getBigDecimal(field + "qty")), field + "qty of " + row);
        assertEquals(0, new BigDecimal(amount).compareTo(row.getBigDecimal(field + "amount")), field + "amount of " + row);
    }

    private static BigDecimal sum(List<Row> rows, String field) {
        // Gives zero for an empty list.
        return rows.stream().map(r -> r.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    @Test
    void queryGivesEachPeriodsBalanceWithSubtotalAndTotalRows() {
        List<Row> rows = rows(withTotals().query());

        Row steelJan = find(rows, "202401", 1L, "0");
        assertFigures(steelJan, "periodbegin", "100", "1000");
        assertFigures(steelJan, "periodin", "50", "560");
        assertFigures(steelJan, "periodout", "30", "300");
        assertFigures(steelJan, "periodend", "120", "1260");
        // The receipt price is receipt amount over receipt quantity: 560 / 50 = 11.2.
        assertEquals(0, new BigDecimal("11.2").compareTo(steelJan.getBigDecimal("periodinprice")));
        // Copper's January balance stays valid through February, which gets a copy of its closing.
        assertFigures(find(rows, "202402", 2L, "0"), "periodbegin", "0", "0");
        assertEquals(Arrays.asList("0", "3", "4", "5", "6", "7"),
            rows.stream().map(r -> r.getString("linetype")).distinct().sorted().collect(Collectors.toList()));
        // The grand total (line type 7) comes last; its opening 110 / 1200 is Steel's 100 / 1000
        // plus Copper's 10 / 200. Its closing equals Steel's alone because Copper closes at zero.
        Row grandTotal = rows.get(rows.size() - 1);
        assertEquals("7", grandTotal.getString("linetype"));
        assertFigures(grandTotal, "periodbegin", "110", "1200");
        assertFigures(grandTotal, "periodin", "60", "665");
        assertFigures(grandTotal, "periodend", "120", "1260");
        assertEquals(0, new BigDecimal("665").compareTo(rows.stream()
            .filter(r -> "5".equals(r.getString("linetype"))).findFirst().get().getBigDecimal("periodinamount")));

        // Material groups: Steel is in 01!0101, Copper in 01!0102; choosing 0102 leaves Copper.
        host.set("showkeycols", "calorg,costaccount,material,group");
        Row steel = find(rows(host.query()), "202401", 1L, "0");
        // The group column carries the same id as the second material group level, mgid2.
        assertEquals(Arrays.asList(42L, 41L, 42L),
            Arrays.asList(steel.getLong("group"), steel.getLong("mgid1"), steel.getLong("mgid2")));
        // Checks the column order the query writes to the host output: group leads, and the group
        // level columns follow currency.
        assertTrue(host.output().contains(" group, material, baseunit, qtyprecision, currency, mgid1, mgname1, mgid2, mgname2, "
            + "periodbegin("), host.output());
        host.set("mulmaterialgroup", new Object[] {43L});
        assertTrue(rows(host.query()).stream().allMatch(r -> r.getLong("material") != 1L));
    }

    @Test
    void panelDefaultsColumnRulesAndVerifyQuery() {
        assertEquals(1L, ((DynamicObject) host.model().getValue("localcurrency")).getPkValue());
        assertEquals(1002L, ((DynamicObject) host.model().getValue("endperiod")).getPkValue());
        assertEquals("calorg in (100L)", host.f7("mulcostaccount").getListFilterParameter().getFilter().toString());

        host.set("showkeycols", "material,location");
        // The panel appends the columns a location view needs, keeping the trailing comma.
        assertEquals("material,location,warehouse,storageorgunit,calorg,costaccount,", host.model().getValue("showkeycols"));
        host.set("showkeycols", "calorg,costaccount,material,group");
        // Showing the group column turns off the subtotal key choice.
        assertEquals(Boolean.FALSE, host.view().getEnabled().get("sumkeycols"));
        assertEquals(730148448254487552L, ((DynamicObject) host.model().getValue("materialgroupstandard")).getPkValue());

        host.set("showkeycols", "calorg,costaccount,material");
        host.set("calshowtotal", true);
        // Querying with totals and no subtotal key fills sumkeycols with the material default,
        // read back next.
        host.query();
        assertEquals(",material,", host.model().getValue("sumkeycols"));
        StockGatherSumReportParam param = (StockGatherSumReportParam) host.lastQueryParam().getCustomParam()
            .get(StockGatherSumReportParam.class.getName());
        assertEquals(Arrays.asList(202401, 202402), param.getPeriodNumberList());
        assertEquals(1L, param.getDefaultCurrency());
        assertTrue(param.isShowtotalflag());

        host.set("mulcostaccount", null);
        // Without a cost account the query is refused: it returns null and leaves a tip message on
        // the view.
        assertNull(host.query());
        assertTrue(host.view().getMessages().contains("tip: 请检查必录项"));
    }

    @Test
    void materialLinkOpensTheStockDetailReportForTheRow() {
        host.set("groupbyperiod", true);
        host.query();
        // Clicks the material cell of the first row.
        host.click("material", 0);

        ReportShowParameter shown = (ReportShowParameter) host.view().getShownForms().get(0);
        assertEquals("cal_stockdetailrpt_newrpt", shown.getFormId());
        FilterInfo filter = shown.getReportQueryParam().getFilter();
        assertEquals(1L, ((DynamicObject) filter.getFilterItem("materialto").getValue()).getPkValue());
        assertEquals(1001L, ((DynamicObject) filter.getFilterItem("startperiod").getValue()).getPkValue());
        assertEquals(1002L, ((DynamicObject) filter.getFilterItem("endperiod").getValue()).getPkValue());
        // Period grouping is not passed on to the detail report.
        assertNull(filter.getFilterItem("groupbyperiod"));

        // Followed, the stock detail report opens on the row's material and periods.
        List<Row> detail = rows(host.follow().query());
        // Rows without a material are let through; all others must be Steel.
        assertTrue(detail.stream().allMatch(r -> r.get("material") == null || r.getLong("material") == 1L));
        // The second to last detail row carries Steel's closing 120.
        assertEquals(0, new BigDecimal("120").compareTo(detail.get(detail.size() - 2).getBigDecimal("periodendqty")));
    }

    @Test
    void printLabelsTheSummaryRowsAndExportIsGated() throws Exception {
        withTotals().query();
        String attachment = host.print();

        assertTrue(attachment.contains("[printhead] 1 row\n  startperiod=2024-01; endperiod=2024-02"));
        // The entry count matches the 14 rows the export gives once it is switched on.
        assertTrue(attachment.contains("[entry] 14 rows"));
        assertTrue(attachment.contains("seq=1; calorg=Org one; costaccount=Main book; baseunit=Kilogram; currency=Yuan; "
            + "period=202401; materialnumber=M001; materialname=Steel; model=S-1; periodbeginqty=100.00"));
        assertTrue(attachment.contains("seq=2; linetype=小计;"));
        assertTrue(attachment.contains("seq=14; linetype=总计;"));

        StockGatherSummaryQuery query = new StockGatherSummaryQuery();
        query.setSettings(host.settings().getJson());
        // Export gives no data while the cal_rpt_exportquerydata parameter is absent.
        assertNull(query.export(host.lastQueryParam(), null));
        String data = new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8);
        // Inserts the parameter by text replacement, which needs the data file to contain exactly
        // the text "data": {.
        EntityStore.load(data.replace("\"data\": {", "\"data\": {\"cal_dbparam\": [{\"id\": 1, "
            + "\"number\": \"cal_rpt_exportquerydata\", \"value\": true}],"));
        assertEquals(14, rows(query.export(host.lastQueryParam(), null)).size());
    }

    @Test
    void closingIsOpeningPlusReceiptsMinusIssuesOnEveryRow() {
        List<Row> all = new ArrayList<>(rows(withTotals().query()));
        // Option A of the no-join range leaves the transfer out of receipts and issues.
        host.set("mulnojoinsumrange", "A");
        List<Row> noJoin = rows(host.query());
        // The transfer out of the main store is no issue any more, so its closing keeps the 10.
        assertFigures(find(noJoin, "202402", 1L, "3"), "periodin", "0", "0");
        assertFigures(find(noJoin, "202402", 1L, "0"), "periodout", "0", "0");
        assertFigures(find(noJoin, "202402", 1L, "0"), "periodend", "120", "1260");
        all.addAll(noJoin);
        host.set("groupbyperiod", true);
        all.addAll(rows(host.query()));

        for (Row row : all) {
            // Line type 5 rows, the year totals per the last test, are left out of this check.
            if ("5".equals(row.getString("linetype"))) {
                continue;
            }
            for (String part : new String[] {"qty", "amount"}) {
                // Worked on Steel in January: 100 + 50 - 30 = 120 and 1000 + 560 - 300 = 1260.
                assertEquals(0, row.getBigDecimal("periodbegin" + part).add(row.getBigDecimal("periodin" + part))
                    .subtract(row.getBigDecimal("periodout" + part)).compareTo(row.getBigDecimal("periodend" + part)),
                    part + " of " + row);
            }
        }
    }

    @Test
    void subtotalsSumTheirRowsAndCountAQuantityOncePerBalance() {
        List<Row> rows = rows(withTotals().query());
        Row steelFeb = find(rows, "202402", 1L, "3");
        List<Row> warehouses = rows.stream().filter(r -> "202402".equals(r.getString("periodnumber"))
            && r.getLong("material") == 1L && "0".equals(r.getString("linetype"))).collect(Collectors.toList());
        // Steel is held in two warehouses in February, and the subtotal must equal their sum field
        // by field.
        assertEquals(2, warehouses.size());
        for (String field : new String[] {"periodbeginqty", "periodinamount", "periodoutqty", "periodendamount"}) {
            assertEquals(0, sum(warehouses, field).compareTo(steelFeb.getBigDecimal(field)), field);
        }

        // By cost sub-element, each balance row repeats the quantity; the subtotal counts it once.
        host.set("showkeycols", "calorg,costaccount,material");
        host.set("showdetail", true);
        Row detailSubtotal = find(rows(host.query()), "202401", 1L, "3");
        // Summed per sub-element, the quantity would count once per sub-element;
        // ChangeBalanceDataDataXTransform keeps it on one row, so the subtotal opens at 100.
        assertFigures(detailSubtotal, "periodbegin", "100", "1000");
        assertFigures(detailSubtotal, "periodend", "120", "1260");

        // A second balance that differs only in the lot, which is no column, keeps its own quantity.
        List<Map<String, Object>> balances = EntityStore.get().rows("cal_balance_subentity");
        // Copies balance 702 as 712 with another lot, a dimension that is no report column.
        Map<String, Object> otherLot = new HashMap<>(balances.stream().filter(b -> ((Number) b.get("id")).longValue() == 702L)
            .findFirst().get());
        otherLot.put("id", 712L);
        otherLot.put("lot", "L2");
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Object entry : (List<?>) otherLot.get("entryentity")) {
            Map<String, Object> copy = new HashMap<>((Map<String, Object>) entry);
            // Entry ids are shifted by 100 so no entry id repeats across the two balances.
            copy.put("id", ((Number) copy.get("id")).longValue() + 100);
            entries.add(copy);
        }
        otherLot.put("entryentity", entries);
        balances.add(otherLot);
        Row twoLots = find(rows(host.query()), "202401", 1L, "3");
        // Both lots now count in full: opening 2 × 100 / 1000 and closing 2 × 120 / 1260.
        assertFigures(twoLots, "periodbegin", "200", "2000");
        assertFigures(twoLots, "periodend", "240", "2520");
    }

    @Test
    void newBalanceTableGivesTheSameFigures() throws Exception {
        List<Row> old = rows(host.query());
        String data = new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8);
        EntityStore.load(data.replace("\"data\": {", "\"data\": {\"cal_dbparam\": [{\"id\": 1, "
            + "\"number\": \"cal_newbalance\", \"value\": true}],"));
        // A fresh host reads the reloaded store; rows are then compared by position, so both
        // balance tables must give rows in the same order.
        List<Row> fresh = rows(start().query());

        assertEquals(old.size(), fresh.size());
        for (int i = 0; i < old.size(); i++) {
            for (String field : new String[] {"periodbeginqty", "periodinamount", "periodoutqty", "periodendamount"}) {
                assertEquals(0, old.get(i).getBigDecimal(field).compareTo(fresh.get(i).getBigDecimal(field)), field);
            }
        }
    }

    @Test
    void showConditionsDropRowsByTheirClosingAndMovements() {
        host.set("amountshowcondition", "B");
        List<Row> nonZeroClosing = rows(host.query());
        // Condition B keeps rows with a non-zero closing: Steel's two periods, since Copper closes
        // at zero.
        assertEquals(Arrays.asList(1L, 1L), nonZeroClosing.stream().map(r -> r.getLong("material")).collect(Collectors.toList()));

        host.set("amountshowcondition", null);
        host.set("noshowzeroinout", true);
        List<Row> moving = rows(host.query());
        // Dropping rows without receipts or issues removes Copper's February copy, leaving 3 of
        // the 4 rows.
        assertEquals(3, moving.size());
        assertFalse(moving.stream().anyMatch(r -> "202402".equals(r.getString("periodnumber")) && r.getLong("material") == 2L));

        // Over the whole range Copper closes at zero, so "closing = 0" keeps Copper only.
        host.set("noshowzeroinout", false);
        host.set("groupbyperiod", true);
        host.set("amountshowcondition", "A");
        List<Row> range = rows(host.query());
        // Grouped over the range, condition A keeps rows closing at zero, which leaves Copper
        // only.
        assertEquals(1, range.size());
        assertEquals(2L, range.get(0).getLong("material"));
    }

    @Test
    void aYearWithoutOpeningBillsKeepsThePeriodSumsInTheYearTotal() {
        // Clearing the opening bills leaves the year rows with no opening data for either column
        // set below.
        EntityStore.get().rows("cal_initbill").clear();
        withTotals();
        for (String keys : new String[] {"calorg,costaccount,material,warehouse", "calorg,costaccount,material,group"}) {
            host.set("showkeycols", keys);
            Row year = rows(host.query()).stream().filter(r -> "5".equals(r.getString("linetype"))).findFirst().get();
            // The year row still sums the period receipts (60 / 665) and issues (50 / 605).
            assertFigures(year, "periodin", "60", "665");
            assertFigures(year, "periodout", "50", "605");
        }
    }
}
