package kd.fi.cal.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * The accounting periods of cost accounts.
 * <p>
 * Reads {@code cal_sysctrlentity}, the system control of the costing module, whose entry
 * {@code entry} has one row per cost account: {@code entry.costaccount}, {@code entry.startperiod}
 * (the period the book was enabled in) and {@code entry.currentperiod} (the period the book is
 * open in; when empty, the book is still in its start period). Reads {@code bd_period}:
 * {@code id}, {@code periodyear}, {@code periodnumber}, {@code begindate}, {@code enddate},
 * {@code periodtype} and {@code isadjustperiod}. Reads {@code cal_bd_costaccount}:
 * {@code calpolicy.periodtype}, the period type of the book's calculation policy.
 */
public class PeriodHelper {

    private static final String SYS_CTRL = "cal_sysctrlentity";
    private static final String PERIOD = "bd_period";
    private static final String COST_ACCOUNT = "cal_bd_costaccount";
    private static final String PERIOD_FIELDS = "id,number,name,periodyear,periodnumber,begindate,enddate,periodtype,"
        + "isadjustperiod";

    private PeriodHelper() {
    }

    /** The period the cost account is open in, or null when the book is not enabled. */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        Set<Long> ids = new HashSet<>(1);
        ids.add(costAccountId);
        // The single id goes through the batch path, so both lookups read periods the same way.
        return getCurrentPeriods(ids).get(costAccountId);
    }

    /** The periods the cost accounts are open in, by cost account; books not enabled are absent. */
    public static Map<Long, DynamicObject> getCurrentPeriods(Set<Long> costAccountIds) {
        Map<Long, Long> periodIds = new LinkedHashMap<>();
        for (Map.Entry<Long, long[]> e : ctrlPeriods(costAccountIds).entrySet()) {
            // A current period of 0 means the book is still in its start period, so that period is
            // used. When both are 0, the book is left out.
            long current = e.getValue()[1] != 0L ? e.getValue()[1] : e.getValue()[0];
            if (current != 0L) {
                periodIds.put(e.getKey(), current);
            }
        }
        return byAccount(periodIds);
    }

    /** The period the cost account was enabled in, or null when the book is not enabled. */
    public static DynamicObject getStartPeriod(Long costAccountId) {
        Set<Long> ids = new HashSet<>(1);
        ids.add(costAccountId);
        return getStartPeriods(ids).get(costAccountId);
    }

    /**
     * The periods the cost accounts were enabled in. Every cost account asked for is a key; a book
     * that is not enabled maps to null.
     */
    public static Map<Long, DynamicObject> getStartPeriods(Set<Long> costAccountIds) {
        Map<Long, Long> periodIds = new LinkedHashMap<>();
        for (Map.Entry<Long, long[]> e : ctrlPeriods(costAccountIds).entrySet()) {
            // A start period of 0 means the book is not enabled.
            if (e.getValue()[0] != 0L) {
                periodIds.put(e.getKey(), e.getValue()[0]);
            }
        }
        Map<Long, DynamicObject> periods = byAccount(periodIds);
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        // Unlike getCurrentPeriods, every requested id becomes a key. It maps to null when the
        // book is not enabled or its period row is missing.
        if (costAccountIds != null) {
            for (Long id : costAccountIds) {
                result.put(id, periods.get(id));
            }
        }
        return result;
    }

    /**
     * The condition on bd_period that lists the periods a report on the cost account may ask for:
     * the periods of the start period's type, from the start period on, without adjustment
     * periods. Null when no cost account is given or the book is not enabled.
     */
    public static QFilter getCostAccountNextPeriodQf(DynamicObject costAccount) {
        if (costAccount == null) {
            return null;
        }
        // A book that is not enabled gives no filter, so callers must handle null.
        DynamicObject startPeriod = getStartPeriod(costAccount.getLong("id"));
        return startPeriod == null ? null : fromPeriodFilter(startPeriod);
    }

    /**
     * The period of the cost account's period type that holds the date, adjustment periods aside;
     * null when the date is null or no period holds it.
     */
    public static DynamicObject getPeriodByDate(Date date, Long costAccountId) {
        if (date == null || costAccountId == null) {
            return null;
        }
        // The period type comes from the book's calculation policy, else from its start period.
        // When both are 0, periods of any type match the date.
        long periodType = 0L;
        DynamicObject book = QueryServiceHelper.queryOne(COST_ACCOUNT, "calpolicy.periodtype as periodtype",
            new QFilter("id", "=", costAccountId).toArray());
        if (book != null) {
            periodType = book.getLong("periodtype");
        }
        if (periodType == 0L) {
            DynamicObject start = getStartPeriod(costAccountId);
            periodType = start == null ? 0L : start.getLong("periodtype");
        }
        QFilter filter = new QFilter("begindate", "<=", date);
        filter.and("enddate", ">=", DateUtils.getDayStartTime(date));
        if (periodType != 0L) {
            filter.and("periodtype", "=", periodType);
        }
        DynamicObject found = null;
        for (DynamicObject period : BusinessDataServiceHelper.load(PERIOD, PERIOD_FIELDS, filter.toArray())) {
            // Adjustment periods are dropped here rather than in the query. When several periods
            // hold the date, the one with the lowest year and number wins.
            if (!period.getBoolean("isadjustperiod") && (found == null || sortKey(period) < sortKey(found))) {
                found = period;
            }
        }
        return found;
    }

    /**
     * The periods of the period's type from the period on: the rest of its year from its number,
     * and every later year; adjustment periods are left out.
     */
    private static QFilter fromPeriodFilter(DynamicObject period) {
        int year = period.getInt("periodyear");
        int number = period.getInt("periodnumber");
        // For example, a start period of 2024/3 selects number 3 onwards in 2024 and every period
        // of later years.
        QFilter sameYear = new QFilter("periodyear", "=", year);
        sameYear.and("periodnumber", ">=", number);
        sameYear.or("periodyear", ">", year);
        long periodType = period.getLong("periodtype");
        // Without a period type, a condition that is always true is used so the other conditions
        // can still be joined with and.
        QFilter filter = periodType != 0L ? new QFilter("periodtype", "=", periodType) : QFilter.of("1 = 1");
        filter.and(sameYear);
        filter.and("isadjustperiod", "=", Boolean.FALSE);
        return filter;
    }

    /** A period's year and number as one comparable number, e.g. 202403. */
    private static int sortKey(DynamicObject period) {
        // For example, year 2024 and number 3 give 202403. The order holds only while period
        // numbers stay below 100.
        return period.getInt("periodyear") * 100 + period.getInt("periodnumber");
    }

    /** The start and current period ids of each cost account enabled in the system control. */
    private static Map<Long, long[]> ctrlPeriods(Set<Long> costAccountIds) {
        Map<Long, long[]> result = new LinkedHashMap<>();
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(SYS_CTRL,
            "entry.costaccount as costaccount,entry.startperiod as startperiod,entry.currentperiod as currentperiod",
            new QFilter("entry.costaccount", "in", costAccountIds).toArray());
        for (DynamicObject row : rows) {
            long account = row.getLong("costaccount");
            // Rows with cost account 0 are skipped. When a book has several control rows, the
            // first one returned is kept.
            if (account != 0L && !result.containsKey(account)) {
                // Index 0 holds the start period id and index 1 the current one; 0 means the field
                // is empty.
                result.put(account, new long[] {row.getLong("startperiod"), row.getLong("currentperiod")});
            }
        }
        return result;
    }

    /** Loads the periods and keys them by the cost account that points to them. */
    private static Map<Long, DynamicObject> byAccount(Map<Long, Long> periodIds) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        if (periodIds.isEmpty()) {
            return result;
        }
        Map<Long, DynamicObject> periods = new HashMap<>();
        for (DynamicObject period : BusinessDataServiceHelper.load(PERIOD, PERIOD_FIELDS,
            new QFilter("id", "in", new HashSet<>(periodIds.values())).toArray())) {
            periods.put(period.getLong("id"), period);
        }
        for (Map.Entry<Long, Long> e : periodIds.entrySet()) {
            DynamicObject period = periods.get(e.getValue());
            // A period id with no bd_period row leaves its book out of the result.
            if (period != null) {
                result.put(e.getKey(), period);
            }
        }
        return result;
    }
}
