/*
 * Loads the stockdiffsum example data, opens the stock turnover summary through the report host,
 * chooses its key and amount columns, and checks the query. It expects four rows and checks
 * Steel's January balances. It then checks the export, which stays empty until a database
 * parameter is switched on, and expects fewer rows once only the material is shown. The export is
 * driven by a query plug-in built outside the host from the host's settings and its last query
 * parameter.
 */
package kd.fi.cal.report.newreport.stockturnoverlrpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.ReportHost;
import kd.bos.algo.Row;
import kd.bos.orm.EntityStore;
import kd.fi.cal.report.newreport.stockturnoverlrpt.queryplugin.StockTurnOvSummaryQuery;

/**
 * The stock turnover summary (cal_stockturnover_rpt) on example/stockdiffsum-data.json: Steel's
 * balance lies in two warehouses, Copper's in one, over January and February 2024.
 */
class StockTurnOvSummaryReportTest {

    @Test
    void balanceRowsAreGroupedByTheKeyColumnsAndExportWaitsForItsParameter() throws Exception {
        // The path is relative to the working directory the tests run in.
        EntityStore.load(Paths.get("example/stockdiffsum-data.json"));
        ReportHost host = ReportHost.open("cal_stockturnover_rpt");
        // These are comma-separated field keys, and warehouse is not among them.
        host.set("showkeycols", "calorg,costaccount,material,periodnumber");
        host.set("showqtycols", ",beginstandardcost,periodbegincostdiff,periodbeginamount,periodendamount,periodendstandardcost,"
            + "periodendcostdiff,avgstock,salecost,turnrate,turndays,actualcost,standardcost,");
        List<Row> rows = new ArrayList<>();
        host.query().forEach(rows::add);
        // Two materials over January and February give the four rows expected.
        assertEquals(4, rows.size());
        Row steelJan = rows.stream().filter(r -> r.getLong("material") == 1 && r.getInteger("periodnumber") == 202401).findFirst().get();
        // Each begin and end amount is its standard cost plus its difference: 1150 + 70 = 1220 and
        // 1465 + 120 = 1585. The average stock is their mean: (1220 + 1585) / 2 = 1402.5.
        String[][] expected = {{"periodbeginamount", "1220"}, {"beginstandardcost", "1150"}, {"periodbegincostdiff", "70"},
            {"periodendamount", "1585"}, {"periodendstandardcost", "1465"}, {"periodendcostdiff", "120"}, {"avgstock", "1402.5"}};
        for (String[] e : expected) {
            // The column name is passed as the failure message, so a mismatch names the figure.
            assertEquals(0, new BigDecimal(e[1]).compareTo(steelJan.getBigDecimal(e[0])), e[0]);
        }

        StockTurnOvSummaryQuery query = new StockTurnOvSummaryQuery();
        query.setSettings(host.settings().getJson());
        // With the parameter as loaded, export returns null instead of a result.
        assertNull(query.export(host.lastQueryParam(), null));
        // Switches on the second cal_dbparam row in the loaded store; the same export call then
        // yields all four rows.
        EntityStore.get().rows("cal_dbparam").get(1).put("value", true);
        assertEquals(4, query.export(host.lastQueryParam(), null).table().rows.size());

        // Showing only the material, the balances are still grouped by all key columns of calc type A.
        host.set("showkeycols", "material");
        // Two rows are expected here, against four above.
        assertEquals(2, host.query().table().rows.size());
    }
}
