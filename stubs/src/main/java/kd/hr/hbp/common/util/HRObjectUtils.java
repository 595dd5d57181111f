/*
 * Stand-in for the maker's HR object utilities: null, empty text, collections and arrays count as empty.
 */
package kd.hr.hbp.common.util;

import java.util.Collection;

public class HRObjectUtils {

    public static boolean isEmpty(Object obj) {
        return obj == null || obj instanceof String && ((String) obj).isEmpty() || obj instanceof Collection && ((Collection<?>) obj).isEmpty()
            || obj instanceof Object[] && ((Object[]) obj).length == 0;
    }
}
