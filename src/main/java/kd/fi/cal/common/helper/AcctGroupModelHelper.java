package kd.fi.cal.common.helper;

/**
 * Which model the accounting groups of the costing module follow.
 * <p>
 * Reads the database parameter {@code cal_newgroupmodel} of {@code cal_dbparam} (number, value)
 * through {@link CalDbParamServiceHelper}.
 */
public class AcctGroupModelHelper {

    private static final String NEW_GROUP_MODEL = "cal_newgroupmodel";

    private AcctGroupModelHelper() {
    }

    /** Whether the new accounting group model is in use; off unless the parameter is set. */
    public static boolean isNewGroupModel() {
        // Queried on every call, so a change of the parameter applies without a restart.
        return CalDbParamServiceHelper.getBoolean(NEW_GROUP_MODEL);
    }
}
