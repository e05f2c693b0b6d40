// Stand-in for the host platform's balance models: the kinds of field a balance model has.
package kd.bos.entity.balance;

public enum BizDataType {
    /** Dimension fields. */
    DIM
}
