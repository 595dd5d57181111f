/*
 * Stand-in for the host's TextProp: holds a String.
 */
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private int maxLenth;

    public TextProp() {
        setPropertyType(String.class);
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    @Override
    public Object convert(Object value) {
        return value == null ? null : value.toString();
    }
}
