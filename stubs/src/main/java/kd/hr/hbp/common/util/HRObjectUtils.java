/*
 * Stand-in for the maker's HR object utilities.
 */
package kd.hr.hbp.common.util;

import java.util.Collection;
import java.util.Map;

public class HRObjectUtils {

    /** Null, an empty text, collection, map or array. */
    public static boolean isEmpty(Object o) {
        return o == null || (o instanceof CharSequence && ((CharSequence) o).length() == 0)
            || (o instanceof Collection && ((Collection<?>) o).isEmpty()) || (o instanceof Map && ((Map<?, ?>) o).isEmpty())
            || (o instanceof Object[] && ((Object[]) o).length == 0);
    }
}
