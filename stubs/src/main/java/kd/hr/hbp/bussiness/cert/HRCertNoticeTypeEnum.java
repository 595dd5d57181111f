/*
 * Stand-in for the maker's kinds of licence notice.
 */
package kd.hr.hbp.bussiness.cert;

public enum HRCertNoticeTypeEnum {
    FORBIDDEN, ENCODE, WARNING;

    public String getName() {
        return name();
    }
}
