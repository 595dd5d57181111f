/*
 * Stand-in for the host's LongProp: holds a Long.
 */
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public LongProp() {
        setPropertyType(Long.class);
    }

    @Override
    public Object convert(Object value) {
        return value == null || "".equals(value) ? null : (value instanceof Number ? (Object) ((Number) value).longValue() : Long.valueOf(value.toString().trim()));
    }
}
