/*
 * Stand-in for the host's show parameter of a base-data card.
 */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {

    private static final long serialVersionUID = 1L;
}
