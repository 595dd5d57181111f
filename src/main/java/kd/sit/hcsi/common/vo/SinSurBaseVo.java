/*
 * One stored base value of a welfare type, as the bases page keeps it: the insurance property and its value.
 */
package kd.sit.hcsi.common.vo;

import java.io.Serializable;

public class SinSurBaseVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long insurancePropId;

    private String numValue;

    public Long getInsurancePropId() {
        return insurancePropId;
    }

    public void setInsurancePropId(Long insurancePropId) {
        this.insurancePropId = insurancePropId;
    }

    public String getNumValue() {
        return numValue;
    }

    public void setNumValue(String numValue) {
        this.numValue = numValue;
    }
}
