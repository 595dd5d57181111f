/*
 * Stand-in for the host's query filter: "property operator value", joined with and/or. The in-memory
 * store evaluates it on stored objects (dotted paths walk references and entries). and/or change the
 * filter itself and return it. A property that is a number ("1 != 1") is a constant.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;

    private final String cp;

    private final Object value;

    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** True when the object passes this filter and its and/or parts, read from left to right. */
    public boolean test(DynamicObject obj) {
        boolean result = testOwn(obj);
        for (Object[] nest : nests) {
            QFilter other = (QFilter) nest[1];
            result = "and".equals(nest[0]) ? result && other.test(obj) : result || other.test(obj);
        }
        return result;
    }

    public static boolean testAll(DynamicObject obj, Collection<QFilter> filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testOwn(DynamicObject obj) {
        List<Object> actual;
        if (property.matches("-?\\d+(\\.\\d+)?")) {
            actual = Collections.<Object>singletonList(new BigDecimal(property));
        } else {
            actual = new ArrayList<>();
            collect(obj, property, actual);
        }
        boolean negative = "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp) || "is not null".equals(cp);
        if (negative) {
            String positive = "is not null".equals(cp) ? "is null" : ("not in".equals(cp) ? "in" : "=");
            for (Object a : actual) {
                if (compare(a, positive)) {
                    return false;
                }
            }
            return true;
        }
        for (Object a : actual) {
            if (compare(a, cp)) {
                return true;
            }
        }
        return false;
    }

    /** The values at a path; entries and multi-references give one value a row. */
    private static void collect(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            if (((DynamicObjectCollection) current).isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        if (!obj.containsProperty(head) && !head.endsWith("_id")) {
            // A multi-reference row is walked to its referenced object.
            if (obj.containsProperty("fbasedataid")) {
                collect(obj.get("fbasedataid"), path, out);
                return;
            }
        }
        if (dot < 0 && obj.getDynamicObjectType().getProperty(head) instanceof DynamicComplexProperty) {
            out.add(obj.get(head + "_id"));
            return;
        }
        Object v = obj.get(head);
        if (dot < 0) {
            if (v instanceof DynamicObjectCollection) {
                collect(v, "fbasedataid", out);
                return;
            }
            out.add(v);
            return;
        }
        collect(v, path.substring(dot + 1), out);
    }

    private boolean compare(Object actual, String op) {
        switch (op) {
            case "is null":
                return actual == null || "".equals(actual.toString().trim());
            case "=":
                return equal(actual, value);
            case "in":
                for (Object v : items(value)) {
                    if (equal(actual, v)) {
                        return true;
                    }
                }
                return false;
            case ">":
                return order(actual, value) > 0;
            case ">=":
                return order(actual, value) >= 0 && actual != null;
            case "<":
                return order(actual, value) < 0;
            case "<=":
                return order(actual, value) <= 0 && actual != null;
            case "like":
                return actual != null && value != null && likePattern(value.toString()).matcher(actual.toString()).matches();
            case "match":
                return actual != null && value != null && actual.toString().contains(value.toString().replace("%", ""));
            default:
                throw new IllegalArgumentException("unsupported operator " + op);
        }
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                out.add(java.lang.reflect.Array.get(value, i));
            }
            return out;
        }
        return Collections.singletonList(value);
    }

    private static Pattern likePattern(String like) {
        StringBuilder re = new StringBuilder();
        for (char c : like.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL);
    }

    static boolean equal(Object a, Object b) {
        if (a == null || b == null) {
            return a == null && b == null;
        }
        return order(a, b) == 0;
    }

    /** Numbers by value, dates by time, booleans against 1/0, the rest as text. */
    static int order(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean truth(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString());
    }

    private static BigDecimal number(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof String && ((String) o).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) o);
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        for (Object[] nest : nests) {
            s.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return s.toString();
    }
}
