/*
 * Stand-in for the host's date property.
 */
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {

    private static final long serialVersionUID = 1L;
}
