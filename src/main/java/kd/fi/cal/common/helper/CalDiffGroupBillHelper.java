package kd.fi.cal.common.helper;

/**
 * Settings of the difference group bills (cal_costdiffgroupbill).
 * <p>
 * Reads the flag {@code isgroupdiff} of the first row of {@code cal_commonsetting}, through
 * {@link CommonSettingHelper}.
 */
public class CalDiffGroupBillHelper {

    private CalDiffGroupBillHelper() {
    }

    /**
     * Whether differences are grouped into difference group bills, which then carry the vouchers;
     * off when the setting is not there.
     */
    public static Boolean getIsgroupdiff() {
        // getSettingObj never returns null, so with no settings row the flag is read from an empty
        // object.
        return CommonSettingHelper.getSettingObj().getBoolean("isgroupdiff");
    }
}
