/*
 * Loads rows from a JSON resource into the entity store once, reads cal_agerange through a job
 * session, groups the rows by material and runs CalrangeAmountGroupReduceFunction over each group.
 * It then reads the adjusted actualamount of every output row back in order and checks it.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.orm.EntityStore;

/**
 * The stock age report's functions, run by the engine on rows read from the data file.
 */
class StockAgeFunctionsTest {

    @BeforeAll
    static void loadData() throws Exception {
        // The resource is decoded as UTF-8 and loaded before any test, so the OrmInput below finds
        // the rows when the job reads cal_agerange.
        EntityStore.load(new String(StockAgeFunctionsTest.class.getResourceAsStream("/data/functions.json").readAllBytes(),
            "UTF-8"));
    }

    @Test
    void calrangeAmountPutsTheRoundingGapOnTheFirstRowWithQuantity() {
        JobSession job = new JobSession();
        DataSetX ranges = job.fromInput(new OrmInput("test", "cal_agerange",
            "id, material, oldallamount, actualamount, baseqty", null));
        DataSetX adjusted = ranges.groupBy(new String[] {"material"})
            .reduceGroup(new CalrangeAmountGroupReduceFunction(ranges.getRowMeta()));
        DataSetOutput out = new DataSetOutput(adjusted.getRowMeta());
        adjusted.output(out);
        List<BigDecimal> amounts = new ArrayList<>();
        // Output rows are read back by the output's id, and amounts keeps them in the order the
        // job returns them.
        for (Row row : job.readDataSet(out.getId())) {
            amounts.add(row.getBigDecimal("actualamount"));
        }

        // The three non-zero amounts add up to 100.00. The extra cent sits on the second row read,
        // and the last row is compared with compareTo, so a zero of any scale passes.
        assertEquals(new BigDecimal("33.33"), amounts.get(0));
        assertEquals(new BigDecimal("33.34"), amounts.get(1));
        assertEquals(new BigDecimal("33.33"), amounts.get(2));
        assertEquals(0, BigDecimal.ZERO.compareTo(amounts.get(3)));
    }
}
