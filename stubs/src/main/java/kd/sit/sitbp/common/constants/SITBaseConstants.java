/*
 * Stand-in for the maker's SIT base constants; none of them is read here.
 */
package kd.sit.sitbp.common.constants;

public interface SITBaseConstants {
}
