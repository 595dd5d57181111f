/*
 * Stand-in for the host's TextProp: holds a String.
 */
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public TextProp() {
        setPropertyType(String.class);
    }

    @Override
    public Object convert(Object value) {
        return value == null ? null : value.toString();
    }
}
