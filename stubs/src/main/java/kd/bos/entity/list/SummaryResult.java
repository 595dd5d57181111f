/*
 * Stand-in for the host's list total of a field (sum type 1 = sum).
 */
package kd.bos.entity.list;

import kd.bos.entity.datamodel.NumberPrecision;

public class SummaryResult {

    private final String fieldKey;

    private final Object value;

    private final int sumType;

    private NumberPrecision numberPrecision;

    public SummaryResult(String fieldKey, Object value, int sumType) {
        this.fieldKey = fieldKey;
        this.value = value;
        this.sumType = sumType;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setNumberPrecision(NumberPrecision numberPrecision) {
        this.numberPrecision = numberPrecision;
    }

    /** The total as the list shows it: the number at its precision, else the plain value. */
    public Object getShownValue() {
        return numberPrecision != null ? numberPrecision.getShownResult() : value;
    }
}
