/*
 * Constants of the social insurance file plug-ins.
 */
package kd.sit.hcsi.common.constants;

public interface SinsurFileConstants {
}
