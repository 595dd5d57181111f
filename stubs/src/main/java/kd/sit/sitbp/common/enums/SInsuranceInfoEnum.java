/*
 * Stand-in for the maker's social insurance texts.
 */
package kd.sit.sitbp.common.enums;

public enum SInsuranceInfoEnum {

    COMMON_DATA_HAD_BEEN_DELETED("数据已被删除，请刷新页面。"),
    COMMON_DATA_RIGHT_CHANGED("您的权限已发生变更，请重新打开页面。");

    private final String text;

    SInsuranceInfoEnum(String text) {
        this.text = text;
    }

    public String getErrInfo() {
        return text;
    }

    /** The code of the text, e.g. the callback id of its question. */
    public String getErrCode() {
        return name();
    }
}
