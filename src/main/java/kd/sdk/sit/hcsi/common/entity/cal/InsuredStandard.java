/*
 * An item shown with calculation results: an insurance item (type "1") or a sum item (type "2"), with
 * its data type (an id of SitDataTypeEnum), length and scale.
 */
package kd.sdk.sit.hcsi.common.entity.cal;

import java.io.Serializable;

/**
 * Instances are built by SocialInsuranceCalHelper.toInsuredStandard, and getColumnKey turns each
 * one into a details column key: a sum item with id 42 becomes "s42", and an insurance item with
 * id 42 becomes "i42".
 */
public class InsuredStandard implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long insuredItemId;

    private String insuredItemName;

    private Long dataTypeId;

    /**
     * For a sum item, toInsuredStandard sets this to 0. For an insurance item it copies the item's
     * "datalength".
     */
    private int dataLength;

    /**
     * For a sum item, toInsuredStandard fixes this at 2. For an insurance item it copies the
     * item's "scale".
     */
    private int scale;

    /**
     * getColumnKey treats only "2" as a sum item; any other value, null included, gets the "i"
     * prefix.
     */
    private String type;

    public Long getInsuredItemId() {
        return insuredItemId;
    }

    public void setInsuredItemId(Long insuredItemId) {
        this.insuredItemId = insuredItemId;
    }

    public String getInsuredItemName() {
        return insuredItemName;
    }

    public void setInsuredItemName(String insuredItemName) {
        this.insuredItemName = insuredItemName;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
