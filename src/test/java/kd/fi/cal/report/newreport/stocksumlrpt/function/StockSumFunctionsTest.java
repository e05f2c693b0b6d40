/*
 * Runs two stock-summary functions from the package on rows read from /data/functions.json, which
 * is loaded into the entity store once before any test. The first test reads cal_bal rows for one
 * cost account and material into a JobSession, groups them by material and reduces each group with
 * a list of yyyymm periods. It then writes the result to a DataSetOutput and reads it back sorted.
 * The second test groups cal_costsubelement rows by material number on a plain DataSet and keeps
 * whatever the reducer returns.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The stock summary report's functions, run by the engine on rows read from the data file.
 */
class StockSumFunctionsTest {

    @BeforeAll
    static void loadData() throws Exception {
        // The file is read as UTF-8 text once per class, so both tests query the same loaded rows.
        EntityStore.load(new String(StockSumFunctionsTest.class.getResourceAsStream("/data/functions.json").readAllBytes(),
            "UTF-8"));
    }

    @Test
    void changeBalDataCarriesClosingBalanceIntoLaterPeriods() {
        JobSession job = new JobSession();
        // The month is selected twice, as month and as period, and periodnumber is read as a
        // constant 0; the rows that come back carry 202401 and later, so the reducer is what fills
        // periodnumber.
        DataSetX bal = job.fromInput(new OrmInput("test", "cal_bal",
            "material, year(period) as year, month(period) as month, month(period) as period, 0 as periodnumber, "
                + "endperiod, periodbeginqty, periodbeginamount, periodinqty, periodinamount, periodoutqty, "
                + "periodoutamount, periodendqty, periodendamount",
            new QFilter("costaccount.id", "=", 100L).and("material", "=", 1L).toArray()));
        // Four periods are handed to the reducer, yet only three rows are expected back below.
        DataSetX spread = bal.groupBy(new String[] {"material"}).reduceGroup(
            new ChangeBalDataDataGroupReduceFunction(bal.getRowMeta(), Arrays.asList(202401, 202402, 202403, 202404)));
        DataSetOutput out = new DataSetOutput(spread.getRowMeta());
        // The result is written to the output and then read back from the job by the output's id.
        spread.output(out);
        List<Row> rows = new ArrayList<>();
        // Sorting by periodnumber puts January at index 0 and March at index 2 for the checks
        // below.
        for (Row row : job.readDataSet(out.getId()).orderBy(new String[] {"periodnumber"})) {
            rows.add(row);
        }

        assertEquals(3, rows.size());
        assertEquals(202401, rows.get(0).getInteger("periodnumber"));
        // compareTo is used because BigDecimal.equals also compares scale, so 10 and 10.00 would
        // count as different.
        assertEquals(0, new BigDecimal("10").compareTo(rows.get(0).getBigDecimal("periodinqty")));
        Row march = rows.get(2);
        assertEquals(202403, march.getInteger("periodnumber"));
        assertEquals(3, march.getInteger("month"));
        // March is expected to open at quantity 6 and amount 60, while its in quantity and out
        // amount are zero.
        assertEquals(0, new BigDecimal("6").compareTo(march.getBigDecimal("periodbeginqty")));
        assertEquals(0, new BigDecimal("60").compareTo(march.getBigDecimal("periodbeginamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(march.getBigDecimal("periodinqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(march.getBigDecimal("periodoutamount")));
    }

    @Test
    void noInOutDropsGroupsWhoseMovementsCancelOut() {
        // With a null filter and a null order, every cost subelement row is read, and the
        // material's number becomes the group key.
        DataSet rows = QueryServiceHelper.queryDataSet("test", "cal_costsubelement",
            "material.number as material, periodinqty, periodinamount, periodoutqty, periodoutamount", null, null);
        DataSet kept = rows.groupBy(new String[] {"material"})
            .reduceGroup(new PeriodCostsubelementNoInOutReFunction(rows.getRowMeta()));

        List<String> materials = new ArrayList<>();
        for (Row row : kept) {
            materials.add(row.getString("material"));
        }
        // Only M002's group is expected to survive, with both of its rows; the groups of all other
        // materials are dropped.
        assertEquals(Arrays.asList("M002", "M002"), materials);
    }
}
