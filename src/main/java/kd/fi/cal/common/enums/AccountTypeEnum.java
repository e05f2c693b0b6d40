package kd.fi.cal.common.enums;

/**
 * The account type of a cost account book, as stored in the {@code accounttype} fields of cost
 * records, adjustment bills and balances.
 */
public enum AccountTypeEnum {

    /** A book kept at standard cost. */
    STANDARDCOST("D");

    /**
     * The code written to and matched against the accounttype fields, for example D for
     * STANDARDCOST.
     */
    private final String value;

    AccountTypeEnum(String value) {
        this.value = value;
    }

    /** The code stored in the data. */
    public String getValue() {
        return value;
    }
}
