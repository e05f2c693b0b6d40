package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The costing app's parameters, set per accounting organisation, and the calculation flags of cost
 * accounts.
 * <p>
 * Reads {@code cal_appparam}: one row per accounting organisation, {@code org}, and one field per
 * parameter named by its key, e.g. {@code diffalloccols} (text such as ",storageorgunit,"),
 * {@code iscontaindiffer} (boolean) and {@code multifactoryaccount} (boolean). Reads
 * {@code cal_bd_costaccount}: {@code calpolicy.calbycostelement}, whether the book's calculation
 * policy calculates by cost element.
 */
public class ParamsHelper {

    private static final String APP_PARAM = "cal_appparam";
    private static final String COST_ACCOUNT = "cal_bd_costaccount";

    private ParamsHelper() {
    }

    /** A parameter of the accounting organisation as it is stored; null when it is not set. */
    public static Object getAppParam(Long calOrgId, String key) {
        if (calOrgId == null || key == null) {
            return null;
        }
        // Only the requested field is loaded, from the organisation's row.
        DynamicObject params = BusinessDataServiceHelper.loadSingle(APP_PARAM, key,
            new QFilter("org", "=", calOrgId).toArray());
        return params == null ? null : params.get(key);
    }

    /** Whether the accounting organisation costs each factory (storage organisation) on its own. */
    public static boolean getMultifactoryaccountByCalOrg(Long calOrgId) {
        Object value = getAppParam(calOrgId, "multifactoryaccount");
        // The value may be stored as a boolean or as text, so its text is compared. "true" in any
        // case, or "1", is on; anything else, including "0", is off.
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    /** Whether the cost account calculates by cost element; false for an unknown book. */
    public static Boolean getCostElementByCostAccount(Long costAccountId) {
        if (costAccountId == null) {
            return Boolean.FALSE;
        }
        DynamicObject book = QueryServiceHelper.queryOne(COST_ACCOUNT, "calpolicy.calbycostelement as calbycostelement",
            new QFilter("id", "=", costAccountId).toArray());
        // An unknown book gives false rather than null. The flag is read through the book's
        // calculation policy.
        return book != null && book.getBoolean("calbycostelement");
    }
}
