/*
 * Stand-in for the host's date-time property: holds a Date; text in "yyyy-MM-dd[ HH:mm:ss]" is parsed,
 * a day that does not exist refused.
 */
package kd.bos.entity.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public DateTimeProp() {
        setPropertyType(Date.class);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Date) {
            return value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
            format.setLenient(false);
            return format.parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
