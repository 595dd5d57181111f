/*
 * Stand-in for the host's BooleanProp: holds a Boolean.
 */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public BooleanProp() {
        setPropertyType(Boolean.class);
    }

    @Override
    public Object convert(Object value) {
        return value == null ? Boolean.FALSE : (value instanceof Boolean ? value : Boolean.valueOf("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString())));
    }
}
