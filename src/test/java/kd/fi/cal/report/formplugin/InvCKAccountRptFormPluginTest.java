/*
 * Exercises the inventory ledger panel: the default book and the storage-org list that follow from
 * it, the checks that stop a query before it runs, and how the end date reaches the query param.
 */
package kd.fi.cal.report.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ReportHost;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * The inventory ledger panel as the host joins it.
 */
class InvCKAccountRptFormPluginTest {

    private ReportHost host;

    @BeforeEach
    void open() throws Exception {
        host = ReportHost.open("cal_invckaccount", Paths.get("example/invck-data.json"));
    }

    @Test
    void defaultsAndListsFollowTheCostAccount() {
        assertEquals(200L, ((DynamicObject) host.model().getValue("costaccount")).getPkValue());
        // The storage-org picker lists only ids 101 and 102, the orgs tied to book 200.
        assertEquals("id in (101L,102L)", host.f7("storageorg").getListFilterParameter().getFilter().toString());

        host.set("costaccount", null);
        // Opening the storage-org picker with no book writes the choose-a-book-first error to the
        // host output instead of a filter.
        host.f7("storageorg");
        assertTrue(host.output().contains("error: 请先选择成本账簿。"));
    }

    @Test
    void verifyQueryChecksTheEndDateAndItsPeriod() throws Exception {
        // With no end date the query returns null. A date whose period does not exist is refused
        // next, with its own tip.
        assertNull(host.query());
        assertTrue(host.view().getMessages().contains("tip: 截止日期不能为空。"));

        host.set("enddate", new SimpleDateFormat("yyyy-MM-dd").parse("2023-12-20"));
        assertNull(host.query());
        assertTrue(host.view().getMessages().contains("tip: 截止日期对应的期间不存在。"));
    }

    @Test
    void anOpeningBalanceQueryRunsWithoutAnEndDate() {
        // An opening-balance query needs no end date: no view message and no stop line in the
        // output.
        host.set("isinit", true);
        host.query();

        assertTrue(host.view().getMessages().isEmpty(), host.view().getMessages().toString());
        assertFalse(host.output().contains("query stopped"), host.output());
    }

    @Test
    void beforeQueryMovesTheEndDateToTheEndOfTheDay() throws Exception {
        host.set("enddate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-20"));
        // A date set at midnight reaches the query param as 23:59:59 of the same day, so any time
        // during that day stays within the end date.
        host.query();

        assertEquals("2024-01-20 23:59:59",
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) host.lastQueryParam().getFilter().getValue("enddate")));
    }
}
