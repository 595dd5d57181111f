/*
 * Stand-in for the host's summary setting of a field: the field a list totals and how (sum type 1 = sum).
 */
package kd.bos.entity;

import java.io.Serializable;

public class SummaryToField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldId;

    private String fieldKey;

    private String fieldName;

    private int sumType;

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setSumType(int sumType) {
        this.sumType = sumType;
    }
}
