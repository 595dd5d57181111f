/*
 * Stand-in for the host's LargeTextProp: holds a String.
 */
package kd.bos.entity.property;

public class LargeTextProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public LargeTextProp() {
        setPropertyType(String.class);
    }

    @Override
    public Object convert(Object value) {
        return value == null ? null : value.toString();
    }
}
