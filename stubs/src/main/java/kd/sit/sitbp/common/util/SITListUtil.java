/*
 * Stand-in for the maker's SIT list utilities.
 */
package kd.sit.sitbp.common.util;

import java.util.Collection;
import java.util.stream.Collectors;

public class SITListUtil {

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static String join(Collection<?> items, String separator) {
        return items.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}
