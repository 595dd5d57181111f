/*
 * Stand-in for the maker's SIT base constants; the plug-ins here use none of them.
 */
package kd.sit.sitbp.common.constants;

public interface SITBaseConstants {
}
