/*
 * Stand-in for the host's base-data plug-in base; it works on dynamic forms too.
 */
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
