package kd.fi.cal.report.newreport.stockcostgatherrpt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.ReportHost;
import kd.bos.algo.Row;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.report.newreport.stockcostgatherrpt.query.StockCostGatherQueryPlugin;

/**
 * The stock cost-by-type summary (cal_stockcostgather_rpt) over 10 to 31 January 2024 on
 * example/stockcostgather-data.json: balances of December 2023 and January 2024 in cal_bal (Steel's
 * (1) in two cost element rows), cost records from December to February, a cost adjustment and a
 * standard cost difference in book 200, and Steel in book 201.
 */
class StockCostGatherReportTest {

    private static final String[] COLS = {"bgn_qty", "bgn_amount", "in_qty", "in_amount", "out_qty", "out_amount", "adj_amount"};

    @Test
    void oneRowPerShownKeyOpeningFromTheStartPeriodsBalanceAndTheHeadFiltersApply() throws Exception {
        EntityStore.load(Paths.get("example/stockcostgather-data.json"));
        StockCostGatherRptParam param = new StockCostGatherRptParam();
        param.setStartDate(java.sql.Date.valueOf("2024-01-10"));
        param.setEndDate(java.sql.Date.valueOf("2024-01-31"));
        ReportHost host = ReportHost.open("cal_stockcostgather_rpt").customParam(StockCostGatherRptParam.class.getName(), param);
        host.set("showkeycols", "calorg,costaccount,material,invstatus,invtype,mversion");
        // Framed by commas, so every column name, the first and last included, sits between two
        // commas.
        host.set("showqtycols", "," + String.join(",", COLS) + ",");
        List<Row> rows = new ArrayList<>();
        host.query().forEach(rows::add);
        // Steel's opening: December's closing (100, 800 + 200) and the records of 1 to 9 January
        // (receipt 10 for 110, standard cost difference -5); January's balance and December's
        // record count nowhere.
        String[][] expected = {{"110", "1105", "20", "220", "30", "315", "12"}, {"10", "200", "0", "0", "5", "100", "0"},
            {"50", "500", "4", "48", "0", "0", "0"}};
        // Steel's opening amount 1105 is 800 + 200 from December plus 110 - 5 from the records
        // before the start date. The row order must match the expected order.
        assertEquals(expected.length, rows.size());
        for (int r = 0; r < expected.length; r++) {
            for (int i = 0; i < COLS.length; i++) {
                // compareTo, not equals, so a value held at a different scale still matches.
                assertEquals(0, new BigDecimal(expected[r][i]).compareTo(rows.get(r).getBigDecimal(COLS[i])), COLS[i] + " of " + rows.get(r));
            }
        }

        // Adds a head filter to the param the host last ran, then reruns only the query plugin on
        // it.
        host.lastQueryParam().getFilter().getHeadFilters().add(new QFilter("material", "=", "Steel"));
        StockCostGatherQueryPlugin query = new StockCostGatherQueryPlugin();
        query.setSettings(host.settings().getJson());
        List<Row> steel = new ArrayList<>();
        query.query(host.lastQueryParam(), null).forEach(steel::add);
        // The material filter reaches the balance side with its property rewritten to
        // material.name.
        assertEquals("material.name", param.getBalanceHeadFilters().get(0).getProperty());
        assertEquals(2, steel.size());
        // Steel's second row opens with the same 50 as the third row of the full run.
        assertEquals(0, new BigDecimal("50").compareTo(steel.get(1).getBigDecimal("bgn_qty")));
    }
}
