/*
 * Opens the stock detail report on a JSON data file before each test, with start period 1001 and
 * order type A. The tests drive it through the host as a user would: setting panel fields,
 * querying, clicking a bill number and printing. query() flattens rows into lines of material,
 * period, bill number or "L" plus linetype, and in, out and closing qty/amount, with "-" for null.
 * Other tests call the report's query class and resource handle directly, using the host's
 * settings and last query param or a hand-built ReportConf.
 */
package kd.fi.cal.report.newreport.stockdetailrpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ReportHost;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.fi.cal.report.newreport.stockdetailrpt.formplugin.StockDetailNewRptFormPlugin;
import kd.fi.cal.report.newreport.stockdetailrpt.query.StockDetailRptQuery;
import kd.fi.cal.report.newreport.stockdetailrpt.query.StockDetailRptResourceCfg;

/**
 * The stock detail report as the host joins it: panel, query plugin and handle on the report
 * engine, the bill link and the print plugin, over example/stockdetail-data.json (Jan and Feb 2024,
 * Steel (1) at actual cost, Copper (2) at standard cost).
 */
class StockDetailRptTest {

    private ReportHost host;

    @BeforeEach
    void open() throws Exception {
        host = ReportHost.open("cal_stockdetailrpt_newrpt", Paths.get("example/stockdetail-data.json"));
        host.set("startperiod", 1001L);
        host.set("ordertype", "A");
    }

    /** Material, period, bill number or line type, then in, out and closing qty/amount. */
    private List<String> query() {
        List<String> lines = new ArrayList<>();
        for (Row row : host.query()) {
            // Rows with no bill number are line rows. The "L" prefix with the linetype keeps them
            // apart from bill numbers in the text.
            String bill = row.getString("billno") == null ? "L" + row.getString("linetype") : row.getString("billno");
            lines.add(row.get("material") + " " + row.getString("period") + " " + bill + " "
                    + figures(row, "periodinqty", "periodinamount") + " " + figures(row, "periodoutqty", "periodoutamount")
                    + " " + figures(row, "periodendqty", "periodendamount"));
        }
        return lines;
    }

    private static String figures(Row row, String qty, String amount) {
        return text(row.getBigDecimal(qty)) + "/" + text(row.getBigDecimal(amount));
    }

    private static String text(BigDecimal value) {
        // Null prints as "-", so a figure the row lacks is told apart from a zero.
        return value == null ? "-" : value.stripTrailingZeros().toPlainString();
    }

    @Test
    void queryGivesOpeningRecordsWithRunningBalanceAndPeriodEndPerMaterial() {
        List<String> lines = query();
        // In period 1, Steel opens at 10/100. CR-101 adds 5/60 (15/160), TR-104 adds 2/20 (17/180)
        // and CR-102 takes out 8/80 (9/100). L2 sums the period: in 7/80, out 8/80. The
        // material-less L4 row adds both materials: in 7/80 + 2/40 = 9/120 and closing 9/100 +
        // 2/40 = 11/140.
        assertEquals(Arrays.asList("1 1 L1 0/0 -/- 10/100", "1 1 CR-101 5/60 -/- 15/160", "1 1 TR-104 2/20 -/- 17/180",
                "1 1 CR-102 -/- 8/80 9/100", "1 1 L2 7/80 8/80 9/100", "2 1 L1 0/0 -/- 0/0", "2 1 CR-103 2/40 -/- 2/40",
                "2 1 L2 2/40 0/0 2/40", "null 1 L4 9/120 8/80 11/140"), lines.subList(0, 9));
        // Period 2 opens at period 1's closing, 9/100 for Steel and 2/40 for Copper. CA-401 and
        // SD-501 move only amounts: 144 to 150, and 20 to 23.
        assertEquals(Arrays.asList("1 2 L1 0/0 -/- 9/100", "1 2 CR-201 4/44 -/- 13/144", "1 2 CA-401 -/6 -/0 13/150",
                "1 2 CR-202 -/- 3/30 10/120", "1 2 L2 4/50 3/30 10/120", "2 2 L1 0/0 -/- 2/40", "2 2 CR-203 -/- 1/20 1/20",
                "2 2 SD-501 -/3 -/0 1/23", "2 2 L2 0/3 1/20 1/23", "null 2 L4 4/53 4/50 11/143"), lines.subList(9, 19));

        host.set("showyeartotal", true);
        // With showyeartotal, a Copper L5 line appears. It has in 2/43 (2/40 + 0/3) and out 1/20
        // across both periods, and no closing figures.
        assertTrue(query().contains("2 2 L5 2/43 1/20 -/-"));
    }

