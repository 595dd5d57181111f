/*
 * Stand-in for the maker's SIT entity constants (no member is used here).
 */
package kd.sit.sitbp.common.constants;

public interface SITEntityConstants {
}
