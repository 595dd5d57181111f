/*
 * Stand-in for the host's value converter (numbers and text to Long or String).
 */
package kd.bos.dataentity.entity;

public class ObjectConverter {

    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type, boolean throwOnError) {
        if (value == null || type.isInstance(value)) {
            return (T) value;
        }
        if (type == Long.class) {
            return (T) (value instanceof Number ? (Object) ((Number) value).longValue() : Long.valueOf(value.toString().trim()));
        }
        if (type == String.class) {
            return (T) value.toString();
        }
        if (throwOnError) {
            throw new IllegalArgumentException("cannot convert " + value + " to " + type.getName());
        }
        return null;
    }
}
