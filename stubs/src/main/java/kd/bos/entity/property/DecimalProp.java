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

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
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
