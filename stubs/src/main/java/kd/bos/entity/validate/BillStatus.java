// Stand-in for the host platform's bill statuses: the values of a bill's status field.
package kd.bos.entity.validate;

public final class BillStatus {

    /** Audited. */
    public static final String C = "C";

    private BillStatus() {
    }
}
