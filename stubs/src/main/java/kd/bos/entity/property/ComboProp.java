/*
 * Stand-in for the host's ComboProp: holds a String.
 */
package kd.bos.entity.property;

public class ComboProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public ComboProp() {
        setPropertyType(String.class);
    }

    @Override
    public Object convert(Object value) {
        return value == null ? null : value.toString();
    }
}
