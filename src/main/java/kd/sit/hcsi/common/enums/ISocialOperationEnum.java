/*
 * An operation of the social insurance calculation: its operation key and its name; the enums that
 * implement it are searched by key.
 */
package kd.sit.hcsi.common.enums;

import java.util.List;

public interface ISocialOperationEnum {

    String getOperationKey();

    String getOperationName();

    /** The constant of the given enums whose operation key is the key, or null. */
    @SuppressWarnings("unchecked")
    static Enum<? extends ISocialOperationEnum> getSocialOperationEnum(List<Class<?>> enumClasses, String operationKey) {
        for (Class<?> enumClass : enumClasses) {
            for (Object constant : enumClass.getEnumConstants()) {
                if (((ISocialOperationEnum) constant).getOperationKey().equals(operationKey)) {
                    return (Enum<? extends ISocialOperationEnum>) constant;
                }
            }
        }
        return null;
    }
}
