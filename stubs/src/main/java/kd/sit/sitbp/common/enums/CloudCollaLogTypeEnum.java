/*
 * Stand-in for the maker's kinds of cloud collaboration log entries.
 */
package kd.sit.sitbp.common.enums;

public enum CloudCollaLogTypeEnum {
    TYPE_SINSURFILE_ASSEMBLEDATA,
    TYPE_SINSURFILE_EXECUTESTART
}