    @Test
    void showdetailGivesElementRowsAndABillRowWithQuantityAndBalance() {
        host.set("mulmaterial", new Object[] {2L});
        host.set("showdetail", true);
        List<String> lines = query();
        // With showdetail, CR-103's 40 is split into element rows of 0/32 and 0/8 (32 + 8 = 40),
        // each with zero quantity and balance. The bill row carries the quantity 2 and the balance
        // 2/40.
        assertEquals(Arrays.asList("2 1 L1 0/0 -/- 0/0", "2 1 CR-103 0/32 0/- 0/0", "2 1 CR-103 0/8 0/- 0/0",
                "2 1 CR-103 2/40 0/0 2/40", "2 1 L2 2/40 0/0 2/40"), lines.subList(0, 5));
        assertTrue(lines.contains("2 2 SD-501 0/3 0/0 0/0"));
    }

    @Test
    void panelFillsDefaultsCascadesAndRefusesAnEmptyPeriod() {
        // The panel defaults local currency 1 and end period 1002. The cost-account F7 is filtered
        // by calorg 100, and picking warehouse 701 narrows the location F7 to id 711.
        assertEquals(1L, ((DynamicObject) host.model().getValue("localcurrency")).getPkValue());
        assertEquals(1002L, ((DynamicObject) host.model().getValue("endperiod")).getPkValue());
        assertEquals("calorg in (100L)", host.f7("mulcostaccount").getListFilterParameter().getFilter().toString());
        assertEquals("id in (711L)", host.set("mulwarehouse", new Object[] {701L}).f7("mullocation")
                .getListFilterParameter().getFilter().toString());

        // Without a start period, query gives null and shows the required-field tip. Clearing the
        // cost account also clears the end period.
        host.set("startperiod", null);
        assertNull(host.query());
        assertTrue(host.view().getMessages().contains("tip: 请检查必录项"));
        host.set("mulcostaccount", null);
        assertNull(host.model().getValue("endperiod"));
    }

    @Test
    void billnoOpensTheBillOfTheRowAndExportIsGated() {
        host.query();
        // Row 1 is CR-101, and clicking its bill number opens the cost record subentity form with
        // pk 101.
        host.click("billno", 1);
        BillShowParameter shown = (BillShowParameter) host.view().getShownForms().get(0);
        assertEquals("cal_costrecord_subentity", shown.getFormId());
        assertEquals("101", String.valueOf(shown.getPkId()));

        StockDetailRptQuery export = new StockDetailRptQuery();
        export.setSettings(host.settings().getJson());
        // Export stays null until the cal_dbparam value is true. It then gives 19 rows, matching
        // the 9 + 10 lines of the first test.
        assertNull(export.export(host.lastQueryParam(), null));
        EntityStore.get().rows("cal_dbparam").get(0).put("value", true);
        assertEquals(19, count(export.export(host.lastQueryParam(), null)));
    }

    private static int count(DataSet data) {
        int n = 0;
        for (Row ignored : data) {
            n++;
        }
        return n;
    }

    @Test
    void printGivesTheHeadAndOneLabelledRowPerReportRow() {
        host.query();
        // The printed attachment holds the head's period range and the entry count. Row 5 is
        // Steel's period 1 subtotal line, with periodinqty 7.00, matching the 7/80 of the query.
        String attachment = host.print();
        assertTrue(attachment.contains("startperiod=2024-01; endperiod=2024-02"));
        assertTrue(attachment.contains("[entry] 19 rows"));
        assertTrue(attachment.contains("seq=5; calorg=Org one; costaccount=Main book; year=2024; period=1; baseunit=Kilogram; "
                + "group=Ferrous; billno=; materialnumber=M001; materialname=Steel; model=S-1; linetype=小计; periodinqty=7.00"));
    }

    @Test
    void receiptsOutsideTheStatisticsLeaveTheMovementsAndTheLaterOpenings() {
        // These two panel settings leave TR-104 out. Steel's closing after CR-102 becomes 15 - 8 =
        // 7 and 160 - 80 = 80, and period 2 opens at that 7/80.
        host.set("mulnojoinsumrange", "A");
        host.set("mulbeginconoutnoindata", true);
        List<String> lines = query();
        assertEquals(Arrays.asList("1 1 L1 0/0 -/- 10/100", "1 1 CR-101 5/60 -/- 15/160", "1 1 CR-102 -/- 8/80 7/80",
                "1 1 L2 5/60 8/80 7/80"), lines.subList(0, 4));
        assertTrue(lines.contains("1 2 L1 0/0 -/- 7/80"));
    }

