/*
 * Opens the daily stock detail report on a JSON data file before each test. Each query builds a
 * StockDetailDailyRptParam from a JSON fragment, hands it to the host and flattens the rows into
 * short text lines for comparison. Export is checked through the report's query class, using the
 * host's settings and last query param, before and after the value on cal_dbparam's first row is
 * set to true.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.ReportHost;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.EntityStore;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.query.StockDetailDailyRptQuery;

/**
 * The daily stock detail report as the host runs it: the custom param handed in, the engine under
 * the report's query plugin and handle.
 */
class StockDetailDailyRptTest {

    /**
     * Every query shares this range: cost account 100 up to 20 January. Each test adds beginDate
     * and, optionally, billno.
     */
    private static final String RANGE = "\"costAccountIds\": [100], \"endDate\": \"2024-01-20\"";

    private ReportHost host;

    @BeforeEach
    void open() throws Exception {
        host = ReportHost.open("cal_stockdetaildailyrpt", Paths.get("example/stockdetaildaily-data.json"));
    }

    private List<Row> query(String values) {
        // The fragment is wrapped in braces after RANGE. For example, "beginDate": "2024-01-10"
        // becomes {"costAccountIds": [100], "endDate": "2024-01-20", "beginDate": "2024-01-10"}.
        // It is set on the host before each query.
        host.customParam(StockDetailDailyRptParam.class.getName(),
                JSON.parseObject("{" + RANGE + ", " + values + "}", StockDetailDailyRptParam.class));
        return rows(host.query());
    }

    private static List<Row> rows(DataSet data) {
        List<Row> rows = new ArrayList<>();
        data.forEach(rows::add);
        return rows;
    }

    /** Material, bill number (the caption on opening and subtotal rows), closing qty/amount. */
    private static List<String> lines(List<Row> rows) {
        List<String> lines = new ArrayList<>();
        for (Row row : rows) {
            // Opening and subtotal rows carry no billno, so their billtypename caption is shown in
            // that place instead.
            String bill = row.getString("billno") == null ? row.getString("billtypename") : row.getString("billno");
            lines.add(row.get("material") + " " + bill + " " + figures(row, "periodendqty", "periodendamount"));
        }
        return lines;
    }

    private static String figures(Row row, String... fields) {
        List<String> values = new ArrayList<>();
        for (String field : fields) {
            // Trailing zeros are stripped before toPlainString, so 12.00 prints as "12" and 120
            // prints as "120" rather than "1.2E+2".
            values.add(row.getBigDecimal(field).stripTrailingZeros().toPlainString());
        }
        return String.join("/", values);
    }

    @Test
    void queryGivesOpeningBillRowsWithRunningBalanceAndSubtotalAndExportIsGated() {
        List<Row> rows = query("\"beginDate\": \"2024-01-10\"");
        // The running balance for material 1 opens at 12/120. PI-02 raises it to 18/186, SO-02
        // lowers it to 13/134, and CA-01 changes only the amount, to 13/140. The subtotal repeats
        // the last closing figure.
        assertEquals(List.of("1 期初余额 12/120", "1 PI-02 18/186", "1 SO-02 13/134", "1 CA-01 13/140", "1 小计 13/140",
                "2 期初余额 5/60", "2 SO-02 3/36", "2 小计 3/36"), lines(rows));
        // The subtotal's in 6/72 and out 5/52 reconcile the balance: 12 + 6 - 5 = 13 and 120 + 72
        // - 52 = 140.
        assertEquals("6/72/5/52", figures(rows.get(4), "periodinqty", "periodinamount", "periodoutqty", "periodoutamount"));

        StockDetailDailyRptQuery export = new StockDetailDailyRptQuery();
        export.setSettings(host.settings().getJson());
        // Export gives null while the cal_dbparam value is unset. Once it is true, export gives 8
        // rows, as many as the query's lines.
        assertNull(export.export(host.lastQueryParam(), null));
        EntityStore.get().rows("cal_dbparam").get(0).put("value", true);
        assertEquals(8, rows(export.export(host.lastQueryParam(), null)).size());
    }

    @Test
    void billsBookedBeforeTheFirstDayFoldIntoTheOpeningRow() {
        List<String> rows = lines(query("\"beginDate\": \"2024-01-15\""));
        // From 15 January, PI-02 falls before the first day, so the opening is 18/186, the same as
        // the closing after PI-02 in the query that starts on the 10th.
        assertEquals(List.of("1 期初余额 18/186", "1 SO-02 13/134", "1 CA-01 13/140", "1 小计 13/140"), rows.subList(0, 4));
        assertEquals("2 期初余额 5/60", rows.get(4));
    }

    @Test
    void billNumberFilterKeepsThatBillAndDropsMaterialsWithoutIt() {
        // The bill number is padded with spaces, and it still matches PI-02. Material 2 has no
        // such bill and drops out, leaving an opening row, the bill row and a subtotal.
        List<String> rows = lines(query("\"beginDate\": \"2024-01-10\", \"billno\": \" PI-02 \""));
        assertEquals(3, rows.size());
        assertEquals("1 PI-02", rows.get(1).substring(0, 7));
        assertEquals("1 小计", rows.get(2).substring(0, 4));
    }
}
