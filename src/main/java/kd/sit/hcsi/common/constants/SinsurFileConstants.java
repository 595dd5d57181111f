/*
 * Constants of the social insurance file plug-ins.
 */
package kd.sit.hcsi.common.constants;

public interface SinsurFileConstants {

    /** The id of China in the countries and regions (bd_country), the management region of every file. */
    long MANAGEREGION_CHN = 1000001L;
}
