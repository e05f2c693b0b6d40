/*
 * Checks the period, org and permission helpers against entity data loaded once for the whole
 * class. It covers which period counts as current or as start for each cost account, how the
 * default costing org and its cost accounts follow from a user's org, and what a null permission
 * list means.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

/**
 * The rules of the shared helpers that the filter panels' defaults rest on.
 */
class CommonHelpersTest {

    @BeforeAll
    static void loadData() throws Exception {
        // Runs once for the class, so every test reads the same store content.
        EntityStore.load(Paths.get("src/test/resources/data/helpers.json"));
    }

    @Test
    void currentPeriodIsTheOpenOneElseTheStartPeriod() {
        // Account 201 gets its open period 1002 and 202 gets 1001, the fallback the test name
        // calls its start period; 203 has no current period and gets no entry at all.
        Map<Long, DynamicObject> current = PeriodHelper.getCurrentPeriods(new HashSet<>(Arrays.asList(201L, 202L, 203L)));
        assertEquals(1002L, current.get(201L).getPkValue());
        assertEquals(1001L, current.get(202L).getPkValue());
        assertTrue(!current.containsKey(203L));

        Map<Long, DynamicObject> start = PeriodHelper.getStartPeriods(new HashSet<>(Arrays.asList(201L, 203L)));
        assertEquals(1001L, start.get(201L).getPkValue());
        // A null value is not a missing key: the start-period map keeps 203 mapped to null, while
        // the current-period map leaves 203 out.
        assertTrue(start.containsKey(203L) && start.get(203L) == null);
    }

    @Test
    void defaultOrgAndCostAccountFollowTheUsersOrg() {
        // User 1 in org 101 gets costing org 110, whose default book is 202, while both 201 and
        // 202 belong to it.
        assertEquals(110L, OrgHelper.getCalOrgByUserOrg(1L, 101L, "cal_caloutrpt_dtl_rpt"));
        assertEquals(202L, OrgHelper.getCostAccountByCalOrg(110L).getPkValue());
        assertEquals(new HashSet<>(Arrays.asList(201L, 202L)), OrgHelper.getCostAccountIdsByCalOrg(
            new HashSet<>(Arrays.asList(110L))));
    }

    @Test
    void aUserWithoutAPermissionListMayUseEveryOrg() {
        // Null stands for no limit for user 1; user 7's list holds only 100, and the same lookup
        // that gave 110 for user 1 gives null for user 7.
        assertNull(PermissionHelper.getUserPermOrgs(1L, "cal_caloutrpt_dtl_rpt", "47150e89000000ac"));
        assertEquals(Arrays.asList(100L), PermissionHelper.getUserPermOrgs(7L, "cal_caloutrpt_dtl_rpt", "47150e89000000ac"));
        assertNull(OrgHelper.getCalOrgByUserOrg(7L, 101L, "cal_caloutrpt_dtl_rpt"));
    }
}
