/*
 * Constants of the declaration plug-ins.
 */
package kd.sit.hcsi.common.constants;

public interface SocialInsuranceDeclareConstants {
}
