/*
 * Stand-in for the host's plug-in support collection utilities.
 */
package kd.bos.entity.plugin.support.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
