/*
 * Runs the estimate detail, sale detail, estimate summary, sale summary and inventory account
 * panels through the host on one data file. Each test opens panels, sets fields, and either checks
 * the cascades and list filters or queries and reads the param object the panel puts into the
 * query param's custom params. Rows come from showRows rather than from a query, so drill-downs,
 * bill links and printing can be checked against known values.
 */
package kd.fi.cal.report.newreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.ReportHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.report.ReportShowParameter;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;
import kd.fi.cal.report.newreport.invaccountrpt.InvAccountRptParam;

/**
 * The estimate detail and summary panels and the inventory account panel as the host joins them.
 * They have no query side, so the tests put the rows a query would give into the report list.
 */
class EstimateInvAccountPanelsTest {

    /**
     * The one data file that every panel in these tests opens on.
     */
    private static final Path DATA = Paths.get("example/estimate-data.json");

    /**
     * Opens a new host for the given form; a test may hold several of them at once.
     */
    private static ReportHost open(String formId) throws Exception {
        return ReportHost.open(formId, DATA);
    }

    /** Gives the report list these rows, values in the order of the comma-separated columns. */
    private static void showRows(ReportHost host, String columns, Object[]... rows) {
        // One ordered map per row: the map's size before each put is the index of the next value,
        // so the i-th column name takes row[i]. With "a,b" and {1, 2} the map is a=1, b=2; a row
        // shorter than the column list throws ArrayIndexOutOfBoundsException.
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object[] row : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String key : columns.split(",")) {
                values.put(key, row[values.size()]);
            }
            list.add(values);
        }
        host.listRows(list);
    }

    /**
     * Looks the param up by the full class name of its type; null when the panel put none, for
     * example when the query was refused.
     */
    private static Object handedOver(ReportHost host, Class<?> paramClass) {
        return host.lastQueryParam().getCustomParam().get(paramClass.getName());
    }

    /**
     * The primary key of a base-data field; an empty field makes getPkValue throw
     * NullPointerException.
     */
    private static Object pk(ReportHost host, String key) {
        return ((DynamicObject) host.model().getValue(key)).getPkValue();
    }

    @Test
    void panelsOpenWithDefaultsFollowTheirCascadesAndFilterTheirLists() throws Exception {
        // The start period defaults to 1002. Choosing costing org 110 selects its book 210, moves
        // the end period to 1003 and narrows the storage-org list to 111.
        ReportHost dtl = open("cal_stockestimate_dtl_rpt");
        assertEquals(1002L, pk(dtl, "startperiod"));
        dtl.set("mulcalorg", new Object[] {110L});
        assertEquals("[210]", ReportHost.describe(dtl.model().getValue("mulcostaccount")));
        assertEquals(1003L, pk(dtl, "endperiod"));
        assertEquals("id in (111L)", dtl.f7("mulstorageorg").getListFilterParameter().getFilter().toString());
        // The sale detail panel's bill-type picker filters on number, not on id.
        assertEquals("number in (43L)", open("cal_saledetail_newrpt").f7("mulbilltype")
            .getListFilterParameter().getFilter().toString());

        // The inventory panel opens with storage orgs 101 and 102. Choosing warehouse 301 and then
        // book 210 resets the storage orgs to 111 and leaves the warehouse list empty.
        ReportHost inv = open("cal_invaccount_newrpt");
        assertEquals("[101, 102]", ReportHost.describe(inv.model().getValue("mulstorageorg")));
        inv.set("mulwarehouse", new Object[] {301L});
        inv.set("costaccount", 210L);
        assertEquals("[111]", ReportHost.describe(inv.model().getValue("mulstorageorg")));
        assertEquals("[]", ReportHost.describe(inv.model().getValue("mulwarehouse")));
        // A caller outside this project opens the panel on its book and costing org.
        assertTrue(ReportHost.run(Paths.get("example/invaccount.json"))
            .startsWith("open cal_invaccount_newrpt\npanel: costaccount=210, mulstorageorg=[111],"));
    }

    @Test
    void verifyQueryChecksTheFilterAndHandsOverTheParam() throws Exception {
        ReportHost dtl = open("cal_stockestimate_dtl_rpt");
        // Books 200 and 201 have different period types and are refused together.
        dtl.set("mulcostaccount", new Object[] {200L, 201L});
        assertNull(dtl.query());
        assertTrue(dtl.view().getMessages().contains("tip: 所选账簿的期间类型不一致，不能同时选择。"));
        dtl.set("mulcostaccount", new Object[] {200L});
        // Between beginInit and endInit the start period is set without the change handling that
        // would move the end period, so the query sees a start after the end and gives the order
        // tip.
        dtl.model().beginInit();
        dtl.model().setValue("startperiod", 1003L);
        dtl.model().endInit();
        dtl.query();
        assertTrue(dtl.view().getMessages().contains("tip: 结束期间必须大于等于开始期间。"));

        ReportHost sale = open("cal_saledetail_newrpt");
        // Only group 401 is chosen, yet the handed-over set holds 401 and 402, together with track
        // number 801 and the date range of the chosen period.
        sale.set("mulwarehsgroup", new Object[] {401L});
        sale.set("tracknumber", 801L);
        sale.set("mulmatcategory", new Object[] {851L});
        sale.query();
        // The param travels with the query param, which the host caches and sends on.
        Object handed = handedOver(sale, EstimateDtlRptParam.class);
        // Writing to a throwaway stream throws NotSerializableException if any field of the param
        // cannot be serialized.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(handed);
        String param = ReportHost.describe(handed);
        assertTrue(param.contains("startDate=2024-02-01, endDate=2024-02-29"), param);
        assertTrue(param.contains("warehsGroupSet=[401, 402]") && param.contains("trackNumberId=801"), param);

        ReportHost inv = open("cal_invaccount_newrpt");
        inv.set("costaccount", 210L);
        // An end date whose period lies before the book's start period is refused. A later date
        // passes, and the param gets that date at 23:59:59, end period 1003 (202403) and begin
        // period 202402.
        inv.set("enddate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-15"));
        inv.query();
        assertTrue(inv.view().getMessages().contains("tip: 截止日期对应的期间必须在账簿的启用期间之后。"));
        inv.set("enddate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05"));
        inv.query();
        param = ReportHost.describe(handedOver(inv, InvAccountRptParam.class));
        assertTrue(param.contains("endDate=2024-03-05 23:59:59, endPeriodId=1003, endPeriod=202403, "
            + "beginPeriod=202402"), param);
    }

    @Test
    void anOpeningBalanceQueryRunsWithoutAnEndDateFromTheStartPeriod() throws Exception {
        ReportHost inv = open("cal_invaccount_newrpt");
        // With isinit set and no end date, the end period falls back to 1001 (202401), the begin
        // period equals it and endDate stays null.
        inv.set("isinit", true);
        inv.query();
        String param = ReportHost.describe(handedOver(inv, InvAccountRptParam.class));
        assertTrue(param.contains("endDate=null, endPeriodId=1001, endPeriod=202401, beginPeriod=202401, init=true"),
            param);
    }

    @Test
    void summaryKeyColumnsAndTheMaterialDrillDown() throws Exception {
        // Choosing warehouse alone pulls in the columns it rests on: calorg, material,
        // costaccount, warehousegroup and storageorgunit, in that order after it.
        ReportHost sum = open("cal_stockestimate_sumrpt");
        sum.set("showkeycols", ",warehouse,");
        assertEquals(",warehouse,calorg,material,costaccount,warehousegroup,storageorgunit,",
            sum.model().getValue("showkeycols"));
        // Material group as the only key column disables the sum-key field.
        sum.set("showkeycols", ",materialgroup,");
        assertTrue(sum.panel().contains("disabled: sumkeycols"));
        // With keys owner, warehousegroup and lot, and sum rows only, the handed-over param's sum
        // keys come out as material alone.
        sum.set("showkeycols", ",owner,warehousegroup,lot,");
        sum.set("onlyshowsumrow", true);
        // One shown row whose warehouse group is null; the drill-down filter below ends with
        // onlyqueryemptygroup=true and the row's lot.
        showRows(sum, "calorg,costaccount,period,material,"
            + "owner,storageorgunit,warehousegroup,lot",
            new Object[] {100L, 200L, 1002L, 1L, 100L, 101L, null, "LOT-1"});
        sum.query();
        String param = ReportHost.describe(handedOver(sum, EstimateSumRptParam.class));
        assertTrue(param.contains("sumKeyCols=[material], onlyShowSumRow=true"), param);

        // Clicking the material of row 0 opens the estimate detail report, filtered to that row's
        // org, book, single period (start equals end), owner and material range.
        sum.click("material", 0);
        ReportShowParameter detail = (ReportShowParameter) sum.view().getShownForms().get(0);
        assertEquals("cal_stockestimate_dtl_rpt", detail.getFormId());
        String filter = ReportHost.describe(detail.getReportQueryParam().getFilter());
        assertTrue(filter.contains("mulcalorg=[100], mulcostaccount=[200], startperiod=1002, endperiod=1002"),
            filter);
        assertTrue(filter.contains("mulowner=100") && filter.contains("mulmaterial=[1], materialto=1"), filter);
        assertTrue(filter.endsWith("onlyqueryemptygroup=true, lot=LOT-1}"), filter);
        // Follows the shown form and queries it. The detail param turns the filter into ids:
        // storage org 101 taken from the row, material 1 as both the lower and the upper bound,
        // owner 100.
        ReportHost followed = sum.follow();
        followed.query();
        String detailParam = ReportHost.describe(handedOver(followed, EstimateDtlRptParam.class));
        assertTrue(detailParam.contains("storageOrgIds=[101]") && detailParam.contains("materialIds=[1], materialToId=1")
            && detailParam.contains("ownerIds=[100]"), detailParam);

        ReportHost sale = open("cal_salesum_newrpt");
        // With track number as a key column, the drill-down's common filter names
        // tracknumber.number.
        sale.set("showkeycols", ",tracknumber,");
        showRows(sale, "calorg,costaccount,period,material,"
            + "tracknumber", new Object[] {100L, 200L, 1002L, 1L, 801L});
        sale.query();
        sale.click("material", 0);
        Map<String, Object> open = sale.view().getShownForms().get(0).getCustomParams();
        assertTrue(open.get("commonfs").toString().contains("tracknumber.number"), open.toString());
    }

    @Test
    void billLinksOpenTheBillAndPrintTakesTheTemplate() throws Exception {
        // Three bill rows on one book. PI-1 opens a cost record subentity (5001), DIF-1 opens a
        // standard cost difference bill (7001), and PI-2 opens nothing.
        ReportHost dtl = open("cal_stockestimate_dtl_rpt");
        showRows(dtl, "billno,costaccount", new Object[] {"PI-1", 200L},
            new Object[] {"DIF-1", 200L}, new Object[] {"PI-2", 200L});
        dtl.query();
        dtl.click("billno", 0).click("billno", 1).click("billno", 2);
        assertTrue(dtl.output().contains("click billno row 0\nopened form cal_costrecord_subentity: pk=5001"));
        assertTrue(dtl.output().contains("click billno row 1\nopened form cal_stdcostdiffbill: pk=7001"));
        assertTrue(dtl.output().contains("click billno row 2\nnothing opened"));
        // Printing the estimate detail report uses template tpl-stockdtl with type report.
        assertTrue(dtl.print().startsWith("print cal_stockestimate_dtl_rpt, template tpl-stockdtl, type report"));

        ReportHost sale = open("cal_saledetail_newrpt");
        showRows(sale, "billno,costaccount", new Object[] {"SO-1", 200L});
        sale.query();
        sale.click("billno", 0);
        assertTrue(sale.output().contains("opened form cal_costrecord_subentity: pk=8001, status=VIEW"));

        ReportHost inv = open("cal_invaccount_newrpt");
        inv.set("enddate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-10"));
        // The inventory panel opens each row's bizentityobject form at its bizbillid in view
        // status. For row 1 it shows the deleted-bill tip and opens no form.
        showRows(inv, "billno,bizbillid,bizentityobject", new Object[] {"PUR-1", 9001L, "im_purinbill"},
            new Object[] {"PUR-2", 9002L, "im_purinbill"});
        inv.query();
        inv.click("billno", 0).click("billno", 1);
        assertTrue(inv.output().contains("opened form im_purinbill: pk=9001, status=VIEW"));
        assertTrue(inv.output().contains("click billno row 1\ntip: 业务单据已删除。"));

        ReportHost sum = open("cal_salesum_newrpt");
        sum.set("showkeycols", ",material,");
        showRows(sum, "material", new Object[] {1L});
        // The sale summary prints with its own template, tpl-salesum-user.
        assertTrue(sum.print().startsWith("print cal_salesum_newrpt, template tpl-salesum-user"));
    }

    @Test
    void locationNeedsItsWarehouseEvenWhenItsGroupIsShown() throws Exception {
        ReportHost sum = open("cal_salesum_newrpt");
        // Location pulls in storageorgunit and warehouse even though warehousegroup is shown; the
        // sum keys gain the same two.
        sum.set("showkeycols", ",warehousegroup,location,");
        assertEquals(",warehousegroup,location,calorg,material,costaccount,storageorgunit,warehouse,",
            sum.model().getValue("showkeycols"));
        sum.set("sumkeycols", ",warehousegroup,location,");
        assertEquals(",warehousegroup,location,storageorgunit,warehouse,", sum.model().getValue("sumkeycols"));
    }

    @Test
    void anEmptyRequiredFieldStopsTheQueryWithoutAParam() throws Exception {
        ReportHost sum = open("cal_stockestimate_sumrpt");
        sum.set("showkeycols", ",material,");
        // Clearing the costing org stops the query with the required-field tip, and no summary
        // param is put into the query param.
        sum.set("mulcalorg", null);
        assertNull(sum.query());
        assertTrue(sum.view().getMessages().contains("tip: 请检查必录项"));
        assertFalse(sum.lastQueryParam().getCustomParam().containsKey(EstimateSumRptParam.class.getName()));

        ReportHost inv = open("cal_invaccount_newrpt");
        // The inventory panel reports an empty storage org with its own tip instead of the generic
        // one.
        inv.set("mulstorageorg", null);
        inv.query();
        assertTrue(inv.view().getMessages().contains("tip: 库存组织不能为空。"));
    }
}
