/*
 * Stand-in for the maker's SIT base constants (no member is used here).
 */
package kd.sit.sitbp.common.constants;

public interface SITBaseConstants {
}
