/*
 * Stand-in for the host's decimal property: holds a BigDecimal; an empty value is null.
 */
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private int scale = 2;

    public DecimalProp() {
        setPropertyType(BigDecimal.class);
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || "".equals(value.toString().trim())) {
            return null;
        }
        return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
    }
}
