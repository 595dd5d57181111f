/*
 * SDK view of one welfare type in a file's bases: whether it is insured, from when, and its items.
 */
package kd.sdk.sit.hcsi.common.entity.sinsurbase;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * One entry of a SinSurFileBaseDto. The items list is kept as passed, so extensions change base
 * values through each InsuranceItemDto's setter, while the property id of each item stays fixed.
 */
public class SinSurFileBaseEntDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long welfareTypeId;

    private final boolean insured;

    private final Date bsed;

    private final List<InsuranceItemDto> insuranceItemDtos;

    public SinSurFileBaseEntDto(long welfareTypeId, boolean insured, Date bsed, List<InsuranceItemDto> insuranceItemDtos) {
        this.welfareTypeId = welfareTypeId;
        this.insured = insured;
        this.bsed = bsed;
        this.insuranceItemDtos = insuranceItemDtos;
    }

    public long getWelfareTypeId() {
        return welfareTypeId;
    }

    public boolean isInsured() {
        return insured;
    }

    public Date getBsed() {
        return bsed;
    }

    /**
     * This is the same list given to the constructor, not a copy.
     */
    public List<InsuranceItemDto> getInsuranceItemDtos() {
        return insuranceItemDtos;
    }
}
