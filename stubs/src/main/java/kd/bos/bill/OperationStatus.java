// Stand-in for the host platform's bill opening: the mode a form opens in.
package kd.bos.bill;

public enum OperationStatus {
    /** Read only. */
    VIEW
}
