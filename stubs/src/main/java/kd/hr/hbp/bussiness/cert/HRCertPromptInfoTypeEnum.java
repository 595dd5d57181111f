/*
 * Stand-in for the maker's kinds of licence prompt.
 */
package kd.hr.hbp.bussiness.cert;

public enum HRCertPromptInfoTypeEnum {
    FORBIDDEN, WARNING;

    public String getName() {
        return name();
    }
}
