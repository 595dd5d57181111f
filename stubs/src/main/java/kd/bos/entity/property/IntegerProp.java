/*
 * Stand-in for the host's IntegerProp: holds a Integer.
 */
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public IntegerProp() {
        setPropertyType(Integer.class);
    }

    @Override
    public Object convert(Object value) {
        return value == null || "".equals(value) ? null : (value instanceof Number ? (Object) ((Number) value).intValue() : Integer.valueOf(value.toString().trim()));
    }
}
