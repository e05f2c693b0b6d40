package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The costing module's database parameters.
 * <p>
 * Reads {@code cal_dbparam}: one row per parameter, {@code number} (the key, e.g.
 * {@link kd.fi.cal.common.constant.CalDbParamConstant#CAL_BAL_DATA_COMPRESSION}) and {@code value}
 * (true/false, or "1"/"0").
 */
public class CalDbParamServiceHelper {

    private static final String ENTITY = "cal_dbparam";

    private CalDbParamServiceHelper() {
    }

    /** A parameter as a flag; a parameter that is not set is off. */
    public static boolean getBoolean(String key) {
        // A null key reads as off without querying.
        if (key == null) {
            return false;
        }
        DynamicObject param = QueryServiceHelper.queryOne(ENTITY, "value", new QFilter("number", "=", key).toArray());
        // A key with no row reads as off rather than failing.
        return param != null && param.getBoolean("value");
    }
}