    @Test
    void modifyBlocksKeepsTheSummaryOrTheDetailVariantOfEachSource() {
        // Without showDetail, the summary entities are kept. With it, the cost record, cost
        // adjustment and balance blocks switch to their subentity variants. With showDetail on and
        // no cal_costrecord_subentity block, modifyBlocks throws KDBizException.
        assertEquals(Arrays.asList("cal_costrecord", "cal_costadjustbill", "cal_stdcostdiffbill", "cal_balance",
                "cal_balance", "cal_initbill"), blocks(false, true));
        assertEquals(Arrays.asList("cal_costrecord_subentity", "cal_costadjust_subentity", "cal_stdcostdiffbill",
                "cal_balance_subentity", "cal_balance_subentity", "cal_initbill"), blocks(true, true));
        assertThrows(KDBizException.class, () -> blocks(true, false));
    }

    /** The source entities of the enabled blocks modifyBlocks leaves for Jan and Feb 2024. */
    private List<String> blocks(boolean showDetail, boolean withDetailRecords) {
        ReportConf conf = new ReportConf();
        conf.getBigTableColConf().add(new BigTableColConf("yearshow", "A"));
        String[][] sources = {{"cal_costrecord", null}, {"cal_costrecord_subentity", null}, {"cal_costadjustbill", null},
            {"cal_costadjust_subentity", null}, {"cal_stdcostdiffbill", "\"cal_costadjust_subentity\""},
            {"cal_stdcostdiffbill", "\"cal_costadjust_subentity_detail\""}, {"cal_balance", null},
            {"cal_balance_subentity", null}, {"cal_bal", null}, {"cal_initbill", "\"initbalance\""},
            {"cal_initbill", "\"initbalancedetail\""}};
        for (String[] source : sources) {
            // withDetailRecords false leaves out only the cal_costrecord_subentity block.
            if (withDetailRecords || !"cal_costrecord_subentity".equals(source[0])) {
                SrcBlockConf block = new SrcBlockConf();
                block.setSrcEntity(source[0]);
                if (source[1] != null) {
                    // cal_stdcostdiffbill and cal_initbill each appear in two blocks that differ
                    // only by this JSON-quoted bizentityobject value. Each shows up once in the
                    // kept lists.
                    block.getDefVals().put("bizentityobject", source[1]);
                }
                conf.getSrcBlockConf().add(block);
            }
        }
        StockDetailRptParam param = new StockDetailRptParam();
        param.setShowDetail(showDetail);
        param.setPeriodNumber(Arrays.asList(202401, 202402));
        Map<String, Object> custom = new HashMap<>();
        // Here the param is keyed by the form plugin's class name, whereas the host-driven reports
        // key theirs by the param class.
        custom.put(StockDetailNewRptFormPlugin.class.getName(), param);
        ReportDataCtx ctx = new ReportDataCtx(custom, conf);
        StockDetailRptResourceCfg handle = new StockDetailRptResourceCfg();
        // setupCtx and modifyBlocks run on the same ctx, whose conf is read back below.
        handle.setupCtx(ctx);
        handle.modifyBlocks(conf.getSrcBlockConf(), ctx);
        List<String> kept = new ArrayList<>();
        for (SrcBlockConf block : ctx.getReportConf().getSrcBlockConf()) {
            // Only blocks that are still enabled once modifyBlocks has run are listed.
            if (block.isEnbale()) {
                kept.add(block.getSrcEntity());
            }
        }
        return kept;
    }

    @Test
    void aBillTypeFilterOnBothDirectionsKeepsReceiptsAndIssues() {
        List<String> all = query();
        // The bill-type filter names both directions. Re-running the query with it keeps receipt
        // CR-101 and issue CR-102, and as many rows as the unfiltered query.
        host.lastQueryParam().getFilter().setCommonFilter(new QFilter("calbilltype", "in", Arrays.asList("IN", "OUT")));
        StockDetailRptQuery query = new StockDetailRptQuery();
        query.setSettings(host.settings().getJson());
        List<String> billnos = new ArrayList<>();
        query.query(host.lastQueryParam(), null).forEach(row -> billnos.add(row.getString("billno")));
        assertTrue(billnos.containsAll(Arrays.asList("CR-101", "CR-102")), billnos.toString());
        assertEquals(all.size(), billnos.size());
    }
}
