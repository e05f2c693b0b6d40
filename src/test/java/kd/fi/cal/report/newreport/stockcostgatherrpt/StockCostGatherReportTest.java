package kd.fi.cal.report.newreport.stockcostgatherrpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
 * example/stockcostgather-data.json: Steel's (1) opening in two cost element rows of cal_bal, its
 * cost records, a cost adjustment and a standard cost difference, Copper's (2) opening and an issue.
 */
class StockCostGatherReportTest {

    @Test
    void blocksPutTheirFiguresIntoTheCostColumnsAndTheHeadFiltersReachTheParam() throws Exception {
        EntityStore.load(Paths.get("example/stockcostgather-data.json"));
        StockCostGatherRptParam param = new StockCostGatherRptParam();
        param.setStartDate(java.sql.Date.valueOf("2024-01-10"));
        param.setEndDate(java.sql.Date.valueOf("2024-01-31"));
        ReportHost host = ReportHost.open("cal_stockcostgather_rpt").customParam(StockCostGatherRptParam.class.getName(), param);
        host.set("showkeycols", "calorg,costaccount,material,invstatus,invtype,mversion");
        host.set("showqtycols", ",bgn_qty,bgn_amount,in_qty,in_amount,out_qty,out_amount,adj_amount,calbilltype,biztype,bookdate,");
        List<Row> rows = new ArrayList<>();
        host.query().forEach(rows::add);
        String[] cols = {"bgn_qty", "bgn_amount", "in_qty", "in_amount", "out_qty", "out_amount", "adj_amount"};
        String[][] expected = {{"110", "1105", "20", "220", "30", "315", "12"}, {"10", "200", "0", "0", "5", "100", "0"}};
        for (int m = 0; m < expected.length; m++) {
            long material = m + 1L;
            for (int i = 0; i < cols.length; i++) {
                String col = cols[i];
                BigDecimal sum = rows.stream().filter(r -> r.getLong("material") == material && r.getBigDecimal(col) != null)
                    .map(r -> r.getBigDecimal(col)).reduce(BigDecimal.ZERO, BigDecimal::add);
                assertEquals(0, new BigDecimal(expected[m][i]).compareTo(sum), col + " of material " + material);
            }
        }
        assertTrue(param.getBalanceHeadFilters().isEmpty());

        host.lastQueryParam().getFilter().getHeadFilters().add(new QFilter("material", "=", "Steel"));
        StockCostGatherQueryPlugin query = new StockCostGatherQueryPlugin();
        query.setSettings(host.settings().getJson());
        query.query(host.lastQueryParam(), null);
        assertEquals("material.name", param.getBalanceHeadFilters().get(0).getProperty());
    }
}
