/*
 * Stand-in for the maker's data types of items (the ids an item's data type holds).
 */
package kd.sit.sitbp.common.enums;

public enum SitDataTypeEnum {

    NUMBER(1010L), AMOUNT(1020L), TEXT(1030L), DATE(1040L);

    private final Long id;

    SitDataTypeEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
