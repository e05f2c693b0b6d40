/*
 * Runs the stock age report through the host on one data file. The tests set key and quantity
 * columns, query, and turn each returned row into a text of totals and per-age-group quantities
 * and amounts. They also drive the panel's defaults, its age-group entry with its reserved rows,
 * scheme loading, and the param the query hands over.
 */
package kd.fi.cal.report.newreport.stockagelrpt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.ReportHost;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;

/**
 * The stock age report as the host runs it, on the example data: stock of M001 on 2024-05-31 is
 * the April closing 40 (init bill 10 of 04-01, receipt 30 of 04-16) plus the receipt 60 of 05-20,
 * less the issue 5 of 05-25, valued 988 after an adjustment of 38 (10.4 each), with 10 moved from
 * warehouse 301 to 302 on 05-10; M002 is 20 (100) from before the system's start.
 */
class StockAgeReportTest {

    private static final String FORM = "cal_stock_age_newrpt";
    /**
     * The quantity and amount columns shown; open() sets them with material as the only key
     * column.
     */
    private static final String QTY_COLS = "baseqty,actualqty,actualamount,standardamount,standardbaseqty";

    /**
     * A host showing material plus the quantity columns, the setup most queries here share.
     */
    private static ReportHost open() throws IOException {
        ReportHost host = ReportHost.open(FORM, Paths.get("example/stockage-data.json"));
        host.set("showkeycols", "material");
        host.set("showqtycols", QTY_COLS);
        return host;
    }

    /** Rows by material number (and material group): "qty amount | group 0 qty amount | …". */
    private static Map<String, String> rows(DataSet data, int groups) {
        // The key joins the material number, "@" plus the group and "/" plus the warehouse, each
        // only when the row has that field. A row with a group but no material number gets the key
        // "@601".
        Map<String, String> rows = new LinkedHashMap<>();
        for (Row row : data.copy()) {
            boolean material = row.getRowMeta().getFieldIndex("materialnumber", false) >= 0;
            boolean group = row.getRowMeta().getFieldIndex("materialgroup", false) >= 0;
            boolean warehouse = row.getRowMeta().getFieldIndex("warehouse", false) >= 0;
            String key = (material ? row.getString("materialnumber") : "") + (group ? "@" + row.get("materialgroup") : "")
                + (warehouse ? "/" + row.get("warehouse") : "");
            // Total qty and amount first, then one " | qty amount" part per age group, for as many
            // groups as the caller names.
            StringBuilder text = new StringBuilder(num(row, "baseqty") + " " + num(row, "amount"));
            for (int i = 0; i < groups; i++) {
                text.append(" | ").append(num(row, "range" + i + "qty")).append(' ').append(num(row, "range" + i + "amount"));
            }
            rows.put(key, text.toString());
        }
        return rows;
    }

    private static String num(Row row, String field) {
        // Strips trailing zeros for exact text comparison; toPlainString keeps 100.00 as "100"
        // instead of "1E+2".
        return ((BigDecimal) row.get(field)).stripTrailingZeros().toPlainString();
    }

