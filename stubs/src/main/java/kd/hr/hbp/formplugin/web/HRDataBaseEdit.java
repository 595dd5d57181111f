/*
 * Stand-in for the maker's HR base-data edit plug-in base: a bill plug-in of the host.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.bill.AbstractBillPlugIn;

public class HRDataBaseEdit extends AbstractBillPlugIn {
}
