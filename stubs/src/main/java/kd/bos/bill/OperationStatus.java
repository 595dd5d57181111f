/*
 * Stand-in for the host's page status.
 */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
