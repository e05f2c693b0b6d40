package kd.fi.cal.common.enums;

/**
 * How a cost adjustment or standard cost difference bill was created, as stored in its
 * {@code createtype} field.
 */
public enum CostAdjustBilCreateTypeEnum {

    /**
     * Created by a change of the standard cost. Its amount moves the standard cost itself rather
     * than a difference, which is why the difference analysis counts createtype G as standard
     * amount and the stock detail report leaves these bills out of the differences.
     */
    STAND_CHANGE("G");

    /**
     * The stored code, G for STAND_CHANGE. Existing bills already hold this text, so changing it
     * would stop them matching.
     */
    private final String value;

    CostAdjustBilCreateTypeEnum(String value) {
        this.value = value;
    }

    /** The code stored in the data. */
    public String getValue() {
        return value;
    }
}
