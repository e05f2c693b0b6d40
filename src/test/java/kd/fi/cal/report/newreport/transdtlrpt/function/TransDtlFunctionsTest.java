/*
 * Runs two transaction-detail functions from the package on rows from /data/functions.json, which
 * is loaded into the entity store once. The first test reads source rows of three business objects
 * into a JobSession and maps each row through the block-data function. The second reads voucher
 * lines, pads them with constant columns, groups them by account and reduces each group. The
 * shared run helper writes a DataSetX to an output and reads its rows back in the order the job
 * returns them.
 */
package kd.fi.cal.report.newreport.transdtlrpt.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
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
 * The transaction detail report's functions, run by the engine on rows read from the data file.
 */
class TransDtlFunctionsTest {

    @BeforeAll
    static void loadData() throws Exception {
        EntityStore.load(new String(TransDtlFunctionsTest.class.getResourceAsStream("/data/functions.json").readAllBytes(),
            "UTF-8"));
    }

    /**
     * Writes the data to an output shaped by its row meta and reads it back by the output's id. No
     * sort is applied, so the index checks in the tests rely on the job's row order.
     */
    private static List<Row> run(JobSession job, DataSetX data) {
        DataSetOutput out = new DataSetOutput(data.getRowMeta());
        data.output(out);
        List<Row> rows = new ArrayList<>();
        for (Row row : job.readDataSet(out.getId())) {
            rows.add(row);
        }
        return rows;
    }

    @Test
    void bolckDataMovesCostsByCreateTypeAndFillsSupplier() {
        JobSession job = new JobSession();
        // Only rows of three business objects are read, further narrowed by material number.
        QFilter filter = new QFilter("bizobject", "in", new String[] {"cal_stdcostdiffbill", "cal_costadjust_subentity",
            "cal_costrecord_subentity"}).and("entry.material.number", "like", "M00");
        DataSetX data = job.fromInput(new OrmInput("test", "cal_transdtl_src",
            "id, bizobject, createtype, bizentityobject, supplier, customer, entry.material.number as materialnumber, "
                + "entry.actualcost as actualcost, entry.standardcost as standardcost", filter.toArray()));
        List<Row> rows = run(job, data.map(new BolckDataMapFunction(data.getRowMeta())));

        assertEquals(5, rows.size());
        // The first row is expected with standard cost 100, actual cost 0 and bizentityobject
        // cal_costrecord_subentity.
        Row c1 = rows.get(0);
        assertEquals("M001", c1.getString("materialnumber"));
        assertEquals(0, new BigDecimal("100").compareTo(c1.getBigDecimal("standardcost")));
        assertEquals(0, BigDecimal.ZERO.compareTo(c1.getBigDecimal("actualcost")));
        assertEquals("cal_costrecord_subentity", c1.getString("bizentityobject"));
        // The second row is expected with equal standard and actual cost, 40 each.
        Row g = rows.get(1);
        assertEquals(0, new BigDecimal("40").compareTo(g.getBigDecimal("standardcost")));
        assertEquals(0, new BigDecimal("40").compareTo(g.getBigDecimal("actualcost")));
        Row adjust = rows.get(2);
        // The third row is expected to carry supplier 8.
        assertEquals(8L, adjust.getLong("supplier"));
        // The fourth row is expected with actual cost 60 and bizentityobject cal_costrecord,
        // unlike the first row's cal_costrecord_subentity.
        Row record = rows.get(3);
        assertEquals(0, new BigDecimal("60").compareTo(record.getBigDecimal("actualcost")));
        assertEquals("cal_costrecord", record.getString("bizentityobject"));
    }

    @Test
    void groupMatAccountAddsOneTotalRowPerAccount() {
        // No filter is given, so every voucher line in the data is read.
        DataSet lines = QueryServiceHelper.queryDataSet("test", "cal_voucherline",
            "material, account.id as account, account.number as accountnumber, baseqty, standardcost, actualcost, "
                + "debitlocal, creditlocal", null, "account.number, id");
        // Appends nine constant columns: longs from 0L, a text from 'x' and ints from 0. The
        // result is then wrapped as a DataSetX through table().
        DataSetX data = new DataSetX(lines.addFields(
            new String[] {"0L", "0L", "0L", "'x'", "0L", "0", "0", "0", "0"},
            new String[] {"calorg", "costaccount", "localcurrency", "materialname", "linetype", "hasvoucherbizidx",
                "newvoucherindex", "accountsumidx", "id"}).table());
        List<Row> rows = run(new JobSession(),
            data.groupBy(new String[] {"account"}).reduceGroup(new GroupMatAccountGroupFunction(data.getRowMeta())));

        assertEquals(5, rows.size());
        // Index 2 is expected to be account 501's total row: accountsumidx 1, quantity 8, actual
        // cost 55 and credit 31.50.
        Row total = rows.get(2);
        assertEquals(1, total.getInteger("accountsumidx"));
        assertEquals(501L, total.getLong("account"));
        assertEquals(0, new BigDecimal("8").compareTo(total.getBigDecimal("baseqty")));
        assertEquals(0, new BigDecimal("55").compareTo(total.getBigDecimal("actualcost")));
        assertEquals(0, new BigDecimal("31.50").compareTo(total.getBigDecimal("creditlocal")));
        // Every input row was given hasvoucherbizidx 0 above, so the first row's 1 must come from
        // the reducer.
        assertEquals(1, rows.get(0).getInteger("hasvoucherbizidx"));
        // The last row is expected with debit 21.
        assertEquals(0, new BigDecimal("21").compareTo(rows.get(4).getBigDecimal("debitlocal")));
    }
}