    /**
     * Each age group as name/interval days, separated by spaces.
     */
    private static String entry2(ReportHost host) {
        StringBuilder text = new StringBuilder();
        for (DynamicObject row : host.model().getEntryEntity("entry2")) {
            text.append(row.get("invagegroup")).append('/').append(row.get("intervaldays")).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    void queryAgesTheStockOnHandWithSumRowsPerAccountAndPerMaterialGroup() throws IOException {
        ReportHost host = open();
        // M001 holds 95 = 40 + 60 − 5, worth 95 × 10.4 = 988. The first group has 60 (624) and the
        // second 35 (364). M002's 20 (100) falls wholly into the last group, and the total row
        // adds both: 115 and 1088.
        Map<String, String> rows = rows(host.query(), 2);
        assertEquals("95 988 | 60 624 | 35 364", rows.get("M001"));
        assertEquals("20 100 | 0 0 | 20 100", rows.get("M002"));
        assertEquals("115 1088 | 60 624 | 55 464", rows.get("合计"));

        // With material-group sums, each group's rows are followed by that group's total row, and
        // group 602 comes first.
        host.set("materialclasssum", true);
        assertEquals("[M002@602, 合计@602, M001@601, 合计@601]", rows(host.query(), 2).keySet().toString());
        // Only sum rows remain, keyed by group alone and holding the same figures as the material
        // rows above.
        host.set("onlyshowsumrow", true);
        rows = rows(host.query(), 2);
        assertEquals("95 988 | 60 624 | 35 364", rows.get("@601"));
        assertEquals("20 100 | 0 0 | 20 100", rows.get("@602"));
    }

    @Test
    void aPanelQueriedAsItOpensShowsEachColumnOnce() throws IOException {
        // Queries right as the panel opens, without open()'s column settings. The column line must
        // list each column once, with age groups range0 and range1 each holding qty and amount.
        ReportHost host = ReportHost.open(FORM, Paths.get("example/stockage-data.json"));
        assertEquals("95 988 | 60 624 | 35 364", rows(host.query(), 2).get("M001"));
        assertTrue(host.output().contains("columns: costaccount, material, materialmodel, baseunit, calorg, calrange, "
            + "materialnumber, baseqty, actualamount, standardamount, amount, range0(range0qty, range0amount), "
            + "range1(range1qty, range1amount)\n"), host.output());
    }

    @Test
    void panelFillsDefaultsCascadesKeepsTheAgeGroupsAndHandsOverTheParam() throws IOException {
        ReportHost host = ReportHost.open(FORM, Paths.get("example/stockage-data.json"));
        // Defaults: costing org 100, book 200, local currency 1 and an end date.
        assertTrue(host.panel().startsWith("mulcalorg=[100], mulcostaccount=[200], localcurrency=1, enddate=2024-05-31"));
        // Two groups by default: the first spans 31 days (0 to 30) and the last, open-ended one
        // carries 0.
        assertEquals("0到30天/31 31天及以上/0", entry2(host));
        // entry1 starts with five rows, and row 4 holds a fixed biz type.
        assertEquals(5, host.model().getEntryRowCount("entry1"));
        assertEquals(688869896687512576L, ((DynamicObject) host.model().getValue("biztypeentry", 4)).getPkValue());

        // The warehouse is set before the storage org, and changing the org clears it.
        host.set("mulwarehouse", new Long[] {301L}).set("mulstorageorg", new Long[] {101L});
        assertTrue(((DynamicObjectCollection) host.model().getValue("mulwarehouse")).isEmpty());
        assertEquals("calorg in (100L)", host.f7("mulcostaccount").getListFilterParameter().getFilter().toString());
        // Changing the bill type in row 0 clears that row's biz type.
        host.set("billtypeentry", 800L, 0);
        assertNull(host.model().getValue("biztypeentry", 0));

        // Giving row 1 an interval of 30 splits the groups into 0–30 (31 days), 31–60 (30) and 61
        // and above (0).
        host.set("intervaldays", 30, 1);
        assertEquals("0到30天/31 31到60天/30 61天及以上/0", entry2(host));
        FieldProp entry2 = new FieldProp("entry2", "entry2");
        // Row index 1 is one of the two reserved rows, so beforeDeleteRow throws KDBizException;
        // index 2 passes.
        KDBizException refused = assertThrows(KDBizException.class,
            () -> host.plugin().beforeDeleteRow(new BeforeDeleteRowEventArgs(entry2, new int[] {1})));
        assertEquals("第一行和第二行为保留行，不能删除。", refused.getMessage());
        host.plugin().beforeDeleteRow(new BeforeDeleteRowEventArgs(entry2, new int[] {2}));
        // The row leaves the entry between the two events. afterDeleteRow then turns the remaining
        // last row, 30 days, into the open-ended group with 0.
        host.model().getEntryEntity("entry2").remove(2);
        host.plugin().afterDeleteRow(new AfterDeleteRowEventArgs(entry2, new int[] {2}));
        assertEquals("0到30天/31 31天及以上/0", entry2(host));

        // A saved scheme with one non-counted pair, bill type 800 and biz type 900, and intervals
        // 31, 30 and null. Loading it rebuilds three groups with the null shown as 0, and cuts
        // entry1 to that one row.
        DynamicObject scheme = new DynamicObject();
        DynamicObjectCollection notCounted = new DynamicObjectCollection();
        DynamicObject billType = new DynamicObject();
        billType.set("id", 800L);
        DynamicObject bizType = new DynamicObject();
        bizType.set("id", 900L);
        DynamicObject notCountedRow = notCounted.addNew();
        notCountedRow.set("billtypeentry", billType);
        notCountedRow.set("biztypeentry", bizType);
        scheme.set("entry1", notCounted);
        DynamicObjectCollection groups = new DynamicObjectCollection();
        for (Integer days : new Integer[] {31, 30, null}) {
            groups.addNew().set("intervaldays", days);
        }
        scheme.set("entry2", groups);
        host.plugin().loadOtherEntryFilter(scheme);
        assertEquals("0到30天/31 31到60天/30 61天及以上/0", entry2(host));
        assertEquals(1, host.model().getEntryRowCount("entry1"));

        // With no end date the query is refused.
        host.set("enddate", null);
        assertNull(host.query());
        assertTrue(host.view().getMessages().contains("tip: 请填写截止日期。"));
        // After the fields are restored, the param carries the intervals as the strings 31, 30 and
        // 0, the group names joined by commas, and the pair as 800:900. The interval start date is
        // 61 days (31 + 30) before the end date, at 23:59:59.
        host.set("enddate", "2024-05-31").set("showkeycols", "material").set("showqtycols", QTY_COLS);
        host.query();
        StockAgeReportBplatParam param = (StockAgeReportBplatParam) host.lastQueryParam().getCustomParam()
            .get(StockAgeReportBplatParam.class.getName());
        assertArrayEquals(new String[] {"31", "30", "0"}, param.getIntervalDays());
        assertEquals("0到30天,31到60天,61天及以上", param.getSbInvageGroup().toString());
        assertEquals("800:900", param.getNostatistical());
        assertEquals(202405, param.getStartPeriod());
        assertEquals("2024-03-31 23:59:59", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(param.getIntervalStartDate()));
    }

    @Test
    void aReceiptElevenDaysOldIsInTheFirstGroupAndTheGroupsAddUpToTheStock() throws IOException {
        ReportHost host = open();
        host.set("intervaldays", 30, 1);
        // Three groups this time: 31 days, 30 days, then the open-ended rest.
        Map<String, String> rows = rows(host.query(), 3);
        // 05-20 is 11 days before 05-31: the 60 received then are 0 to 30 days old; of the 40
        // received in April (31 to 60 days) 35 are left, and nothing is older.
        assertEquals("95 988 | 60 624 | 35 364 | 0 0", rows.get("M001"));
        assertEquals("20 100 | 0 0 | 0 0 | 20 100", rows.get("M002"));
        for (String row : rows.values()) {
            // Removes the bars and splits into numbers: parts 0 and 1 are the totals, and from
            // index 2 each pair is one group's qty and amount, which must add up to the totals.
            String[] parts = row.replace("|", "").trim().split("\\s+");
            BigDecimal qty = BigDecimal.ZERO;
            BigDecimal amount = BigDecimal.ZERO;
            for (int i = 2; i < parts.length; i += 2) {
                qty = qty.add(new BigDecimal(parts[i]));
                amount = amount.add(new BigDecimal(parts[i + 1]));
            }
            assertEquals(0, qty.compareTo(new BigDecimal(parts[0])), row);
            assertEquals(0, amount.compareTo(new BigDecimal(parts[1])), row);
        }
    }

    @Test
    void aTransferIsAReceiptOnlyWhereTheShownKeysOfItsTwoSidesDiffer() throws IOException {
        ReportHost host = open();
        // With warehouse as a key, the 10 moved from 301 count as a receipt at 302, aged into the
        // first group (10 × 10.4 = 104). 301 keeps 85 = 95 − 10, with 25 (260) in the second
        // group.
        host.set("showkeycols", "material,warehouse");
        Map<String, String> rows = rows(host.query(), 2);
        assertEquals("85 884 | 60 624 | 25 260", rows.get("M001/301"));
        assertEquals("10 104 | 10 104 | 0 0", rows.get("M001/302"));
    }

    @Test
    void theFirstGroupRefusesZeroDaysAndKeepsItsInterval() throws IOException {
        ReportHost host = open();
        // Zero days for the first group gives an error and the entry keeps 31, so the query still
        // sends "31,0".
        host.set("intervaldays", 0, 0);
        assertTrue(host.view().getMessages().contains("error: 请完善间隔天数。"), host.view().getMessages().toString());
        assertEquals("0到30天/31 31天及以上/0", entry2(host));
        host.query();
        assertEquals("31,0", host.lastQueryParam().getFilter().getString("intervaldays"));
    }
}
