/*
 * Stand-in for the host's amount property: a decimal field.
 */
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {

    private static final long serialVersionUID = 1L;

    /** The field holding the currency of the amount. */
    private String controlPropName;

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
