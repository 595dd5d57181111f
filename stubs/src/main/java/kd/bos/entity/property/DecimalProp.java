/*
 * Stand-in for the host's decimal property: holds a BigDecimal; an empty value is null.
 */
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.entity.SummaryToField;

public class DecimalProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private int scale = 2;

    private int precision;

    private boolean zeroShow;

    private boolean enableNull;

    private SummaryToField summaryToField;

    public DecimalProp() {
        setPropertyType(BigDecimal.class);
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public boolean isEnableNull() {
        return enableNull;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    /** The total of the field that a list shows. */
    public SummaryToField getSummaryToField() {
        return summaryToField;
    }

    public void setSummaryToField(SummaryToField summaryToField) {
        this.summaryToField = summaryToField;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || "".equals(value.toString().trim())) {
            return null;
        }
        return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
    }
}
