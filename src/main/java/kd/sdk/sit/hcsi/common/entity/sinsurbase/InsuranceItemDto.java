/*
 * SDK view of one insurance item of a welfare type in a file's bases: the item (an insurance property
 * such as the personal base) and its value.
 */
package kd.sdk.sit.hcsi.common.entity.sinsurbase;

import java.io.Serializable;

public class InsuranceItemDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long insurancePropId;

    private String insurancePropValue;

    public InsuranceItemDto(Long insurancePropId) {
        this.insurancePropId = insurancePropId;
    }

    public Long getInsurancePropId() {
        return insurancePropId;
    }

    public String getInsurancePropValue() {
        return insurancePropValue;
    }

    public void setInsurancePropValue(String insurancePropValue) {
        this.insurancePropValue = insurancePropValue;
    }
}
