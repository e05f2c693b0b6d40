package kd.fi.cal.report.newreport.invaccountrpt;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.cal.report.newreport.base.CalBaseRptParam;

/**
 * The filter of the inventory account report as its query side reads it, filled by
 * {@link InvAccountRptHelper}. Base data are held by id; an empty set leaves that dimension
 * unrestricted.
 */
public class InvAccountRptParam extends CalBaseRptParam {

    private static final long serialVersionUID = 1L;

    /**
     * Package-private and filled directly by the helper; both ids are null when no cost account is
     * chosen.
     */
    Long costAccountId;
    Long calOrgId;
    Set<Long> storageOrgIds = new LinkedHashSet<>();
    Set<Long> warehouseIds = new LinkedHashSet<>();
    Set<Long> materialIds = new LinkedHashSet<>();

    /** The end of the end day (23:59:59); null when only the opening balances are asked for without one. */
    Date endDate;

    /** The cost account's period holding the end date, its start period without one (id, and year * 100 + number). */
    Long endPeriodId;
    /**
     * 0 when no period was found for the cost account.
     */
    int endPeriod;

    /** The cost account's start period as year * 100 + number; the account runs from it. */
    int beginPeriod;

    /**
     * False unless the panel field holds Boolean.TRUE.
     */
    boolean init;
    boolean onlyDiff;
    boolean showDetail;
}
