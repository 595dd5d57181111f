/*
 * Extension point of the calculation details list: whether the list loads its totals when it is shown.
 */
package kd.sdk.sit.hcsi.formplugin.cal.detail;

public interface ICalPersonListAutoSumPlugin {

    boolean isAutoSum();
}
