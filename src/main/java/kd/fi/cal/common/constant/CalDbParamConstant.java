package kd.fi.cal.common.constant;

/**
 * Keys of the costing module's database parameters, read through
 * {@link kd.fi.cal.common.helper.CalDbParamServiceHelper}.
 */
public class CalDbParamConstant {

    /**
     * Whether the rows of the new balance table (cal_bal) are compressed. When it is on, the rows
     * of one dimension each carry a part of the quantity, so readers sum them; when it is off each
     * row repeats the dimension's quantity, so readers take the largest.
     */
    public static final String CAL_BAL_DATA_COMPRESSION = "cal_bal_data_compression";

    /**
     * Holds constants only; the private constructor keeps the class from being instantiated.
     */
    private CalDbParamConstant() {
    }
}
